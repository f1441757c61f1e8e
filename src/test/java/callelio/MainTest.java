/*
 * Runs the callelio bot for 25 seconds through the launcher helper and checks its captured log.
 * The plan file must load, and the behaviour's chooseWeaponToCollect, runToWeapon and engageEnemy
 * elements must fire. The bot must also hit the opponent and pick something up.
 */
package callelio;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** The plan's elements log at FINE. */
    private static final Logger PLAN = Logger.getLogger("callelio.Main");

    @Test
    void thePlanRunsMelnevelsBehaviourCollectingWeaponsAndItemsAndEngagingTheOpponent() throws Exception {
        // Without FINE on this logger, the lines about loading the plan and firing its elements
        // would not reach the captured log.
        PLAN.setLevel(Level.FINE);
        String log = Launch.run(Main.class, 25).log;
        assertTrue(log.contains("callelio.Main: Plan projects/JaneDoe-DM-IXLARA/src/callelio/ixlaraPlan.lap loaded"), log);
        assertTrue(log.contains("Action.chooseWeaponToCollect: MyBehaviour.chooseWeaponToCollect: Firing"), log);
        assertTrue(log.contains("Action.runToWeapon: MyBehaviour.runToWeapon: Firing"), log);
        assertTrue(log.contains("Action.engageEnemy: MyBehaviour.engageEnemy: Firing"), log);
        assertTrue(log.contains("Bot hits Opponent"), log);
        assertTrue(log.contains("UTServer: Bot picked up "), log);
    }
}
