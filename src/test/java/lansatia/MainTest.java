/*
 * Launches the lansatia bot through Launch.run and searches the captured log. It checks that the
 * plan loads and that the initialzie action fires before any running-to message. It then checks
 * for the weapon, shoot, evasion and unstuck messages.
 */
package lansatia;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** The plan's elements log at FINE. */
    private static final Logger PLAN = Logger.getLogger("lansatia.Main");

    @Test
    void itsOwnPlanRunsTorlatiasBehaviour() throws Exception {
        // Lowering the logger to FINE lets the plan's element messages reach the log the
        // assertions search.
        PLAN.setLevel(Level.FINE);
        String log = Launch.run(Main.class, 15).log;
        assertTrue(log.contains("lansatia.Main: Plan projects/PlayerTwo-DM-IXLARA/src/lansatia/ixlaraPlan.lap loaded"),
                log);
        int init = log.indexOf("lansatia.Main.Action.initialzie: MyBehaviour.initialzie: Firing");
        // indexOf gives -1 when a message is absent, so init >= 0 is checked on its own; if the
        // running-to message is missing, init < -1 fails as well.
        assertTrue(init >= 0 && init < log.indexOf("lansatia.Main: running to: "), log);
        assertTrue(log.contains("lansatia.Main: adding weapon: "), log);
        assertTrue(log.contains("lansatia.Main.Action.shoot: MyBehaviour.shoot: Firing"), log);
        assertTrue(log.contains("lansatia.Main: evasion: "), log);
        assertTrue(log.contains("lansatia.Main.Action.unstuck: MyBehaviour.unstuck: Firing"), log);
    }
}
