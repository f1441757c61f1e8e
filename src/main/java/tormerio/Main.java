/*
 * Runs an experiment in which each stage only logs a message. Stage two sets an empty
 * ExperimentResult and requests termination at once, so nothing runs between start and finish;
 * main is empty.
 */
package tormerio;

import cz.cuni.pogamut.experiments.Experiment;
import cz.cuni.pogamut.experiments.ExperimentDescriptor;
import cz.cuni.pogamut.experiments.ExperimentResult;
import cz.cuni.pogamut.server.UTServer;

public class Main extends Experiment {

    public Main(ExperimentDescriptor descriptor, UTServer server) {
        super(descriptor, server);
    }

    @Override
    protected void stageOneInit() throws Exception {
        getLogger().info("Experiment initialized.");
    }

    @Override
    protected void stageTwoStart() throws Exception {
        getLogger().info("Experiment started.");
        setResultAndTerminate(new ExperimentResult());
    }

    @Override
    protected void stageThreeFinish() {
        getLogger().info("Experiment finished.");
    }

    public static void main(String args[]) {

    }

}
