// Stand-in for the bot platform's class ExperimentDescriptor: a factory of experiments run on a game server.
package cz.cuni.pogamut.experiments;

import cz.cuni.pogamut.server.UTServer;

public abstract class ExperimentDescriptor {

    public abstract Experiment createExperiment(UTServer server);
}
