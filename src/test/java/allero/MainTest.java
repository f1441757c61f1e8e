/*
 * Runs the allero bot through Launch.run and searches the log text it returns. The log must show
 * the plan loaded, the collect and fight drives firing, an item picked up, a hit on the opponent,
 * and then a retreat or pursuit once the enemy is lost. Each assertion prints the whole log when
 * it fails.
 */
package allero;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** The plan's drives and MyGameMap's choice of items log at FINE. */
    private static final Logger DRIVES = Logger.getLogger("allero.Main.DriveElement");
    private static final Logger MAP = Logger.getLogger("platform.allero.Main");

    @Test
    void alleroFollowsItsPlanCollectsFightsAndGoesOnWhenTheEnemyIsLost() throws Exception {
        DRIVES.setLevel(Level.FINE);
        MAP.setLevel(Level.FINE);
        String log = Launch.run(Main.class, 35).log;
        assertTrue(log.contains("Plan projects/SampleBot-DM-IXLARA/src/allero/ixlaraPlan.lap loaded"), log);
        assertTrue(log.contains("DriveElement.collect: collect: Firing"), log);
        assertTrue(log.contains("DriveElement.fight: fight: Firing"), log);
        assertTrue(log.contains("Running around items, next:"), log);
        assertTrue(log.contains("UTServer: Bot picked up"), log);
        assertTrue(log.contains("Firing on enemy") && log.contains("UTServer: Bot hits Opponent"), log);
        // Only the text after the first lost-enemy line is searched, so a retreat or pursuit that
        // fires earlier does not count.
        int lost = log.indexOf("I dont see enemy");
        assertTrue(lost >= 0, log);
        String after = log.substring(lost);
        assertTrue(after.contains("retreat: Firing") || after.contains("pursue: Firing"), log);
    }
}
