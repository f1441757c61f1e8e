package melvevel;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.server.Launch;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

class GeneticMainTest {

    /** The files the trainer writes into the working directory. */
    static File[] written() {
        return new File(".").listFiles((dir, name) ->
                name.matches("popfile|fitfile\\.txt|lastSerializedPop\\.out|bestNet\\d+\\.out"));
    }

    /**
     * Saves a population of 12 nets {6, 12, 5} with all weights 0, as a user's earlier training leaves it: the
     * first net runs straight ahead at full speed, the others stand still, so their runs end after 26 ticks.
     */
    static void savePopulation() throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("lastSerializedPop.out"))) {
            for (int net = 0; net < 12; net++) {
                for (int neuron = 0; neuron < 23; neuron++) {
                    oos.writeObject(new double[neuron < 6 ? 0 : neuron < 18 ? 6 : 12]);
                    // Neuron 20 is output 2, the speed of contMove.
                    oos.writeDouble(neuron != 20 ? 0 : net == 0 ? 5 : -5);
                }
            }
        }
    }

    @Test
    void trainerScoresRunsInTheGameWritesGenerationsAndReadsThePopulationBack() throws Exception {
        // Whatever a user left there is put back afterwards.
        Map<File, byte[]> before = new HashMap<>();
        for (File f : written()) {
            before.put(f, Files.readAllBytes(f.toPath()));
        }
        // At 20 ticks a second a run of 40 ticks lasts 2 s of game time, time to reach the next nav point.
        System.setProperty("logicFrequency", "20");
        try {
            savePopulation();
            Launch launch = Launch.run(GeneticMain.class, 25);
            GeneticMain bot = (GeneticMain) launch.bot;
            int g = bot.generation;
            assertTrue(g >= 1, "no generation finished");
            // A run scores 1 for the nav point it starts at and more for each new one it reaches.
            double most = 0;
            for (Matcher m = Pattern.compile("Fitness = (\\S+)").matcher(launch.log); m.find(); ) {
                most = Math.max(most, Double.parseDouble(m.group(1)));
            }
            assertTrue(most > 1, "no run reached a second nav point");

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
