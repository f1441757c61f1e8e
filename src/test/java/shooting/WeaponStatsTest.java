/*
 * Checks WeaponStats.getBestWeapon with the shooter at the origin and the target on the x axis at
 * a chosen distance. The candidates are a shield gun, an assault rifle, a flak cannon and a rocket
 * launcher, each given a different amount of ammo.
 */
package shooting;

import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.Triple;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class WeaponStatsTest {

    private static final Logger LOG = Logger.getLogger(WeaponStatsTest.class.getName());

    private static AddWeapon weapon(ItemType type, int ammo) {
        AddWeapon w = new AddWeapon();
        w.weaponType = type;
        // Only the shield gun is marked melee; it has 0 ammo below, yet it is still the expected
        // choice at distance 100.
        w.melee = type == ItemType.SHIELD_GUN;
        w.currentAmmo = ammo;
        return w;
    }

    private static AddWeaponMode best(double distance, AddWeapon... weapons) {
        // The weapons are copied into a new ArrayList, so getBestWeapon gets a list of its own
        // rather than the fixed-size Arrays.asList view.
        return WeaponStats.getBestWeapon(new Triple(0, 0, 0), new Triple(distance, 0, 0),
                new ArrayList<AddWeapon>(Arrays.asList(weapons)), LOG);
    }

    @Test
    void ofTheLoadedWeaponsThePreferredOneInItsRangeElseTheOneWhoseRangeIsNearest() {
        AddWeapon shield = weapon(ItemType.SHIELD_GUN, 0);
        AddWeapon rifle = weapon(ItemType.ASSAULT_RIFLE, 50);
        AddWeapon flak = weapon(ItemType.FLAK_CANNON, 10);
        AddWeapon rockets = weapon(ItemType.ROCKET_LAUNCHER, 0);
        assertSame(shield, best(100, shield, rifle, flak, rockets).weapon); // only the shield reaches so near
        // Together with the case at 701, this pins the flak cannon's reach at exactly 700,
        // inclusive.
        assertSame(flak, best(700, shield, rifle, flak, rockets).weapon); // rifle and flak: flak preferred
        assertSame(rifle, best(701, shield, rifle, flak, rockets).weapon); // past the flak's reach
        assertSame(rifle, best(2000, shield, rifle, flak, rockets).weapon); // rockets suit, but are empty
        AddWeaponMode far = best(5000, shield, rifle, flak, rockets); // out of every range: the rifle's is nearest
        assertSame(rifle, far.weapon);
        // Out of every range, the primary mode is expected, not the alternative one.
        assertFalse(far.alternative);
    }

    @Test
    void noWeaponWhenNoneIsLoaded() {
        // With every weapon empty, a result is still returned, but it holds no weapon.
        assertNull(best(600, weapon(ItemType.FLAK_CANNON, 0), weapon(ItemType.ROCKET_LAUNCHER, 0)).weapon);
    }
}
