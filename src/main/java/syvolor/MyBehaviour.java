/*
 * Holds the bot's senses (sense_ methods, which answer a yes/no question) and actions (action_
 * methods) that the plan calls. Senses store what they found in fields, for example lastSeenEnemy,
 * betterWeapon and seenItem, and the matching action reads that field later. A sense therefore has
 * to run before the action that depends on it. Path-following actions share the running flag:
 * while it is true, a path was prepared through WarshallMap and is being followed with
 * runAlongPath. Any action that moves the bot another way clears the flag, so the next path action
 * plans again. Shared state is guarded by mutex, which also serializes the listener-driven
 * resetLogic and playerKilled.
 */
package syvolor;

import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

/**
 * Class with the behaviour of the bot.
 */
public class MyBehaviour  extends JavaBehaviour{

    /**
     * Lock object for every field that both senses/actions and the listener callbacks touch.
     */
    Object mutex = new Object();

    /**
     * Only shuffleList uses this, to pick which element to swap to the front.
     */
    Random random = new Random();

    /**
     * Stays null until initializeMap runs, and every path and reachability helper dereferences it,
     * so initializeMap must be called first.
     */
    WarshallMap map = null;


    public MyBehaviour(String _name, Logger _log, SPoshBot _bot) {
        super(_name, _log, _bot);
    }

    public void initializeMap() {
        if (map == null) {
            // The map is computed once from the nav points known at that moment; later calls keep
            // it even if the known set changes.
            map = new WarshallMap(log, bot, bot.getMemory().getKnownNavPoints());
        }
    }

    /**
     * Resets logic, needed after bot death.
     */
    public void resetLogic() {
        synchronized (mutex) {
            log.fine("Reset logic.");
            // Clearing running makes the next path action replan from the respawn location. A
            // refresh counter of 0 makes the next nextWonderAroundItem rebuild the priority list.
            // runAroundItems is kept across deaths.
            running = false;
            betterWeapon = null;
            lastEnemyLocation = null;
            lastSeenEnemy = null;
            fleeNavPoint = null;
            stuckCounter = 0;
            runToMedKits.clear();
            priorityListRefreshCounter = 0;
            priorityList.clear();
        }
    }

    /** Reset after bot killed enemy. */
    public void playerKilled() {
        synchronized (mutex) {
            // Only the enemy-tracking state is dropped; any path being followed and the medkit
            // list stay as they are.
            lastEnemyLocation = null;
            lastSeenEnemy = null;
            fleeNavPoint = null;
        }
    }

