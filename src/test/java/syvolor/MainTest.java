/*
 * Runs the syvolor bot in a match through Launch.run and searches the combined log for map
 * building, firing, item pickup, attack and one of its movement behaviours. The bot's own lines
 * and the server's lines both appear in that log.
 */
package syvolor;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** The plan's elements and the behaviour's steps log at FINE. */
    private static final Logger PLAN = Logger.getLogger("syvolor.Main");

    @Test
    void syvolorBuildsItsMapThenPicksItemsAttacksAndRunsAlongPlannedPaths() throws Exception {
        // Raised before the run, because the plan and step lines are logged at FINE and would
        // otherwise be left out.
        PLAN.setLevel(Level.FINE);
        String log = Launch.run(Main.class, 25).log;
        assertTrue(log.matches("(?s).*syvolor\\.Main: There are \\d+ unreachable nav point pairs\\..*"), log);
        assertTrue(log.contains("syvolor.Main.DriveCollection.life: life: Firing"), log);
        assertTrue(log.contains("syvolor.Main: Bot tries to pick an item in his sight."), log);
        assertTrue(log.contains("Bot picked up"), log);
        assertTrue(log.contains("syvolor.Main: The bot is attacking enemy."), log);
        assertTrue(log.contains("Bot hits Opponent"), log);
        // Any one of the three movement lines is enough, since which behaviour runs depends on how
        // the match goes.
        assertTrue(log.contains("syvolor.Main: Wondering for") || log.contains("syvolor.Main: The bot is on pursue.")
                || log.contains("syvolor.Main: The bot is running for a medkit."), log);
    }
}
