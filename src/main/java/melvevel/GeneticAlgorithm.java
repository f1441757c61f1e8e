/*
 * Runs a generational genetic algorithm over a fixed-size population of GeneticIndividual objects,
 * with fitness written onto each individual by the caller. The caller takes individuals one at a
 * time with getNext until it returns null, scores each one, then calls step. step finds the
 * fittest individual and flags it as elite, then builds the next generation. It copies that elite,
 * fills the rest by two-way tournaments, then mutates every member and pairs members at random for
 * crossover. Populations can also be written to and read back from object streams in list order.
 */
package melvevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/*
fitness nastavuje uz sam agent
 */
class GeneticAlgorithm implements Serializable {

    /**
     * select replaces this list with a new one on every step, so individuals handed out earlier by
     * getNext are not members of the new generation.
     */
    public Population pop;
    /**
     * Both rates start at 0 and are set by the caller after construction; mutRate is passed as-is
     * to each individual, crossRate is the per-individual chance of joining a crossover pair.
     */
    public double mutRate;
    public double crossRate;
    private double bestFitness;

    /**
     * Needs bestGeneticIndividual already set; clearing every flag first leaves only the current
     * best marked, which is how select finds the individual to carry over.
     */
    private void markElite() {
        for (GeneticIndividual indi : pop) {
            indi.setElite(false);
        }

        bestFitness = bestGeneticIndividual.getFitness();
        bestGeneticIndividual.setElite(true);
    }

    private class Population extends ArrayList<GeneticIndividual> implements Serializable {

        public Population(int size) {
            super(size);
        }

        /**
         * Draws one random index, then size - 1 challengers with replacement, keeping the fitter;
         * ties keep the current winner. With size 2, fitness 0.5 at index 3 against 0.8 at index 7
         * returns index 7.
         */
        public GeneticIndividual selectByTournament(int size) {
            int winner = (int) (size() * Math.random());
            int challenger;
            for (int i = 1; i < size; i++) {
                challenger = (int) (size() * Math.random());
                if (get(challenger).getFitness() > get(winner).getFitness()) {
                    winner = challenger;
                }
            }

            return get(winner);
        }

        public void initializeRandomly() {
            for (GeneticIndividual i : pop) {
                i.initializeRandomly();
            }
        }

        /**
         * Returns null for an empty list; among equal fitnesses the earliest entry wins because
         * only a strictly greater value replaces it.
         */
        public GeneticIndividual getBest() {
            GeneticIndividual best = null;
            for (GeneticIndividual indi : this) {
                if (best == null || indi.getFitness() > best.getFitness()) {
                    best = indi;
                }
            }
            return best;
        }
    }

    /**
     * Read cursor for getNext; step resets it so each generation is handed out from index 0.
     */
    private int nextIndex = 0;
    private GeneticIndividual bestGeneticIndividual = null;

    /**
     * The template itself is not added, only popSize clones of it, so all members start as copies
     * until initializePopulationRandomly or deserializePopulation changes them.
     */
    public GeneticAlgorithm(int popSize, GeneticIndividual first) {
        pop = new Population(popSize);
        for (int i = 0; i < popSize; ++i) {
            pop.add(first.clone());
        }
    }

    public void initializePopulationRandomly() {
        pop.initializeRandomly();
    }

    private void mutate() {
        for (GeneticIndividual i : pop) {
            i.mutate(mutRate);
        }
    }

    /**
     * The elite is cloned first, and the break keeps it to one copy. Tournament winners are then
     * cloned until the old size is reached, so a strong individual can appear several times as
     * independent copies.
     */
    private void select() {
        Population newPop = new Population(pop.size());
        GeneticIndividual selected;

        //add best individual from this population to the new one        
        for (GeneticIndividual indi : pop) {
            if (indi.isElite()) {
                newPop.add(indi.clone());
                break;
            }
        }

        //select survivors
        while (newPop.size() < pop.size()) {
            selected = pop.selectByTournament(2);
            newPop.add(selected.clone());
        }
        pop = newPop;
    }

    /**
     * Members are taken in list order, each with probability crossRate; the first one picked waits
     * as parent and the next one picked is crossed into it, after which the pairing restarts. An
     * odd member left waiting is not crossed.
     */
    private void crossover() {
        GeneticIndividual parent = null;
        for (GeneticIndividual indi : pop) {
            if (Math.random() < crossRate) {
                if (parent == null) {
                    parent = indi;
                } else {
                    parent.crossover(indi);
                    parent = null;
                }
            }
        }
    }

    /**
     * Order matters: the elite must be flagged before select, which copies it, and mutation and
     * crossover then act on the new list.
     */
    public void step() {

        bestGeneticIndividual = pop.getBest();
        markElite();

        select();
        mutate();
        crossover();

        nextIndex = 0;
    }

    public GeneticIndividual getNext() {
        if (nextIndex < pop.size()) {
            return pop.get(nextIndex++);
        } else {
            return null;
        }
    }

    public String populationToString() {
        StringBuilder builder = new StringBuilder();
        for (GeneticIndividual i : pop) {
            builder.append(i.toString()).append("\n");
        }

        return builder.toString();
    }
    /**
     * Divides a double by the size, so an empty population yields NaN rather than an exception.
     */
    public double getPopulationAverageFitness() {
        double sum = 0;
        for (GeneticIndividual indi : pop) {
            sum += indi.getFitness();
        }
        return sum / pop.size();
    }
    /**
     * bestGeneticIndividual is null until the first step, so this and getBestIndividual must only
     * be used after step.
     */
    public double getPopulationBestFitness() {
        return bestGeneticIndividual.getFitness();
    }

    public GeneticIndividual getBestIndividual() {
        return bestGeneticIndividual;
    }

    /**
     * Demo run with five individuals and random fitness: a null from getNext ends the generation,
     * and the separator line marks each step.
     */
    public static void main(String[] args) {
        int[] layers = {1, 2};
        GeneticAlgorithm GA = new GeneticAlgorithm(5, new NeuralNetwork(layers));
        GA.initializePopulationRandomly();
        NeuralNetwork net;
        for (int i = 0; i < 100; i++) {
            net = (NeuralNetwork) GA.getNext();
            if (net == null) {
                GA.step();
                net = (NeuralNetwork) GA.getNext();
                System.out.println("--------------");
            }
            System.out.println(net.hashCode());
            net.geneticFitness = Math.random();
        }
    }

    public void serializePopulation(ObjectOutputStream oos) throws IOException {
        for (GeneticIndividual indi:pop) {
            indi.serialize(oos);
        }
    }

    /**
     * Reads into the existing individuals in list order, so the stream must have been written by
     * serializePopulation for a population of the same size and kind.
     */
    public void deserializePopulation(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        for (GeneticIndividual indi:pop) {
            indi.deserialize(ois);
        }
    }
}
