package melvevel;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.server.Launch;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void drivesWithTheSavedNetAndRespawnsWhenStuck() throws Exception {
        File file = new File("d:\\bestNet1.out");
        byte[] before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
        // A {6, 12, 5} net with no weights whose only bias drives output 2, the speed, to full: it runs
        // straight ahead into a wall and stays there. A fresh net would run at half speed.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < 23; i++) {
                oos.writeObject(new double[i < 6 ? 0 : i < 18 ? 6 : 12]);
                oos.writeDouble(i == 20 ? 5 : 0);
            }
        }
        try {
            Launch run = Launch.run(Main.class, 15);
            assertTrue(((Main) run.bot).net.getOutput(2) > 0.99, "the saved net is not the one driving");
            int spawns = run.log.split("Bot spawned at").length - 1;
            int deaths = run.log.split("Bot was killed").length - 1;
            assertTrue(spawns > 1 + deaths, spawns + " spawns, " + deaths + " deaths");
        } finally {
            if (before != null) {
                Files.write(file.toPath(), before);
            } else {
                file.delete();
            }
        }
    }
}
