/*
 * Defines what GeneticAlgorithm needs from an individual: fitness, an elite flag, random
 * initialization, mutation, pairwise crossover, cloning for new generations, and reading and
 * writing itself to object streams.
 */
package melvevel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

interface GeneticIndividual extends Cloneable, Serializable {
    public void setElite(boolean elite);

    public boolean isElite();

    public void initializeRandomly();

    public double getFitness();

    public void mutate(double mutRate);

    public void crossover(GeneticIndividual partner);

    public GeneticIndividual clone();
    
    public void serialize(ObjectOutputStream oos) throws IOException ;
    
    public void deserialize(ObjectInputStream ois) throws IOException, ClassNotFoundException;

}
