/*
 * Holds a descriptor that cannot build an experiment: createExperiment throws
 * UnsupportedOperationException for any server passed in.
 */
package tormerio;

import cz.cuni.pogamut.experiments.Experiment;
import cz.cuni.pogamut.experiments.ExperimentDescriptor;
import cz.cuni.pogamut.server.UTServer;

final class UnsupportedExperimentDescriptor extends ExperimentDescriptor {

    @Override
    public Experiment createExperiment(UTServer server) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