    //--- COMMON ---//
    /** sleep for a while */
    public boolean action_doNothing() {
        try {
			// Blocks the calling thread for 250 ms; an interrupt only shortens the pause.
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
        return true;
    }

    /** Always fails. */
    public boolean sense_fail() {
        return false;
    }

    /** Always succeeds. */
    public boolean sense_succeed() {
        return true;
    }

    //--- RUNNING COMMON  ---//
    protected boolean running = false;

    /** Prepares path to given nav point. */
    protected boolean preparePathTo(NavPoint navPoint) {
        if (navPoint == null) {
            return false;
        }
        // The start is the reachable seen nav point with the smallest precomputed route length to
        // the target, not the one closest to the bot. For example, seen A at route length 300 and
        // seen B at 500 give A.
        NavPoint from = null;
        float minDist = Float.POSITIVE_INFINITY;
        for (NavPoint np : bot.getMemory().seeAllNavPoints()) {
            if (!map.isReachable(np)) {
                continue;
            }
            float dist = map.getDistance(np, navPoint);
            if (dist < minDist) {
                from = np;
                minDist = dist;
            }
        }
        if (from == null) {
            // If no seen nav point is reachable, the map's nearest nav point to the bot is used
            // instead.
            from = bot.getMap().nearestNavPoint(bot.getMemory().getAgentLocation());
        }
        ArrayList<NavPoint> path = new ArrayList<NavPoint>();
        if (!map.getPath(from, navPoint, path)) {
            return false;
        }
        // The starting point is dropped when the second point is itself reachable, so the bot does
        // not walk back first. For example, [from, n1, target] with n1 reachable becomes [n1,
        // target].
        if (path.size() > 1) {
            if (map.isReachable(path.get(1))) {
                path.remove(0);
            }
        }
        // A successful getPath always contains at least the start, so this guards only against
        // removals above.
        if (!path.isEmpty()) {
            bot.getBody().turnToLocation(path.get(0).location);
        }
        bot.getMap().initializeRunAlongPath(path);
        return true;
    }

    /** Returns nearest reachable seen (or known) navpoint */
    protected NavPoint getNearestNavPoint() {
        // Falls back to all known nav points when none is in sight; unlike preparePathTo, this
        // ranks by straight-line distance from the bot.
        ArrayList<NavPoint> navPoints = bot.getMemory().seeAllNavPoints();
        if (navPoints == null || navPoints.isEmpty()) {
            navPoints = bot.getMemory().getKnownNavPoints();
        }
        Triple location = bot.getMemory().getAgentLocation();
        NavPoint res = null;
        double minDist = Double.POSITIVE_INFINITY;
        for (NavPoint np : navPoints) {
            if (!map.isReachable(np)) {
                continue;
            }
            double dist = Triple.distanceInSpace(location, np.location);
            if (dist < minDist) {
                res = np;
                minDist = dist;
            }
        }
        if (res == null) {
            res = bot.getMap().nearestNavPoint(bot.getMemory().getAgentLocation());
        }
        return res;
    }


    //--- ATTACKING ---//
    Triple lastEnemyLocation = null;
    Player lastSeenEnemy = null;

    /** Returns true if bot sees enemy. */
    public boolean sense_seeEnemy() {
        synchronized (mutex) {
            // The enemy already being tracked is looked up again by ID, so the bot keeps the same
            // target. Only when it is no longer seen does any visible enemy take over.
            if (lastSeenEnemy != null) {
                lastSeenEnemy = bot.getMemory().getSeePlayer(lastSeenEnemy.getID());
            }
            if (lastSeenEnemy == null) {
                lastSeenEnemy = bot.getMemory().getSeeEnemy();
            }
            return lastSeenEnemy != null;
        }
    }

    /**
     * Set by sense_hasBetterWeapon and read by action_rearm, so the two must run in that order.
     */
    protected AddWeapon betterWeapon = null;
    
    /** Checks if better weapon was found. */
    public boolean sense_hasBetterWeapon() {
        synchronized (mutex) {
            if (lastSeenEnemy == null || lastSeenEnemy.location == null) {
                return false;
            }
            Triple loc = bot.getMemory().getAgentLocation();
            // Also records where the enemy is, which is what sense_knowLastEnemyPosition later
            // reports.
            lastEnemyLocation = lastSeenEnemy.location;
            betterWeapon = bot.getMemory().getBetterWeapon(loc, lastEnemyLocation);
            return betterWeapon != null;
        }
    }

    /** Changes weapon to better weapon. */
    public boolean action_rearm() {
        synchronized (mutex) {
            if (betterWeapon != null) {
                log.fine("Changing weapon to: ");
                bot.getBody().changeWeapon(betterWeapon);
            }
        }
        return true;
    }

    /** Checks if bot is in shape for fighting. */
    public boolean sense_inShapeForCombat() {
        // Both health strictly above 70 and some loaded weapon are needed; at exactly 70 health
        // this is false.
        return bot.getMemory().getAgentHealth() > 70 && bot.getMemory().hasAnyLoadedWeapon();
    }

    /**
     * Current flee target; kept across calls until reached, so flight does not change direction
     * every tick.
     */
    protected NavPoint fleeNavPoint = null;

    /** Attacks enemy (enemy must be seen). */
    public boolean action_attack() {
        synchronized (mutex) {
            if (lastSeenEnemy != null) {
                lastSeenEnemy = bot.getMemory().getSeePlayer(lastSeenEnemy.ID);
            }
            // Returns false when the tracked enemy is lost or has no location, so the plan can
            // fall back to another branch.
            if (lastSeenEnemy == null || lastSeenEnemy.location == null) {
                return false;
            }
            log.fine("The bot is attacking enemy.");
            lastEnemyLocation = lastSeenEnemy.location;
            bot.getBody().shoot(lastSeenEnemy);
            // Shooting and an optional runToLocation replace any path being followed, so the next
            // path action must plan again.
            running = false;
            // Beyond 1000 units the bot also runs straight at the enemy; closer in, it shoots from
            // where it is.
            if (Triple.distanceInSpace(bot.getMemory().getAgentLocation(), lastEnemyLocation) > 1000.0) {
                // close in on a distant enemy
                bot.getBody().runToLocation(lastEnemyLocation);
            }
            // Forgetting the flee target makes a later flee choose a fresh point relative to the
            // enemy's new position.
            fleeNavPoint = null;
            return true;
        }
    }

    /** Tries to run fast away from enemy. */
    public boolean action_flee() {
        synchronized (mutex) {
            if (lastSeenEnemy != null) {
                lastSeenEnemy = bot.getMemory().getSeePlayer(lastSeenEnemy.ID);
            }
            if (lastSeenEnemy == null || lastSeenEnemy.location == null) {
                return false;
            }
            log.fine("The bot flees.");
            lastEnemyLocation = lastSeenEnemy.location;
            if (fleeNavPoint != null) {
                // Within 50 units the flee target counts as reached, and a new one is chosen
                // below.
                if (Triple.distanceInSpace(bot.getMemory().getAgentLocation(), fleeNavPoint.location) < 50.0) {
                    fleeNavPoint = null;
                }
            }
            if (fleeNavPoint == null) {
                ArrayList<NavPoint> navPoints = bot.getMemory().seeAllNavPoints();
                // Picks the reachable seen nav point farthest from the enemy in a straight line.
                // For example, points 400 and 900 units away give the 900 one.
                double maxDist = Double.NEGATIVE_INFINITY;
                for (NavPoint np : navPoints) {
                    if (!map.isReachable(np)) {
                        continue;
                    }
                    double dist = Triple.distanceInSpace(lastEnemyLocation, np.location);
                    if (dist > maxDist) {
                        fleeNavPoint = np;
                        maxDist = dist;
                    }
                }
            }
            if (fleeNavPoint == null) {
                // If no seen nav point is reachable, any seen nav point from memory is used.
                fleeNavPoint = bot.getMemory().getSeeNavPoint();
            }
            if (fleeNavPoint != null) {
                bot.getBody().shoot(lastSeenEnemy);
                // Keeps shooting while strafing to the flee point, with the enemy's location as
                // the second argument.
                bot.getBody().strafeToLocation(fleeNavPoint.location, lastEnemyLocation);
                return true;
            } else {
                return false;
            }
        }
    }

    /** Do we know where we last saw an enemy. */
    public boolean sense_knowLastEnemyPosition() {
        synchronized (mutex) {
            return lastEnemyLocation != null;
        }
    }

    /** Tries to run to last enemy position. */
    public boolean action_pursue() {
        synchronized (mutex) {
            // A path to the nav point nearest the last enemy location is planned once, then
            // followed each call. When planning fails or the path ends, the location is forgotten,
            // so sense_knowLastEnemyPosition turns false and pursuit stops.
            if (lastEnemyLocation != null) {
                if (!running) {
                    log.fine("Preparing pursue path.");
                    running = preparePathTo(bot.getMap().nearestNavPoint(lastEnemyLocation));
                }
                if (running) {
                    log.fine("The bot is on pursue.");
                }
                if (running) {
                    if (!bot.getMap().runAlongPath()) {
                        log.fine("The pursue is over.");
                        running = false;
                    }
                }
                if (!running) {
                    lastEnemyLocation = null;
                }
            }
            // Always reports success, even when there was nothing to pursue.
            return true;
        }
    }


    //--- RUNNING HEALTHS ---//
    protected ArrayList<Health> runToMedKits = new ArrayList<Health>();

    
    /** Are we badly wounded? */
    public boolean sense_badlyWounded() {
        synchronized (mutex) {
            // Above 80 health the medkit list is emptied, so the next run for medkits rebuilds it
            // from current sightings.
            if (bot.getMemory().getAgentHealth() > 80) {
                runToMedKits.clear();
                return false;
            }
            log.fine("The bot is badly wounded.");
            return true;
        }
    }

    /**
     * Brings nearest medkit as first in the list.
     */
    protected void bringNearestMedKitAsFirst() {
        // Only the nearest medkit is swapped to the front; the rest keep their order. Distances
        // are route lengths from the bot's nearest nav point. For example, [A 500, B 200, C 300]
        // becomes [B, A, C].
        if (runToMedKits.isEmpty()) {
            return;
        }
        NavPoint nearest = getNearestNavPoint();
        int idx = 0;
        float minDist = map.getDistance(nearest, runToMedKits.get(0).navPoint);
        for (int i = 1; i < runToMedKits.size(); ++i) {
            float dist = map.getDistance(nearest, runToMedKits.get(i).navPoint);
            if (dist < minDist) {
                minDist = dist;
                idx = i;
            }
        }
        if (idx > 0) {
            Health tmp = runToMedKits.get(0);
            runToMedKits.set(0,  runToMedKits.get(idx));
            runToMedKits.set(idx, tmp);
        }
    }

    /**
     * Making plan for nearest medkit, running along plan, if medkit is taken go to next medkit etc.
     */
    public boolean action_runForMedkit() {
        synchronized (mutex) {
            // The list is refilled only when empty, preferring medkits in sight and otherwise all
            // known ones. running is cleared so a path to the new first medkit is planned.
            if (runToMedKits.isEmpty()) {
                runToMedKits.addAll(bot.getMemory().getSeeHealths());
                if (runToMedKits.isEmpty()) {
                    runToMedKits.addAll(bot.getMemory().getKnownHealths());
                }
                bringNearestMedKitAsFirst();
                running = false;
            }
            if (runToMedKits.isEmpty()) {
                log.info("Three are no med kits!");
                return false;
            }
            if (!running && !runToMedKits.isEmpty()) {
                running = preparePathTo(runToMedKits.get(0).navPoint);
            }
            if (running) {
                log.fine("The bot is running for a medkit.");
            }
            if (running) {
                // runAlongPath returning false, at the end of the path or on failure, ends this
                // run.
                running = bot.getMap().runAlongPath();
                if (!running) {
                    log.finer("Runing for medkit terminated.");
                }
            }
            // Also reached when preparePathTo failed, so an unplannable medkit is dropped and the
            // next nearest becomes the target on the following call.
            if (!running) {
                runToMedKits.remove(0);
                bringNearestMedKitAsFirst();
            }
            return true;
        }
    }

    //--- RUNNING ITEMS ---//
    protected Item seenItem = null;

    /**
     * Finds closest reachable item in the list.
     */
    protected Item getNearestReachableItem(List<? extends Item> items) {
        Item res = null;
        double minDist = Double.POSITIVE_INFINITY;
        for (Item item : items) {
            // Ranks by straight-line distance from the bot, skipping items whose own isReachable
            // is false; returns null for an empty list.
            double dist = Triple.distanceInSpace(bot.getMemory().getAgentLocation(), item.location);
            if (item.isReachable() && dist < minDist) {
                minDist = dist;
                res = item;
            }
        }
        return res;
    }

    /**
     * Finds some seen useful item and sets seenItem, returns true if such item was found.
     */
    public boolean sense_seeUsefulItem() {
        synchronized (mutex) {
            List<Health> seenHealths;
            // At 100 health or more, only boostable, reachable healths are worth taking; below
            // that, every seen health counts.
            if (bot.getMemory().getAgentHealth() >= 100) {
                seenHealths = new ArrayList<Health>();
                for (Health h : bot.getMemory().getSeeHealths()) {
                    if (h.boostable && h.reachable) {
                        seenHealths.add(h);
                    }
                }
            } else {
                seenHealths = bot.getMemory().getSeeHealths();
            }
            // Categories are tried in fixed priority: health, then weapons of a type not yet
            // owned, then ammo, then armor. The first category with a reachable item wins, even if
            // an item of a later category is closer.
            seenItem = getNearestReachableItem(seenHealths);
            if (seenItem != null) {
                return true;
            }
            List<Weapon> seenWeapons = new ArrayList<Weapon>();
            for (Weapon w : bot.getMemory().getSeeReachableWeapons()) {
                if (!bot.getMemory().hasWeaponOfType(w.weaponType)) {
                    seenWeapons.add(w);
                }
            }
            seenItem = getNearestReachableItem(seenWeapons);
            if (seenItem != null) {
                return true;
            }
            List<Ammo> seenAmmos = new ArrayList<Ammo>();
            for (Ammo a : bot.getMemory().getSeeReachableAmmos()) {
                if (bot.getMemory().hasWeaponOfType(a.typeOfWeapon)) {
                    AddWeapon w = bot.getMemory().getWeapon(a.typeOfWeapon);
                    // Ammo counts only for an owned weapon that is below its maximum ammo.
                    if (w.currentAmmo < w.maxAmmo) {
                        seenAmmos.add(a);
                    }
                }
            }
            seenItem = getNearestReachableItem(seenAmmos);
            if (seenItem != null) {
                return true;
            }
            List<Item> seenItems = new ArrayList<Item>();
            seenItems.addAll(bot.getMemory().getSeeArmors());
            seenItem = getNearestReachableItem(seenItems);
            return seenItem != null;
        }
    }

    /** Tries to go to item, which we have seen. */
    public boolean action_pickItemInSight() {
        synchronized (mutex) {
            if (seenItem != null) {
                log.fine("Bot tries to pick an item in his sight.");
                // Runs straight to the item rather than along a planned path, so running is
                // cleared for the path actions to replan later.
                bot.getBody().runToLocation(seenItem.location);
                running = false;
            }
        }
        return true;
    }

    //--- DODGING ---//
    /** Is the bot shooting? */
    public boolean sense_isShooting() {
        return bot.getMemory().isShooting();
    }

    /** Tells bot to stop shooting. */
    public boolean action_stopShooting() {
        bot.getBody().stopShoot();
        return true;
    }

    /** Is bot being damaged? */
    public boolean sense_isBeingDamaged() {
        return bot.getMemory().isBeingDamaged();
    }

    /** Tries to turn around. */
    public boolean action_turnAround() {
        // Turns 180 units horizontally, in whatever unit turnHorizontal uses.
        bot.getBody().turnHorizontal(180);
        return true;
    }


    //--- UNSTUCKING ---//
    protected int stuckCounter = 0;

    /** Is bot colliding to anything? */
    public boolean sense_isStuck() {
        synchronized (mutex) {
            // Collisions count only while running. Any check without one resets a positive count
            // to 0, but leaves a negative count unchanged. After being set to -10, eleven
            // colliding checks are needed before this reports stuck again.
            if (running) {
                if (bot.getMemory().isColliding()) {
                    log.fine("Bot is coliding (stuck counter " + stuckCounter + ").");
                    ++stuckCounter;
                    return stuckCounter > 0;
                }
            }
            if (stuckCounter > 0) {
                stuckCounter = 0;
            }
        }
        return false;
    }

    /** Tries to set him free. */
    public boolean action_setBotFree() {
        synchronized (mutex) {
            log.fine("Bot is trying to set him free (stuck counter " + stuckCounter + ").");
            // Above 5 the bot stops, drops its path and the current medkit target, and starts the
            // -10 grace period. The jump below is then skipped, because the counter is already
            // negative. At exactly 5 only the double jump happens.
            if (stuckCounter > 5) {
                bot.getBody().stop();
                running = false;
                stuckCounter = -10;
                if (!runToMedKits.isEmpty()) {
                    runToMedKits.remove(0);
                }
            }
            if (stuckCounter > 4) {
                bot.getBody().doubleJump();
            }
        }
        return true;
    }

    //--- RANDOM RUNING ---//
    protected ArrayList<Item> runAroundItems = null;
    /**
     * Known weapons of types not yet owned; when not empty, these are visited before any
     * runAroundItems.
     */
    protected ArrayList<Item> priorityList = new ArrayList<Item>();


    /** Swaps the first item with a random other one. */
    protected void shuffleList(ArrayList<Item> list) {
        if (list.size() < 2) {
            return;
        }
        // The index is drawn from 1 to size-1, so the first element always changes. For example,
        // size 4 gives nextInt(3)+1 in 1..3. The other positions keep their order.
        int i = random.nextInt(list.size() - 1) + 1;
        Item tmp = list.get(i);
        list.set(i, list.get(0));
        list.set(0, tmp);
    }
    protected void prepareRunAroundItems () {
        if (runAroundItems != null && !runAroundItems.isEmpty()) {
            return;
        }
        runAroundItems = new ArrayList<Item>();
        // Every known weapon, ammo, armor and special item is included, but among healths only
        // boostable ones.
        runAroundItems.addAll(bot.getMemory().getKnownWeapons());
        runAroundItems.addAll(bot.getMemory().getKnownAmmos());
        runAroundItems.addAll(bot.getMemory().getKnownArmors());
        runAroundItems.addAll(bot.getMemory().getKnownSpecials());
        for (Health h : bot.getMemory().getKnownHealths()) {
            if (h.boostable) {
                runAroundItems.add(h);
            }
        }
        shuffleList(runAroundItems);
    }

    protected int priorityListRefreshCounter = 0;
    protected void preparePriorityList() {
        priorityList.clear();
        for (Weapon w : bot.getMemory().getKnownWeapons()) {
            if (!bot.getMemory().hasWeaponOfType(w.weaponType)) {
                priorityList.add(w);
            }
        }
        shuffleList(priorityList);
        // With the counter at 5, the next five calls to nextWonderAroundItem with an empty
        // priority list skip rebuilding it; the sixth call rebuilds.
        priorityListRefreshCounter = 5;
    }

    protected Item getActualWonderAroundItem() {
        // Priority weapons take precedence; otherwise the current front of runAroundItems is the
        // target.
        if (!priorityList.isEmpty()) {
            log.fine("Wondering for priority item" + priorityList.get(0).UnrealID);
            return priorityList.get(0);
        }
        log.fine("Wondering for item" + runAroundItems.get(0).UnrealID);
        return runAroundItems.get(0);
    }
    protected void nextWonderAroundItem() {
        // With no priority items, the list is periodically rebuilt; if it stays empty, a new
        // random item is moved to the front. Otherwise the reached priority weapon is removed and
        // another one is brought forward.
        if (priorityList.isEmpty()) {
            if (priorityListRefreshCounter <= 0) {
                preparePriorityList();
            } else {
                --priorityListRefreshCounter;
            }
            if (priorityList.isEmpty()) {
                shuffleList(runAroundItems);
            }
        } else {
            priorityList.remove(0);
            shuffleList(priorityList);
        }
    }

    /** Bot wonders around the map and collects some items on his way. */
    public boolean action_wonderAround() {
        synchronized (mutex) {
            prepareRunAroundItems();
            if (!running) {
                // A target that cannot be planned is skipped at once, and a new one is tried on
                // the next call.
                if (!preparePathTo(getActualWonderAroundItem().navPoint)) {
                    log.finer("The path initialization fails!");
                    nextWonderAroundItem();
                } else {
                    running = true;
                }
            }
            if (running) {
                // When the path ends or fails, the next target is selected and running is cleared,
                // so the following call plans a new path.
                if (!bot.getMap().runAlongPath()) {
                    log.finer("Running along the path terminated.");
                    nextWonderAroundItem();
                    running = false;
                }
            }
            return true;
        }
    }

}
