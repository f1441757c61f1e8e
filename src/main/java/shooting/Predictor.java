package shooting;

import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;

/**
 * Records where an enemy was seen and when, and predicts where it will be when a shot reaches it.
 */
public class Predictor {
    /**
     * The enemy's velocity is taken over the positions seen within this many milliseconds before
     * the last one.
     */
    static final long VELOCITY_WINDOW = 1000;

    private ArrayList<Triple> positions = new ArrayList<Triple>();
    private ArrayList<Long> times = new ArrayList<Long>();

    /**
     * Records a position of the enemy seen now; a copy is kept.
     */
    public void addPosition(Triple position) {
        positions.add(new Triple(position.x, position.y, position.z));
        times.add(now());
        // forget the positions too old for the velocity
        while (times.get(times.size() - 1) - times.get(0) > VELOCITY_WINDOW) {
            positions.remove(0);
            times.remove(0);
        }
    }

    /**
     * @return the position where the enemy was seen last, null when none was recorded
     */
    public Triple getLastPosition() {
        return positions.isEmpty() ? null : positions.get(positions.size() - 1);
    }

    /**
     * Predicts where the enemy will be when the projectile of the weapon's fire, shot now from
     * the shooter's location, reaches it: the enemy keeps the velocity it had over its recent
     * positions and its height (players run on floors, a jump's rise does not last).
     * @return the predicted position, a new Triple; null when it cannot tell: fewer than two
     * recent positions or a type that is not a weapon
     */
    public Triple getFuturePosition(Triple shooter, ItemType weaponType, boolean alternative) {
        WeaponStats ws = WeaponStats.getWeaponStats(weaponType);
        if (ws == null || positions.size() < 2)
            return null;

        Triple first = positions.get(0);
        Triple last = positions.get(positions.size() - 1);
        double span = (times.get(times.size() - 1) - times.get(0)) / 1000.0;
        if (span <= 0)
            return null;
        double vx = (last.x - first.x) / span;
        double vy = (last.y - first.y) / span;

        // time since the last sight, then the projectile's flight to where the enemy is then;
        // a few rounds bring the flight time close to the one to the predicted position
        double since = (now() - times.get(times.size() - 1)) / 1000.0;
        double speed = ws.getProjectileSpeed(alternative);
        Triple future = new Triple(last.x + vx * since, last.y + vy * since, last.z);
        if (speed > 0) {
            for (int i = 0; i < 3; i++) {
                double flight = Triple.distanceInSpace(shooter, future) / speed;
                future = new Triple(last.x + vx * (since + flight), last.y + vy * (since + flight), last.z);
            }
        }
        return future;
    }

    /**
     * The current time in milliseconds.
     */
    long now() {
        return System.currentTimeMillis();
    }
}
