package melterix;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** The plan's elements log at FINE. */
    private static final Logger PLAN = Logger.getLogger("melterix.Main");

    @Test
    void thePlanLooksAroundForItemsThenStrafesAndShootsAtTheOpponentReadingTheRays() throws Exception {
        PLAN.setLevel(Level.FINE);
        String log = Launch.run(Main.class, 20).log;
        assertTrue(log.contains("Action.lookAround: MyBehaviour.lookAround: Firing"), log);
        assertTrue(log.contains("Action.turnAndStrafe: MyBehaviour.turnAndStrafe: Firing"), log);
        assertTrue(log.contains("Action.shootTarget: MyBehaviour.shootTarget: Firing"), log);
        assertTrue(log.contains("Bot hits Opponent"), log);
        // results of the four rays have replaced the empty placeholders, and some ray found a wall
        assertTrue(log.contains("melterix.Main: AUTO_TRACE_RAY 3"), log);
        assertTrue(log.contains("melterix.Main: Cover at: ["), log);
    }
}
