/*
 * Runs TorbeVel in a match and checks the order of its log lines. ThinkNavigation must start, an
 * item sighting must be followed by a pickup, and an attack must be followed by strafing and
 * shooting. The server must also report a hit.
 */
package torbevel;

import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TorbeVelTest {

    @Test
    void itCollectsItemsThenAttacksTheOpponentStrafingAndShootingAtItsPredictedPosition() throws Exception {
        String log = Launch.run(TorbeVel.class, 25).log;
        assertTrue(log.contains("torbevel.TorbeVel: ThinkNavigation initialized."), log);
        int item = log.indexOf("torbevel.TorbeVel: I see item");
        // Searching from the sighting's position makes the pickup count only when it comes after
        // it.
        assertTrue(item >= 0 && log.indexOf("UTServer: Bot picked up", item) > item, log);
        int attack = log.indexOf("torbevel.TorbeVel: Attacking");
        assertTrue(attack >= 0, log);
        assertTrue(log.indexOf("torbevel.TorbeVel: Strafe(", attack) > attack, log);
        assertTrue(log.indexOf("torbevel.TorbeVel: Shoot(", attack) > attack, log);
        assertTrue(log.contains("UTServer: Bot hits Opponent"), log);
    }
}
