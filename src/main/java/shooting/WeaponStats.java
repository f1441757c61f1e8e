package shooting;

import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.logging.Logger;

/**
 * UT2004's characteristics of a weapon type: the distances at which its primary fire works best
 * and the speeds of the projectiles of both fires. Distances and speeds are in UT units (per
 * second); speed 0 means an instant hit.
 */
public class WeaponStats {
    private ItemType type;
    /**
     * The optimal distances bound the range where the primary fire works best.
     */
    private double firstOptimalDistance;
    private double secondOptimalDistance;
    private double projectileSpeed;
    private double altProjectileSpeed;
    /**
     * Which weapon is preferred when more of them suit the distance; higher is better.
     */
    private int preference;

    private static EnumMap<ItemType, WeaponStats> stats = new EnumMap<ItemType, WeaponStats>(ItemType.class);

    static {
        // shield blast at contact; the alternate fire is the shield itself
        add(new WeaponStats(ItemType.SHIELD_GUN, 0, 150, 0, 0, 1));
        // instant-hit bullets, weak but reaching far; lobbed grenades (about 1000)
        add(new WeaponStats(ItemType.ASSAULT_RIFLE, 300, 3000, 0, 1000, 2));
        // globs of goo flying in arcs, close to middle range
        add(new WeaponStats(ItemType.BIO_RIFLE, 150, 700, 2000, 2000, 3));
        // flak chunks spread out and fade with distance; the flak shell is lobbed
        add(new WeaponStats(ItemType.FLAK_CANNON, 150, 700, 2500, 1200, 5));
        // rockets, too dangerous for the shooter near by because of their splash
        add(new WeaponStats(ItemType.ROCKET_LAUNCHER, 500, 2500, 1350, 1350, 4));
    }

    private static void add(WeaponStats ws) {
        stats.put(ws.type, ws);
    }

    private WeaponStats(ItemType type, double firstOptimalDistance, double secondOptimalDistance,
            double projectileSpeed, double altProjectileSpeed, int preference) {
        this.type = type;
        this.firstOptimalDistance = firstOptimalDistance;
        this.secondOptimalDistance = secondOptimalDistance;
        this.projectileSpeed = projectileSpeed;
        this.altProjectileSpeed = altProjectileSpeed;
        this.preference = preference;
    }

    /**
     * @return the characteristics of the weapon type, null for a type that is not a weapon
     */
    public static WeaponStats getWeaponStats(ItemType type) {
        return type == null ? null : stats.get(type);
    }

    /**
     * @return the nearer end of the range where the primary fire works best
     */
    public double getFirstOptimalDistance() {
        return firstOptimalDistance;
    }

    /**
     * @return the speed of the fire's projectile, 0 for an instant hit
     */
    double getProjectileSpeed(boolean alternative) {
        return alternative ? altProjectileSpeed : projectileSpeed;
    }

    /**
     * How far the distance lies outside the optimal range, 0 inside it.
     */
    private double getMiss(double distance) {
        if (distance < firstOptimalDistance)
            return firstOptimalDistance - distance;
        if (distance > secondOptimalDistance)
            return distance - secondOptimalDistance;
        return 0;
    }

    /**
     * Chooses the loaded weapon whose primary fire suits the distance between the two locations
     * best: of the weapons within their optimal range the preferred one, otherwise the one whose
     * range is nearest.
     * @return the weapon with primary fire (alternative false); the weapon is null when no weapon
     * is loaded
     */
    public static AddWeaponMode getBestWeapon(Triple from, Triple to, ArrayList<AddWeapon> weapons, Logger log) {
        double distance = Triple.distanceInSpace(from, to);
        AddWeapon best = null;
        WeaponStats bestStats = null;
        for (AddWeapon weapon : weapons) {
            WeaponStats ws = getWeaponStats(weapon.getWeaponType());
            if (ws == null || !weapon.isLoaded())
                continue;
            if (bestStats == null || ws.getMiss(distance) < bestStats.getMiss(distance)
                    || ws.getMiss(distance) == bestStats.getMiss(distance) && ws.preference > bestStats.preference) {
                best = weapon;
                bestStats = ws;
            }
        }
        log.info("Best weapon at distance " + (int) distance + ": "
                + (best == null ? "none loaded" : best.getWeaponType()));
        return new AddWeaponMode(best, false);
    }
}
