package melnevel;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    /** The plan's elements and the game's weapon switches log at FINE. */
    private static final Logger PLAN = Logger.getLogger("melnevel.Main");
    private static final Logger GAME = Logger.getLogger("cz.cuni.pogamut.server.UTServer");

    private static final Pattern WEAPON_PICKUP = Pattern.compile("Bot picked up [\\w-]+\\.(\\w+)Pickup\\d+\\.");

    @Test
    void thePlanCollectsWeaponsSwitchingToEachAtOnceAndEngagesTheOpponent() throws Exception {
        PLAN.setLevel(Level.FINE);
        GAME.setLevel(Level.FINE);
        String log = Launch.run(Main.class, 30).log;
        assertTrue(log.contains("melnevel.Main: Items to run around initialized to: [WEAPON"), log);
        assertTrue(log.contains("Action.chooseWeaponToCollect: MyBehaviour.chooseWeaponToCollect: Firing"), log);
        assertTrue(log.contains("Action.runToWeapon: MyBehaviour.runToWeapon: Firing"), log);
        assertTrue(log.contains("Action.engageEnemy: MyBehaviour.engageEnemy: Firing"), log);
        assertTrue(log.contains("Bot hits Opponent"), log);
        // the first weapon picked up (a kind not held yet, when one is picked up in time) is switched to by the
        // weapon listener: before any rearm or seek of the plan's could switch to it
        Matcher pickup = WEAPON_PICKUP.matcher(log);
        if (pickup.find()) {
            int at = log.indexOf("Bot switched to XWeapons." + pickup.group(1) + ".", pickup.end());
            assertTrue(at >= 0, log);
            String between = log.substring(pickup.end(), at);
            assertFalse(between.contains("Action REARM.") || between.contains("Action.seekEnemy"), between);
        }
    }
}
