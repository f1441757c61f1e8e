package melvevel;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.server.Launch;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class GeneticMainTest {

    /** The files the trainer writes into the working directory. */
    static File[] written() {
        return new File(".").listFiles((dir, name) ->
                name.matches("popfile|fitfile\\.txt|lastSerializedPop\\.out|bestNet\\d+\\.out"));
    }

    @Test
    void trainerFinishesGenerationsWritesThemAndReadsThePopulationBack() throws Exception {
        // Whatever a user left there is put back afterwards.
        Map<File, byte[]> before = new HashMap<>();
        for (File f : written()) {
            before.put(f, Files.readAllBytes(f.toPath()));
        }
        System.setProperty("logicFrequency", "100");
        try {
            GeneticMain bot = (GeneticMain) Launch.run(GeneticMain.class, 12).bot;
            int g = bot.generation;
            assertTrue(g >= 1, "no generation finished");

            assertTrue(new String(Files.readAllBytes(new File("popfile").toPath())).contains("Population " + g + "\n"));
            List<String> fits = Files.readAllLines(new File("fitfile.txt").toPath());
            assertEquals(g, fits.size());
            for (String line : fits) {
                assertEquals(2, line.split(" ").length, line);
            }
            NeuralNetwork best = new NeuralNetwork(new int[] {6, 12, 5});
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream("bestNet" + g + ".out"))) {
                best.deserialize(ois);
            }
            assertEquals(bot.gA.getBestIndividual().toString(), best.toString());

            // A new trainer starts from the population saved last.
            GeneticMain next = new GeneticMain();
            next.prePrepareAgent();
            next.shutdownAgent();
            assertEquals(bot.gA.populationToString(), next.gA.populationToString());
        } finally {
            System.clearProperty("logicFrequency");
            for (File f : written()) {
                if (before.containsKey(f)) {
                    Files.write(f.toPath(), before.get(f));
                } else {
                    f.delete();
                }
            }
        }
    }
}
