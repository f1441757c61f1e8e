/*
 * Tests GeneticAlgorithm and NeuralNetwork by comparing networks through out, which sets every
 * input to one value and reads output 0 as a fingerprint of the weights. generation drains getNext
 * until null to list one generation's hand-outs. The tests cover step's elitism and tournament
 * selection, crossover and mutation around the elite flag, and a hand-computed forward pass. They
 * also cover clone and population serialization round trips and the printed output of main.
 */
package melvevel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class GeneticAlgorithmTest {

    /** Sets every input to x and returns output 0: a fingerprint of the weights. */
    static double out(NeuralNetwork n, double x) {
        for (int i = 0; i < n.inputCount; i++) {
            n.setInput(i, x);
        }
        n.compute();
        return n.getOutput(0);
    }

    static List<NeuralNetwork> generation(GeneticAlgorithm ga) {
        List<NeuralNetwork> nets = new ArrayList<>();
        // getNext returns null once a generation is handed out; after step it hands out the next
        // generation.
        for (GeneticIndividual i = ga.getNext(); i != null; i = ga.getNext()) {
            nets.add((NeuralNetwork) i);
        }
        return nets;
    }

    @Test
    void stepKeepsTheEliteAndSelectsTheFitter() {
        GeneticAlgorithm ga = new GeneticAlgorithm(1000, new NeuralNetwork(new int[] {2, 3, 1}));
        ga.initializePopulationRandomly();
        // Every individual mutates and none cross over, so each non-elite survivor should differ
        // from all old nets.
        ga.mutRate = 1;
        ga.crossRate = 0;
        List<NeuralNetwork> old = generation(ga);
        assertEquals(1000, old.size());
        List<Double> oldOut = new ArrayList<>();
        for (int i = 0; i < old.size(); i++) {
            // Fitness alternates 0 and 1 by index, so half of the old generation has fitness 0.
            old.get(i).geneticFitness = i % 2;
            oldOut.add(out(old.get(i), 0.3));
        }
        NeuralNetwork best = old.get(500);
        // Index 500 got fitness 0 from the loop; raising it to 2 makes it the unique best.
        best.geneticFitness = 2;

        ga.step();
        assertSame(best, ga.getBestIndividual());
        List<NeuralNetwork> next = generation(ga);
        assertEquals(1000, next.size());
        // The elite is handed out first as a new object that carries the same weights.
        assertNotSame(best, next.get(0));
        assertEquals(out(best, 0.3), out(next.get(0), 0.3), "the elite comes first, unmutated");
        // Tournament copies of the best keep its elite flag, so they are spared as well.
        oldOut.remove(out(best, 0.3));
        // getFitness is read on the new objects, so a copy carries the fitness of the net it was
        // selected from.
        int losers = 0;
        for (NeuralNetwork n : next.subList(1, 1000)) {
            assertFalse(oldOut.contains(out(n, 0.3)), "every other survivor is mutated");
            losers += n.getFitness() == 0 ? 1 : 0;
        }
        // A binary tournament lets a 0 win only when both picks are 0: about 250 of 999 times,
        // against about 500 when picking blindly. The bound is nine standard deviations off 250.
        assertTrue(losers < 375, losers + " survivors had fitness 0");
    }

    @Test
    void crossoverSwapsOrCopiesFromTheElite() {
        // One non-input neuron, so crossover always picks it.
        NeuralNetwork a = new NeuralNetwork(new int[] {1, 1});
        // b clones a's layout; initializeRandomly then gives each net its own weights.
        NeuralNetwork b = a.clone();
        a.initializeRandomly();
        b.initializeRandomly();
        double outA = out(a, 0.5), outB = out(b, 0.5);

        // With one non-input neuron, the swap exchanges all the weights, so each net now computes
        // what the other did.
        a.crossover(b);
        assertEquals(outB, out(a, 0.5));
        assertEquals(outA, out(b, 0.5));

        b.setElite(true);
        // With b elite, crossover copies instead of swapping: a takes b's weights, which are outA
        // after the earlier swap, and b keeps them.
        a.crossover(b);
        assertEquals(outA, out(a, 0.5));
        assertEquals(outA, out(b, 0.5));

        a.initializeRandomly();
        // The elite b gives its weights to a again, overwriting the random ones a just got.
        b.crossover(a);
        assertEquals(outA, out(a, 0.5));
        a.mutate(1);
        b.mutate(1);
        assertEquals(outA, out(b, 0.5), "the elite neither shares the copy nor mutates");
    }

    @Test
    void networkComputesKnownOutputs() throws Exception {
        NeuralNetwork n = new NeuralNetwork(new int[] {2, 2, 2});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        // Six neurons in order: two inputs with empty weight arrays, two hidden and two outputs;
        // deserialize reads each as a weight array followed by a bias.
        double[][] weights = {{}, {}, {1, -1}, {0.5, 0.5}, {1, 1}, {2, -1}};
        double[] biases = {0, 0, 0, -0.5, -1, 0};
        for (int i = 0; i < 6; i++) {
            oos.writeObject(weights[i]);
            oos.writeDouble(biases[i]);
        }
        oos.flush();
        n.deserialize(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // With inputs 1 and 0.5: h2 = s(1 - 0.5) ≈ 0.731 and h3 = s(0.5 + 0.25 - 0.5) ≈ 0.622, so
        // output 0 is s(0.353) ≈ 0.670.
        n.setInput(0, 1);
        n.setInput(1, 0.5);
        n.compute();
        // s(x) = 1 / (1 + e^(-2x)); h2 = s(0.5), h3 = s(0.25); outputs s(h2 + h3 - 1), s(2 h2 - h3)
        assertEquals(0.6697458537958444, n.getOutput(0), 1e-12);
        // Output 1 is s(2 × 0.731 - 0.622) = s(0.840) ≈ 0.843.
        assertEquals(0.8428138909083184, n.getOutput(1), 1e-12);
    }

    @Test
    void cloneAndSerializationKeepTheWeights() throws Exception {
        NeuralNetwork net = new NeuralNetwork(new int[] {2, 3, 1});
        net.initializeRandomly();
        NeuralNetwork copy = net.clone();
        double at9 = out(net, 0.9);
        double before = out(net, 0.2);
        // net was last driven at 0.2, so matching at9 here means setting net's inputs left the
        // copy's untouched.
        assertEquals(at9, out(copy, 0.9), "the clone reads its own inputs");
        copy.mutate(1);
        // Mutating every weight of the copy leaves net's fingerprint unchanged, so the two share
        // no weights.
        assertEquals(before, out(net, 0.2));

        GeneticAlgorithm saved = new GeneticAlgorithm(3, net);
        saved.initializePopulationRandomly();
        List<NeuralNetwork> nets = generation(saved);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bytes);
        saved.serializePopulation(oos);
        oos.flush();
        // A population of the same size and layout, which the saved nets are read into.
        GeneticAlgorithm loaded = new GeneticAlgorithm(3, new NeuralNetwork(new int[] {2, 3, 1}));
        loaded.deserializePopulation(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The loaded nets come back in the saved order, so they are compared pairwise by index.
        List<NeuralNetwork> back = generation(loaded);
        for (int i = 0; i < 3; i++) {
            assertEquals(out(nets.get(i), 0.7), out(back.get(i), 0.7));
        }
    }

    @Test
    void mainPrintsItsGenerations() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Captures main's printing; the finally restores System.out even if main throws.
        System.setOut(new PrintStream(bytes, true));
        try {
            GeneticAlgorithm.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // 100 hand-outs, 5 a generation: 20 generations split by 19 separator lines.
        String[] generations = bytes.toString().trim().split("\\R--------------\\R");
        assertEquals(20, generations.length);
        for (String g : generations) {
            String[] lines = g.split("\\R");
            assertEquals(5, lines.length);
            for (String line : lines) {
                // parseInt throws on any line that is not an integer, which fails the test.
                Integer.parseInt(line);
            }
        }
    }
}
