package torlatia;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** The plan's elements log at FINE. */
    private static final Logger PLAN = Logger.getLogger("torlatia.Main");

    private static final String INIT = "Action.initialzie: MyBehaviour.initialzie: Firing";

    @Test
    void thePlanInitializesRunsToNearItemsFightsEvadesAndUnsticks() throws Exception {
        PLAN.setLevel(Level.FINE);
        String log = Launch.run(Main.class, 25).log;
        int init = log.indexOf(INIT);
        assertTrue(init >= 0 && init < log.indexOf("torlatia.Main: running to: "), log);
        // a near item with an A* path to it (the spawn point has the flak cannon in sight), picked up
        assertTrue(log.contains("torlatia.Main: adding weapon: "), log);
        assertTrue(log.contains("Bot picked up "), log);
        assertTrue(log.contains("Action.shoot: MyBehaviour.shoot: Firing"), log);
        assertTrue(log.contains("torlatia.Main: evasion: "), log);
        assertTrue(log.contains("Action.unstuck: MyBehaviour.unstuck: Firing"), log);
        // a death, if one comes, is followed by another initialization
        int death = log.indexOf("Bot was killed by Opponent.");
        assertTrue(death < 0 || log.indexOf(INIT, death) > death, log);
    }
}
