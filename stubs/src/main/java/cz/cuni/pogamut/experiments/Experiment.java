// Stand-in for the bot platform's class Experiment: an experiment run on a game server in three stages
// (init, start, finish); it finishes once setResultAndTerminate() was called or its time is up.
package cz.cuni.pogamut.experiments;

import cz.cuni.pogamut.server.UTServer;

import java.util.logging.Logger;

public abstract class Experiment {

    private final ExperimentDescriptor descriptor;
    private final UTServer server;
    private final Logger logger;
    private ExperimentResult result;
    private boolean terminated;

    public Experiment(ExperimentDescriptor descriptor, UTServer server) {
        this.descriptor = descriptor;
        this.server = server;
        this.logger = Logger.getLogger(getClass().getName());
    }

    protected abstract void stageOneInit() throws Exception;

    protected abstract void stageTwoStart() throws Exception;

    protected abstract void stageThreeFinish();

    public Logger getLogger() {
        return logger;
    }

    protected synchronized void setResultAndTerminate(ExperimentResult result) {
        this.result = result;
        terminated = true;
        notifyAll();
    }

    /**
     * Plumbing for the launcher (UTServer.main), not a platform member: runs the three stages, waiting between the
     * second and the third until setResultAndTerminate() was called or the given time is up.
     */
    public void runExperiment(long millis) throws Exception {
        stageOneInit();
        stageTwoStart();
        long end = System.currentTimeMillis() + millis;
        synchronized (this) {
            while (!terminated && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        stageThreeFinish();
    }
}
