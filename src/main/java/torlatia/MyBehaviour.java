/*
 * Drives a Pogamut bot through an SPOSH plan: the plan engine calls the sense_ methods as
 * conditions and the action_ methods as steps, and each call reads and updates the fields declared
 * further down. Item collection keeps three targets. The near target follows an A* path to a seen
 * item, the far target is a direct run to a known item, and curRunToObject is whichever one
 * sense_at_location is moving toward; ResetRunTo falls back from near to far. Typed message
 * listeners run outside the plan calls. They record picked-up items in lastVisitedItems under
 * msgMutex2, and on death they clear isBotInitialized under msgMutex so the plan re-runs
 * BotReInit. Combat state (curEnemy, its last location and a miss counter) is set by
 * sense_see_enemy and read by the shooting and evasion actions.
 */
package torlatia;

import cz.cuni.astar.AStar;
import cz.cuni.astar.AStarResult;
import cz.cuni.pogamut.Client.AgentMemory;
import cz.cuni.pogamut.Client.GameMapAStarGoal;
import cz.cuni.pogamut.Client.GameMapAStarMap;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AddAmmo;
import cz.cuni.pogamut.MessageObjects.AddHealth;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MyBehaviour extends JavaBehaviour {

    /**
     * msgMutex guards isBotInitialized and the enemy-sighting counter, which are shared with
     * KillListener and PlayerDiedListener; msgMutex2 guards lastVisitedItems and the run-to
     * targets, which are shared with the pickup listeners.
     */
    Object msgMutex;
    Object msgMutex2;
    /**
     * False means the bot must be re-initialised: sense_is_initialized returns its negation, and
     * only BotReInit sets it back to true.
     */
    boolean isBotInitialized = false;

    /**
     * Registers itself for BOT_KILLED in its constructor; each death clears isBotInitialized, so
     * the next plan cycle re-runs BotReInit.
     */
    private class KillListener implements RcvMsgListener {

        public KillListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.BOT_KILLED);
        }

        @Override
        public void receiveMessage(RcvMsgEvent e) {
            synchronized (msgMutex) {
                isBotInitialized = false;
            }
        }
    }

    private class PlayerDiedListener implements RcvMsgListener {

        public PlayerDiedListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.PLAYER_KILLED);
        }

        @Override
        public void receiveMessage(RcvMsgEvent e) {
            synchronized (msgMutex) {
                PlayerKilled kill = e.getMessage();


                // Setting the counter to 1000 puts it past the 50-miss threshold in
                // sense_enemy_lost, so the killed player is dropped on the next check.
                if (curEnemy.UnrealID.equals(kill.UnrealID)) {
                    timeFromLastCurEnemySee = 1000;
                }
            }
        }
    }

    /**
     * Handles ADD_WEAPON messages with ID 0: if the weapon is the current run target, the run is
     * reset; the item ID is then appended to lastVisitedItems with no duplicate check and no size
     * cap, so the selection senses skip it.
     */
    private class WeaponListener implements RcvMsgListener {

        public WeaponListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.ADD_WEAPON);
        }

        @Override
        public void receiveMessage(RcvMsgEvent e) {

            AddWeapon weapon = e.getMessage();
            synchronized (msgMutex2) {
                if (weapon.ID == 0) {

                    // Reset before recording, because ResetRunTo itself adds curRunToObject's ID
                    // and then may move the far target into curRunToObject.
                    if (curRunToObject.UnrealID.compareTo(weapon.UnrealID) == 0) {
                        ResetRunTo();
                    }
                    lastVisitedItems.add(weapon.UnrealID);
                }
            }
        }
    }

    /**
     * Same handling as WeaponListener, for ADD_HEALTH messages.
     */
    private class HealthListener implements RcvMsgListener {

        public HealthListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.ADD_HEALTH);
        }

        @Override
        public void receiveMessage(RcvMsgEvent e) {

            AddHealth health = e.getMessage();
            synchronized (msgMutex2) {
                if (health.ID == 0) {

                    if (curRunToObject.UnrealID.compareTo(health.UnrealID) == 0) {
                        ResetRunTo();
                    }
                    lastVisitedItems.add(health.UnrealID);
                }
            }
        }
    }

    /**
     * Same handling as WeaponListener, for ADD_AMMO messages.
     */
    private class AmmoListener implements RcvMsgListener {

        public AmmoListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.ADD_AMMO);
        }

        @Override
        public void receiveMessage(RcvMsgEvent e) {

            AddAmmo ammo = e.getMessage();
            synchronized (msgMutex2) {
                if (ammo.ID == 0) {
                    if (curRunToObject.UnrealID.compareTo(ammo.UnrealID) == 0) {
                        ResetRunTo();
                    }
                    lastVisitedItems.add(ammo.UnrealID);
                }
            }
        }
    }

    /**
     * Each listener subscribes in its own constructor, so creating these fields is what registers
     * them; field initialisers run after super(...) returns and before the constructor body.
     */
    KillListener killListener = new KillListener();
    PlayerDiedListener playerDiedListener = new PlayerDiedListener();
    WeaponListener weaponListener = new WeaponListener();
    HealthListener healthListener = new HealthListener();
    AmmoListener ammoListener = new AmmoListener();

    AgentMemory memory = null;

    /**
     * Creates the collections that BotReInit and the listeners later clear or fill; knownHealths
     * stays null until BotReInit runs.
     */
    public MyBehaviour(String name, Logger log, SPoshBot bot) {
        super(name, log, bot);
        memory = bot.getMemory();
        previousLocations = new LinkedList<NavPoint>();
        lastVisitedItems = new LinkedList<String>();
        knownWeapons = new LinkedList<Weapon>();

        msgMutex = new Object();
        msgMutex2 = new Object();

        isBotInitialized = false;
    }

    /**
     * Chosen by the plan when sense_is_initialized reports true; BotReInit sets isBotInitialized,
     * so this runs once per spawn.
     */
    public boolean action_initialzie() {
        BotReInit();
        return true;
    }

    /**
     * Drops the current target through ResetRunTo, which marks it visited and may switch to the
     * far target.
     */
    public boolean action_cancel_collect() {
        log.log(Level.FINER, "action: canceling collect!!!");

        ResetRunTo();

        return true;
    }

    /**
     * Runs a jump sequence gated by counters that sense_is_stuck advances once per call. Example
     * after BotReInit (timeFromLastJump 1000): the first jump fires, numOfJumps becomes 1 and the
     * counter resets to 0. After more than 6 further ticks a second jump fires, and one tick after
     * that a third, which makes sense_cant_unstuck true.
     */
    public boolean action_unstuck() {
    	log.log(Level.FINER,"action: unstuck");
        if ((numOfJumps < 2) && (timeFromLastJump > 6)) {
            // Waits on the first jump while a collision is recent (under 2 ticks) and fewer than
            // 18 ticks have passed since the last jump.
            if ((timeFromLastCollision < 2) &&
                    (timeFromLastJump < 18) && (numOfJumps == 0)) {
                return true;
            }

            timeFromLastJump = 0;
            bot.getBody().jump();
            ++numOfJumps;
            bot.getBody().stop();
        }

        // Cannot fire in the same call as the block above, because that block resets
        // timeFromLastJump to 0 and this one needs at least 1.
        if ((numOfJumps == 2) && (timeFromLastJump >= 1)) {
            timeFromLastJump = 0;
            bot.getBody().jump();
            ++numOfJumps;
        }

        return true;
    }

    public boolean action_TurnAround() {
    	log.log(Level.FINER,"action: turn around");
        bot.getBody().turnHorizontal(45);
        return true;
    }

    /**
     * Walks the known navpoints in the order memory returns them. The first one that carries an
     * item and is not in lastVisitedItems becomes both the far and the current target with a
     * 1000-tick timeout, run directly rather than by path.
     */
    public boolean action_pick_random_item() {
    	log.log(Level.FINER,"action: random run");
        // A far target already exists, so it is kept and the sense reports success.
        if (farRunToObject != null) {
            return true;
        }

        List<NavPoint> navPoints = memory.getKnownNavPoints();

        for (NavPoint n : navPoints) {
            synchronized (msgMutex2) {
                if (n.item == null) {
                    continue;
                }
            }

            synchronized (msgMutex2) {
                if (lastVisitedItems.contains(n.UnrealID)) {
                    continue;
                }
            }
            log.warning("adding: " + n.UnrealID);
            farRunToObject = n;
            farRunToObjectTimeout = 1000;

            curRunToObject = n;
            curRunToObjectTimeout = 1000;

            nearRunToActive = false;

            return true;
        }
        return false;
    }

    /**
     * Selects memory's better weapon for the enemy's distance. Then, if memory reports the current
     * weapon as non-melee and a melee weapon exists, it switches to that melee weapon before
     * firing at curEnemy.
     */
    public boolean action_shoot() {
        log.log(Level.FINER,"action: shoot");
        bot.getBody().changeWeapon(memory.getBetterWeapon(curEnemyLocation, memory.getAgentLocation()));
        if (!memory.getCurrentWeapon().melee) {
            AddWeapon w = memory.getMeleeWeapon();
            if (w != null) {
                 bot.getBody().changeWeapon(w);
            }
        }
        bot.getBody().shoot(curEnemy);
        return true;
    }

    public boolean action_stop_shoot() {
    	log.log(Level.FINER,"action: stop shoot");
        bot.getBody().stopShoot();
        return true;
    }

    public boolean action_run_to_enemy() {
    	log.log(Level.FINER,"action: run to enemy");
        // With no recorded sighting there is nowhere to run, so the plan sees failure.
        if (curEnemyLocation == null) {
            return false;
        }

        bot.getMap().safeRunToLocation(curEnemyLocation);
        return true;
    }

    /**
     * Picks a strafing waypoint among the neighbours of the nearest navpoint whose distance to the
     * enemy lies strictly inside the band of owned weapons' effective distances. Example: owned
     * weapons with effective distances 200 and 1500 accept a neighbour 900 away. With no weapons
     * the band is (10000, 0), nothing qualifies, the bot turns toward the enemy and the method
     * returns false.
     */
    public boolean action_pick_evasive_run_to_wp() {

    	log.log(Level.FINER,"action: pick evasive run wp");
        if (evasiveRunToWp != null) {
            return true;
        }
        List<AddWeapon> weapons = memory.getCopyOfAllWeapons();

        minEffDist = 10000;
        maxEffDist = 0;
        for (AddWeapon w : weapons) {
            if (w.effectiveDist > maxEffDist) {
                maxEffDist = w.effectiveDist;
            }

            if (w.effectiveDist < minEffDist) {
                minEffDist = w.effectiveDist;
            }
        }


        NavPoint nearestNP = bot.getMap().nearestNavPoint(memory.getAgentLocation());
        List<NeighNav> neighbours = nearestNP.neighbours;
        // Collections.shuffle reorders the navpoint's own neighbour list in place, so the pick
        // varies between calls.
        Collections.shuffle(neighbours);

        for (NeighNav nn : neighbours) {
            // Bails out before turning because there is no enemy location to measure against.
            if (curEnemyLocation == null) {
                return false;
            }

            double nnDist = Triple.distanceInSpace(curEnemyLocation, nn.neighbour.location);
            if (nnDist < maxEffDist && nnDist > minEffDist) {
                evasiveRunToWp = nn.neighbour;
                return true;
            }
        }
        
        bot.getBody().turnToLocation(curEnemyLocation);

        return false;
    }

    /**
     * Strafes toward the evasive waypoint while facing the enemy, and clears the waypoint within
     * 50 units so the pick step chooses a new one. It returns true either way and expects
     * evasiveRunToWp to be set.
     */
    public boolean action_evasive_run_to() {
    	log.log(Level.FINER,"action: eveasive run to");
        log.log(Level.WARNING, "evasion: " + evasiveRunToWp.UnrealID);


        bot.getBody().strafeToLocation(evasiveRunToWp.location, curEnemyLocation);

        if (Triple.distanceInSpace(evasiveRunToWp.location, memory.getAgentLocation()) < 50) {
            evasiveRunToWp = null;
            log.log(Level.WARNING, "evasion: At location");
            return true;
        }

        return true;
    }

    public boolean sense_is_engaging_enemy() {
    	log.log(Level.FINER,"sense: is engaging enemy");
        return curEnemy != null;
    }

    public boolean sense_is_shooting() {
    	log.log(Level.FINER,"sense: is shoothing");
        return memory.isShooting();
    }

    /**
     * Adopts a seen enemy only when none is tracked; after that any seen enemy only refreshes
     * curEnemyLocation and zeroes the miss counter. The location is copied into a new Triple, so
     * the stored value does not follow the Player object.
     */
    public boolean sense_see_enemy() {
    	log.log(Level.FINER,"sense: see_enemy");
        synchronized (msgMutex) {
            Player tmpEnemy = memory.getSeeEnemy();

            if (curEnemy == null) {
                curEnemy = tmpEnemy;
                bot.getBody().turnToTarget(curEnemy);
            }

            if (tmpEnemy == null) {
                // Each call without a sighting counts one miss and abandons evasion, which is only
                // meaningful while the enemy is visible.
                ++timeFromLastCurEnemySee;
                evasiveRunToWp = null;
            } else {
                curEnemyLocation = new Triple(tmpEnemy.location.x, tmpEnemy.location.y, tmpEnemy.location.z);

                timeFromLastCurEnemySee = 0;
            }

            return tmpEnemy != null;
        }
    }

    public boolean sense_enemy_lost() {
    	log.log(Level.FINER,"sense: enemy lost");
        // Counts misses rather than time: the enemy is dropped after 51 consecutive
        // sense_see_enemy calls without a sighting, unless sense_is_attacked resets the counter to
        // 0 in between.
        if (timeFromLastCurEnemySee > 50) {
            curEnemy = null;
            evasiveRunToWp = null;
            return true;
        }

        return false;
    }

    public boolean sense_is_attacked() {
    	log.log(Level.FINER,"sense: sense is attacked");
        if (memory.isBeingDamaged() || memory.isProjectileComming()) {
            isAttacked = true;
            timeFromLastCurEnemySee = 0;
            return true;
        }
        return false;
    }

    /**
     * Returns true when re-initialisation is needed; it also logs the end-of-iteration marker.
     */
    public boolean sense_is_initialized() {
        log.log(Level.WARNING, "--------end of iteration--------");

        return !isBotInitialized;
    }

    /**
     * If a near run is already active it reports true. Otherwise it shuffles the healths seen
     * within 3000 units and skips unwanted or recently visited ones. The first one that A* can
     * reach within 3 iterations becomes the near and current target with a 40-tick timeout, and
     * its path is loaded for runAlongPath. The far target is left untouched so ResetRunTo can fall
     * back to it.
     */
    public boolean sense_near_wanted_health() {

    	log.log(Level.FINER,"sense: near wanted health");

        // A near target cleared elsewhere, such as by ResetRunTo, must not leave the bot in
        // path-following mode.
        if (nearRunToObject == null) {
            nearRunToActive = false;
        }

        if (nearRunToActive) {
            log.info("near_wanted_health sense - false");
            return true;
        }


        List<Health> healths = memory.seenHealths(3000);
        Collections.shuffle(healths);
        for (Health health : healths) {
            synchronized (msgMutex2) {
                if (WantThisHealth(health) == 0) {
                    continue;
                }

                if (lastVisitedItems.contains(health.navPoint.UnrealID)) {
                    continue;
                }
            }

            curRunToPath = getPathAStar(health.navPoint, 3);
            if (curRunToPath == null) {
                continue;
            }

            nearRunToObject = health.navPoint;
            nearRunToObjectTimeout = 40;

            curRunToObject = health.navPoint;
            curRunToObjectTimeout = 40;

            nearRunToActive = true;
            bot.getMap().initializeRunAlongPath(curRunToPath);

            return true;
        }
        return false;
    }

    /**
     * Works like sense_near_wanted_health, but tries seen weapons first and then seen ammo. A null
     * weapon, a null navpoint or a null visited list aborts the whole search with false.
     */
    public boolean sense_near_wanted_ammo() {
    	log.log(Level.FINER,"sense: near wanted ammo");

        if (nearRunToObject == null) {
            nearRunToActive = false;
        }

        if (nearRunToActive) {
            log.info("near_wanted_ammo sense - false");
            return true;
        }



        {
            List<Weapon> weapons = memory.seenWeapons(3000);
            Collections.shuffle(weapons);
            log.warning(String.format("%d", weapons.size()));
            for (Weapon weapon : weapons) {
                // The weapon loop holds msgMutex2 through the A* search and the target assignment,
                // while the ammo loop below releases it before searching.
                synchronized (msgMutex2) {
                    if (weapon == null || weapon.navPoint == null || lastVisitedItems == null) {
                        log.log(Level.SEVERE, "weapon is null!!!!!");
                        return false;
                    }
                    if (WantThisWeapon(weapon) == 0) {
                        continue;
                    }

                    if (lastVisitedItems.contains(weapon.navPoint.UnrealID)) {
                        continue;
                    }

                    log.warning("considering weapon: " + weapon.weaponType);

                    curRunToPath = getPathAStar(weapon.navPoint, 3);
                    if (curRunToPath == null) {
                        continue;
                    }

                    log.warning("adding weapon: " + weapon.weaponType);
                    nearRunToObject = weapon.navPoint;
                    nearRunToObjectTimeout = 40;

                    curRunToObject = weapon.navPoint;
                    curRunToObjectTimeout = 40;

                    nearRunToActive = true;
                    bot.getMap().initializeRunAlongPath(curRunToPath);

                    return true;
                }
            }
        }

        {
            List<Ammo> ammos = memory.seenAmmos(3000);
            Collections.shuffle(ammos);

            log.warning(String.format("%d", ammos.size()));

            for (Ammo ammo : ammos) {
                synchronized (msgMutex2) {

                    if (WantThisAmmo(ammo) == 0) {
                        continue;
                    }

                    if (lastVisitedItems.contains(ammo.navPoint.UnrealID)) {
                        continue;
                    }
                }

                log.warning("considering ammo: " + ammo.typeOfWeapon + ammo.type);

                curRunToPath = getPathAStar(ammo.navPoint, 3);
                if (curRunToPath == null) {
                    continue;
                }

                log.warning("adding ammo: " + ammo.typeOfWeapon);
                nearRunToObject = ammo.navPoint;
                nearRunToObjectTimeout = 40;

                curRunToObject = ammo.navPoint;
                curRunToObjectTimeout = 40;
                nearRunToActive = true;
                bot.getMap().initializeRunAlongPath(curRunToPath);

                return true;
            }
        }
        return false;
    }

    /**
     * BotReInit sets knownWeaponsInit, and the first call after that refills knownWeapons from
     * memory. It keeps an existing far target. Otherwise the first known weapon that is wanted and
     * not recently visited becomes the far and current target, run directly with a 1000-tick
     * timeout.
     */
    public boolean sense_far_wanted_ammo() {
   	    log.log(Level.FINER,"sense: far wanted ammo");

        if (knownWeaponsInit) {
            knownWeapons.clear();
            for (Weapon weapon : memory.getKnownWeapons()) {
                knownWeapons.add(weapon);
            }

            knownWeaponsInit = false;
        }

        if (farRunToObject != null) {
            return true;
        }

        log.info("far_wanted_ammo sense");


        for (String str : lastVisitedItems) {
            log.warning("last items: " + str);
        }

        log.warning("x total weapons: " + String.format("%d", knownWeapons.size()));

        List<AddWeapon> wps = memory.getCopyOfAllWeapons();

        log.warning("my total weapons: " + String.format("%d", wps.size()));


        for (Weapon w : knownWeapons) {
            synchronized (msgMutex2) {
                if (WantThisWeapon(w) == 0) {
                    continue;
                }

                if (lastVisitedItems.contains(w.navPoint.UnrealID)) {
                    continue;
                }
            }

            log.warning("adding: " + w.weaponType);
            farRunToObject = w.navPoint;
            farRunToObjectTimeout = 1000;

            curRunToObject = w.navPoint;
            curRunToObjectTimeout = 1000;

            nearRunToActive = false;

            return true;
        }

        return false;
    }

    /**
     * Scans knownHealths, which BotReInit ordered with packs of strength above 10 first. The first
     * wanted, unvisited one becomes the far and current target with a 1000-tick timeout. The whole
     * scan holds msgMutex2.
     */
    public boolean sense_far_wanted_health() {
        if (farRunToObject != null) {
            return true;
        }

        log.log(Level.FINER,"sense: near wanted health");
        synchronized (msgMutex2) {
            if (knownHealths == null) {
                log.log(Level.SEVERE, "health null");
            } else {
                log.log(Level.SEVERE, "health ok");
            }
            log.info("size hea.: " + String.format("%d", knownHealths.size()));

            for (Health h : knownHealths) {
                if (WantThisHealth(h) == 0) {
                    continue;
                }

                if (lastVisitedItems.contains(h.navPoint.UnrealID)) {
                    continue;
                }

                log.info("considering hea.: " + h.UnrealID);
                farRunToObject = h.navPoint;
                farRunToObjectTimeout = 1000;

                curRunToObject = h.navPoint;
                curRunToObjectTimeout = 1000;

                nearRunToActive = false;

                return true;
            }

            return false;
        }
    }

    /**
     * Running in a circle or colliding zeroes the collision counter, and any other call increments
     * it. The sense stays true for 2 calls after the last event. Once it turns false the jump
     * count resets, so a new unstuck sequence starts from zero. Every call also advances
     * timeFromLastJump, which paces action_unstuck.
     */
    public boolean sense_is_stuck() {
    	log.log(Level.FINER,"sense: is stuck");
        if (isRunningInCircle()) {
            timeFromLastCollision = 0;
        } else if (memory.isColliding()) {
            timeFromLastCollision = 0;
        } else {
            ++timeFromLastCollision;
        }

        ++timeFromLastJump;

        if (timeFromLastCollision < 2) {
            return true;
        }

        log.info("Reseting jups!!!!!!!!!!!!!");
        numOfJumps = 0;
        return false;
    }

    public boolean sense_cant_unstuck() {
    	log.log(Level.FINER,"sense: cant unstuck");
        // True only after action_unstuck has made its third jump.
        if (numOfJumps > 2) {
            return true;
        }

        return false;
    }

    public int sense_health_level() {
    	log.log(Level.FINER,"sense: health level value");
        return memory.getAgentHealth();
    }

    /**
     * Scores owned weapons holding more than 24% of their maximum ammo: 15 per melee weapon and 8
     * per ranged one. Example: one melee and two ranged weapons above the threshold score 15 + 16
     * = 31.
     */
    public int sense_ammo_level() {
    	log.log(Level.FINER,"sense: ammo level value");
        List<AddWeapon> weapons = memory.getCopyOfAllWeapons();

        int wAll = 0;
        int wRanged = 0;
        int wMelee = 0;

        for (AddWeapon weapon : weapons) {
            if (weapon.currentAmmo > (0.24 * weapon.maxAmmo)) {
                ++wAll;
                if (weapon.melee) {
                    ++wMelee;
                } else {
                    ++wRanged;
                }
            }
        }

        return (15 * wMelee) + (8 * wRanged);
    }

    /**
     * Steps movement once per call, by path for a near target or by direct run otherwise. It
     * reports arrival within 80 units, or a failed run step, as reaching the location, and resets
     * the target in both cases.
     */
    public boolean sense_at_location() {
    	log.log(Level.FINER,"sense: at location");
        if (curRunToObject == null) {
            log.warning("shouldn't be here - at_location - runTo is null");
            return true;
        }

        log.warning("running to: " + curRunToObject.UnrealID);
        boolean runToResult;

        if (!nearRunToActive) {
            runToResult = bot.getMap().safeRunToLocation(curRunToObject.location);
        } else {
            runToResult = bot.getMap().runAlongPath();
        }


        if ((Triple.distanceInSpace(curRunToObject.location, memory.getAgentLocation()) < 80) || (runToResult == false)) {
            ResetRunTo();
            return true;
        }

        return false;
    }

    /**
     * All three timeouts drop together each call, so when a near run ends, the far target resumes
     * with only its remaining ticks; only the current timeout decides the result.
     */
    public boolean sense_run_timeout() {
    	log.log(Level.FINER,"sense: run timeout");
        --curRunToObjectTimeout;
        --nearRunToObjectTimeout;
        --farRunToObjectTimeout;

        if (curRunToObjectTimeout <= 0) {
            return true;
        }

        return false;
    }

    /**
     * The fail and succeed senses only log and return a constant.
     */
    public boolean sense_fail_1() {
        log.info("Sense fail called.");
        return false;
    }

    public boolean sense_fail_2() {
        log.info("Sense fail_2() called.");
        return false;
    }

    public boolean sense_fail_3() {
        log.info("Sense fail_3() called.");
        return false;
    }

    public boolean sense_succeed_1() {
        log.info("Sense succeed_1() called.");
        return true;
    }

    public boolean sense_succeed_2() {
        log.info("Sense succeed_2() called.");
        return true;
    }

    public boolean sense_succeed_3() {
        log.info("Sense succeed_3() called.");
        return true;
    }

    /**
     * Blocks the calling thread for about 100 ms; an interrupt just ends the sleep early.
     */
    public boolean action_doNothing_1() {
        log.info("Action doNothing_1() called.");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        return true;
    }

    public boolean action_doNothing_2() {
        log.info("Action doNothing_2() called.");
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        return true;
    }

    /**
     * Builds a virtual start node at the agent's location linked to every reachable visible
     * navpoint, or to every reachable known navpoint when none is visible. It runs A* toward the
     * target with the given iteration limit and converts the result to navpoints. It returns null
     * for a null target or an unsuccessful search.
     */
    public ArrayList<NavPoint> getPathAStar(NavPoint toWhat, int maxNumOfIterations) {

        if (toWhat == null) {
            return null;
        }
        GameMapAStarGoal goal = new GameMapAStarGoal(toWhat);
        GameMapAStarMap map = new GameMapAStarMap();
        NavPoint start = new NavPoint();


        // virtual start point linked to every reachable navpoint in sight
        start.location = bot.getMemory().getAgentLocation();
        start.neighbours = new ArrayList<NeighNav>();


        ArrayList<NavPoint> nvs = bot.getMemory().seeAllNavPoints();

        if (nvs.size() == 0) {
            nvs = memory.getKnownNavPoints();
        }

        for (NavPoint navPoint : nvs) {
            if (!navPoint.reachable) {
                continue;
            }

            NeighNav nn = new NeighNav();
            nn.neighbour = navPoint;
            start.neighbours.add(nn);
        }

       
        AStarResult result = AStar.aStar(goal, map, start, maxNumOfIterations);
        if (!result.success) {
            return null;
        }

        return bot.getMap().getNavPointsAStar(result);
    }
    /**
     * Counts sense_is_stuck calls since the last collision or detected circling.
     */
    int timeFromLastCollision = 0;
    /**
     * Jumps made in the current unstuck sequence; the sequence resets when sense_is_stuck turns
     * false or in ResetRunTo.
     */
    private int numOfJumps = 0;
    /**
     * Starts at 6, so the first action_unstuck needs at least one sense_is_stuck tick before
     * jumping.
     */
    private int timeFromLastJump = 6;
    /**
     * Unreal IDs of items recently reached or picked up, oldest first; the selection senses skip
     * any listed item.
     */
    private LinkedList<String> lastVisitedItems = null;
    private NavPoint nearRunToObject = null;
    private int nearRunToObjectTimeout = 0;
    private NavPoint curRunToObject = null;
    private int curRunToObjectTimeout = 0;
    private NavPoint farRunToObject = null;
    private int farRunToObjectTimeout = 0;
    /**
     * True when curRunToObject is the near target followed along curRunToPath, false for a direct
     * run.
     */
    private boolean nearRunToActive = false;
    private List<Weapon> knownWeapons = null;
    private List<Health> knownHealths = null;
    /**
     * When true, the next sense_far_wanted_ammo refills knownWeapons from memory.
     */
    boolean knownWeaponsInit = true;
    boolean isAttacked = false;
    NavPoint evasiveRunToWp = null;
    ArrayList<NavPoint> curRunToPath = null;
    private Player curEnemy = null;
    private Triple curEnemyLocation = null;
    private int timeFromLastCurEnemySee = 100000; // inicialzi to too big number
    /**
     * Recomputed from owned weapons by each evasive waypoint pick; these are only starting values.
     */
    private int maxEffDist = 1000;
    private int minEffDist = 0;

    /**
     * Keeps a sliding window of up to 37 agent positions. It reports circling when every position
     * lies within 300 units of the oldest one. With few samples, for example a single one right
     * after BotReInit clears the window, the check is true, so the bot counts as stuck until it
     * has moved 300 units.
     */
    protected boolean isRunningInCircle() {
        if (previousLocations.size() > 36) {
            previousLocations.removeFirst();
        }

        NavPoint tmpNavPoint = new NavPoint();
        tmpNavPoint.location = memory.getAgentLocation();
        previousLocations.addLast(tmpNavPoint);

        NavPoint center = previousLocations.peekFirst();

        for (NavPoint navPoint : previousLocations) {
            if (Triple.distanceInSpace(center.location, navPoint.location) > 300) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sums planar distances from the agent's current location through each navpoint in order.
     */
    public double pathLength(List<NavPoint> path) {
        double length = 0;
        Triple lastLocation = memory.getAgentLocation();
        for (NavPoint navPoint : path) {
            length += Triple.distanceInPlane(lastLocation, navPoint.location);
            lastLocation = navPoint.location;
        }
        return length;
    }

    /**
     * Scans all known navpoints by planar distance and returns null when none are known.
     */
    protected NavPoint nearestNavpoint() {
        List<NavPoint> navPoints = memory.getKnownNavPoints();
        double nearestNavPointDistance = Double.MAX_VALUE;
        NavPoint nearestNavPoint = null;

        Triple myLocation = memory.getAgentLocation();
        for (NavPoint navPoint : navPoints) {
            double navPointDistance = Triple.distanceInPlane(navPoint.location, myLocation);
            if (navPointDistance < nearestNavPointDistance) {
                nearestNavPoint = navPoint;
                nearestNavPointDistance = navPointDistance;
            }
        }

        return nearestNavPoint;
    }
    private LinkedList<NavPoint> previousLocations = null;

    /**
     * Restores every counter and target to its spawn state. timeFromLastJump is set to 1000 so the
     * first unstuck jump is not delayed, and timeFromLastCollision to 10 so the bot does not start
     * as stuck. The known health list is rebuilt with strong packs first.
     */
    void BotReInit() {
        timeFromLastCollision = 10;
        isAttacked = false;

        synchronized (msgMutex) {
            isBotInitialized = true;
        }
        timeFromLastCurEnemySee = 100000;

        numOfJumps = 0;
        timeFromLastJump = 1000;

        previousLocations.clear();

        synchronized (msgMutex2) {
            lastVisitedItems.clear();
        }

        nearRunToObject = null;
        nearRunToObjectTimeout = 0;

        curRunToObject = null;
        curRunToObjectTimeout = 0;

        farRunToObject = null;
        farRunToObjectTimeout = 0;

        nearRunToActive = false;

        // Marks the weapon list for a fresh copy on the next far-ammo sense.
        if (!knownWeaponsInit) {
            knownWeapons = memory.getKnownWeapons();
            Collections.shuffle(knownWeapons);
        }
        knownWeaponsInit = true;

        evasiveRunToWp = null;

        maxEffDist = 1000;
        minEffDist = 0;

        isAttacked = false;


        // big health packs first, small ones appended after
        List<Health> allHealths = memory.getKnownHealths();
        List<Health> smallHealths = new LinkedList<Health>();
        knownHealths = new LinkedList<Health>();

        for (Health h : allHealths) {
            if (h.strength > 10) {
                knownHealths.add(h);
            } else {
                smallHealths.add(h);
            }
        }

        Collections.shuffle(knownHealths);
        Collections.shuffle(smallHealths);

        knownHealths.addAll(smallHealths);

    }

    /**
     * Expects curRunToObject to be set. It marks that target visited and trims the oldest entry
     * when the list reaches 12. Example: 11 entries plus the new one make 12, the oldest is
     * removed and 11 remain. A finished near run then falls back to the far target if its timeout
     * is still positive; otherwise all targets are cleared.
     */
    private void ResetRunTo() {
        synchronized (msgMutex2) {
            log.info("Reseting jups!!!!!!!!!!!!!;");
            numOfJumps = 0;
            timeFromLastCollision = 10;

            log.warning("Reseting path!!!!!!;");
            log.warning("visite size: " + String.format("%d", lastVisitedItems.size()));
            if (!lastVisitedItems.contains(curRunToObject.UnrealID)) {
                log.warning("adding: " + curRunToObject.UnrealID);
                lastVisitedItems.addLast(curRunToObject.UnrealID);
            }

            if (lastVisitedItems.size() >= 12) {
                log.warning("removing: " + lastVisitedItems.peekFirst());
                lastVisitedItems.removeFirst();
            }

            nearRunToObject = null;
            nearRunToObjectTimeout = 0;

            if (nearRunToActive && (farRunToObjectTimeout > 0)) {
                curRunToObject = farRunToObject;
                curRunToObjectTimeout = farRunToObjectTimeout;
                nearRunToActive = false;
            } else {
                farRunToObject = null;
                farRunToObjectTimeout = 0;

                curRunToObject = null;
                curRunToObjectTimeout = 0;

                nearRunToActive = false;
            }
        }
    }

    /**
     * Callers only test for zero. At 195 health or more nothing is wanted. Mini packs are wanted
     * below that. Other packs are wanted only below 90 health. Example: at 95 health a normal pack
     * passes both the 100 check and the 90 check and gets 0.
     */
    private int WantThisHealth(Health h) {
        if (memory.getAgentHealth() >= 195) {
            return 0;
        }

        if (h.typeOfHealth == ItemType.MINI_HEALTH_PACK) {
            return 1;
        }

        if ((memory.getAgentHealth() >= 100) && (h.typeOfHealth != ItemType.MINI_HEALTH_PACK)) {
            return 0;
        }

        if (memory.getAgentHealth() < 90) {
            return 2;
        }

        return 0;
    }

    /**
     * Wants a weapon type that is not owned, or one owned with less than 24% ammo. Example:
     * maxAmmo 50 gives a threshold of 12, so 11 rounds returns 1.
     */
    private int WantThisWeapon(Weapon w) {
        for (AddWeapon cw : memory.getCopyOfAllWeapons()) {
            if (cw.weaponType == w.weaponType) {
                if (cw.currentAmmo < (0.24 * cw.maxAmmo)) {
                    return 1;
                }

                return 0;
            }
        }

        return 1;
    }

    /**
     * Only ammo that memory rates as suitable is considered. It is wanted when the matching weapon
     * holds less than 95% of its maximum ammo, or when no owned weapon matches.
     */
    private int WantThisAmmo(Ammo a) {
        if (memory.isAmmoSuitable(a)) {
            for (AddWeapon cw : memory.getCopyOfAllWeapons()) {
                if (cw.weaponType == a.typeOfWeapon) {
                    if (cw.currentAmmo < (0.95 * cw.maxAmmo)) {
                        return 1;
                    }

                    return 0;
                }
            }

            return 1;
        }

        return 0;
    }
}
