/*
 * Launches Main and checks that its log shows the initialized, started and finished messages in
 * that order, and that the run ends within ten seconds.
 */
package tormerio;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    @Test
    void experimentRunsItsThreeStagesInOrderAndEndsByItself() throws Exception {
        long start = System.currentTimeMillis();
        String log = Launch.run(Main.class, 30).log;
        int init = log.indexOf("Experiment initialized.");
        int started = log.indexOf("Experiment started.");
        int finished = log.indexOf("Experiment finished.");
        // A missing message gives -1, which init >= 0 and the strict chain reject.
        assertTrue(init >= 0 && init < started && started < finished, log);
        assertTrue(System.currentTimeMillis() - start < 10000, "the experiment did not end by itself");
    }
}
