/*
 * Implements a feed-forward network of sigmoid neurons kept in one flat list, input layer first
 * and then each later layer in order, used as an individual in a genetic search. The constructor
 * creates the neurons and initNetworkStructure wires each non-input neuron to every neuron of the
 * layer before it. Callers set inputs with setInput, run compute, which walks the list so earlier
 * layers are done first, and read getOutput. mutate adds Gaussian noise, crossover exchanges or
 * copies one neuron's weights and bias with a partner, and the elite flag shields a network from
 * both kinds of change. clone deep-copies and rewires the neurons, and serialize and deserialize
 * stream weights and bias per neuron in list order, so both ends need the same layers.
 */
package melvevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Neural Network
 */

@SuppressWarnings("unchecked")
class NeuralNetwork
        implements GeneticIndividual {

    /**
     * Sigmoid steepness, multiplied into the sum before the logistic function: with 2, a sum of
     * 0.5 gives 1/(1+e^-1) ≈ 0.731.
     */
    private double lambda = 2;
    public final int inputCount;
    public final int outputCount;
    public final int neuronCount;
    public final int[] layers;
    /**
     * Index order is layer order; setInput, getOutput and crossover all address neurons by their
     * position here.
     */
    private List<Neuron> neurons;
    public double geneticFitness;
    /**
     * Elite networks are skipped by mutate, and in crossover they only give genes and never
     * receive them.
     */
    public boolean elite;
    /**
     * Scales the standard Gaussian noise that mutate adds.
     */
    public double mutStrength = 1.0;

    /**
     * Non-static inner class, so sigmoide reads lambda from the enclosing network.
     */
    public class Neuron implements Cloneable, Serializable {

        /**
         * Tests the neuron's own inputCount field, which shadows the network's field of the same
         * name.
         */
        public boolean isInputNeuron() {
            return inputCount == 0;
        }
        /**
         * Input neurons get this value from setInput; other neurons overwrite it on each compute.
         */
        public double output;
        private Neuron[] inputNeurons;
        private double[] weights;
        private double bias;
        private int inputCount;

        public Neuron(int inputCount) {
            this.inputCount = inputCount;
            weights = new double[inputCount];
            inputNeurons = new Neuron[inputCount];
            bias = 0;
        }

        public void setWeight(int index, double weight) {
            weights[index] = weight;
        }

        public void setInputNeuron(int index, Neuron neuron) {
            inputNeurons[index] = neuron;
        }

        /**
         * Beyond ±1e10 after scaling, returns 0 or 1 directly instead of calling Math.exp.
         */
        private double sigmoide(double x) {
            x = lambda * x;
            if (x < -1.0e+10) return 0;
            if (x > +1.0e+10) return 1;
            return 1 / (1 + Math.exp(-x));
        }

        /**
         * Input neurons return their set value unchanged; for bias 0.5, weights [1, -1] and inputs
         * [1, 0.5] the sum is 1.0, scaled to 2, giving about 0.881.
         */
        public double compute() {
            if (inputCount == 0) return this.output;
            double sum = getBias();
            for (int i = 0; i < inputCount; i++) {
                // Reads each input neuron's stored output, so those neurons must already be
                // computed.
                sum += weights[i] * inputNeurons[i].output;
            }
            return this.output = sigmoide(sum);
        }

        public double getBias() {
            return bias;
        }

        public void setBias(double bias) {
            this.bias = bias;
        }

        public void initWeightsRandomly() {
            // Bias is uniform in [-2, 2) and each weight in [-1, 1); input neurons also get a
            // bias, which compute never reads.
            setBias(Math.random() * 4 - 2);
            for (int i = 0; i < weights.length; i++) {
                weights[i] = 2 * Math.random() - 1;
            }
        }

        @Override
        public Neuron clone() {
            try {
                Neuron newN = (Neuron) super.clone();
                newN.weights = weights.clone();
                // The copied inputNeurons array still points at the source network's neurons until
                // NeuralNetwork.clone rewires it.
                newN.inputNeurons = inputNeurons.clone();
                return newN;
            } catch (CloneNotSupportedException ex) {
                // Neuron implements Cloneable, so Object.clone does not throw here.
                return null;
            }
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append(String.format("b = %.2f, w = [", bias));
            for (double w : weights) {
                str.append(String.format("%.2f ", w));
            }
            str.append("]");

            return str.toString();
        }

        /**
         * Pouze pri cross-overu krizi s elitou nakopiruji jeho konstanty, jinak jen swapuji
         *
         * @param neuron
         */
        public void crossover(Neuron neuron, boolean thisElite) {
            // With thisElite the partner gets a copy of this neuron's weights and bias and this
            // neuron is unchanged; otherwise both neurons' arrays and biases are exchanged by
            // reference.
            if (thisElite) {
                neuron.weights = weights.clone();
                neuron.bias = bias;
            } else {
                double[] w = neuron.weights;
                neuron.weights = weights;
                weights = w;

                double b = neuron.bias;
                neuron.bias = bias;
                bias = b;
            }
        }
    }
    /**
     * Shared by all networks for mutation; weight initialisation and crossover use Math.random
     * instead.
     */
    private static Random random = new Random();

    /**
     * Provazeni jednotlivych neuronu
     *
     * @param layers
     */
    private void initNetworkStructure(int[] layers) {
        // pos walks the neurons of layer i and sum is the first index of layer i-1; for layers
        // {2,3,1} neurons 2–4 read 0–1 and neuron 5 reads 2–4.
        int pos = layers[0];
        int sum = 0;
        for (int i = 1; i < layers.length; i++) {
            for (int j = 0; j < layers[i]; j++) {
                Neuron neuron = neurons.get(pos++);
                for (int k = 0; k < layers[i - 1]; k++) {
                    neuron.setInputNeuron(k, neurons.get(sum + k));
                }
            }
            sum += layers[i - 1];
        }
    }

    /**
     * Keeps the given array, not a copy; an empty array fails at layers[0].
     */
    public NeuralNetwork(int[] layers) {
        int sum = 0;
        for (int i = 0; i < layers.length; i++) {
            sum += layers[i];
        }
        this.neuronCount = sum;
        this.inputCount = layers[0];
        this.outputCount = layers[layers.length - 1];

        this.layers = layers;

        // Create the network of neurons
        neurons = new ArrayList<>(neuronCount);
        for (int i = 0; i < layers[0]; i++) {
            neurons.add(new Neuron(0));
        }
        for (int i = 1; i < layers.length; i++) {
            for (int j = 0; j < layers[i]; j++) {
                neurons.add(new Neuron(layers[i - 1]));
            }
        }

        // Wiring runs after every neuron exists because it looks them up by index in the filled
        // list.
        initNetworkStructure(layers);
    }

    public void setInput(int index, double input) {
        // Indices past the input layer would overwrite a computed neuron's output until the next
        // compute.
        neurons.get(index).output = input;
    }

    public double getOutput(int index) {
        // For layers {2,3,1}, neuronCount is 6, so getOutput(0) reads neuron 5.
        return neurons.get(neuronCount - outputCount + index).output;
    }

    public void compute() {
        for (Neuron neuron : neurons) {
            neuron.compute();
        }
    }

    public void initWeightsRandomly() {
        for (Neuron neuron : neurons) {
            neuron.initWeightsRandomly();
        }
    }

    @Override
    public void initializeRandomly() {
        initWeightsRandomly();
    }

    @Override
    public double getFitness() {
        return geneticFitness;
    }

    @Override
    public void mutate(double mutRate) {
        // Each non-input bias and weight mutates independently with probability mutRate; at 0.1, a
        // neuron with three weights expects 0.4 changes per call.
        if (elite) return;
        for (Neuron neuron : neurons) {
            if (neuron.isInputNeuron()) continue;
            if (random.nextDouble() < mutRate)
                neuron.bias += mutStrength * random.nextGaussian();
            for (int i = 0; i < neuron.weights.length; i++) {
                if (random.nextDouble() < mutRate)
                    neuron.weights[i] += mutStrength * random.nextGaussian();
            }
        }
    }

    @Override
    public NeuralNetwork clone() {
        NeuralNetwork newNN = null;
        try {
            newNN = (NeuralNetwork) super.clone();
        } catch (CloneNotSupportedException ex) {
        }
        // The list copy is shallow, so each slot is replaced by a cloned neuron and then rewired;
        // without rewiring the copy would read the source network's outputs.
        newNN.neurons = (ArrayList<Neuron>) ((ArrayList) neurons).clone();
        for (int i = 0; i < neurons.size(); i++) {
            newNN.neurons.set(i, neurons.get(i).clone());
        }
        newNN.initNetworkStructure(newNN.layers);
        return newNN;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("{");
        for (Neuron neuron : neurons) {
            // Input neurons are left out, so only trained parameters are shown.
            if (neuron.isInputNeuron()) continue;
            str.append(neuron.toString());
        }
        str.append("}");
        return str.toString();
    }

    public static void main(String[] args) {
    }

    @Override
    public void setElite(boolean b) {
        this.elite = b;
    }

    @Override
    public boolean isElite() {
        return elite;
    }

    @Override
    public void crossover(GeneticIndividual indi) {
        NeuralNetwork partner = (NeuralNetwork) indi;
        // pick one of the non-input neurons, which follow the input neurons in the list
        int index = inputCount + (int) ((neuronCount - inputCount) * Math.random());
        // An elite partner's neuron is copied into this network and stays unchanged; otherwise
        // this neuron is swapped with the partner's, or copied into it when this network is elite.
        if (partner.elite) {
            // proto existuje uchoveni elity
            partner.neurons.get(index).crossover(this.neurons.get(index), true);
        } else {
            this.neurons.get(index).crossover(partner.neurons.get(index), this.elite);
        }
    }

    @Override
    public void serialize(ObjectOutputStream oos) throws IOException {
        // Writes every neuron, inputs included, as a weights array followed by its bias.
        for (Neuron neuron : neurons) {
            oos.writeObject(neuron.weights);
            oos.writeDouble(neuron.bias);
        }
    }

    @Override
    public void deserialize(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Replaces each neuron's arrays with those read from the stream, so lengths come from the
        // stream and the list order must match the writer's.
        for (Neuron neuron : neurons) {
            neuron.weights = (double[]) ois.readObject();
            neuron.bias = ois.readDouble();
        }
    }
}
