/*
 * Runs a game bot whose doLogic, called once per logic iteration, walks a nested priority chain of
 * sense_ checks and action_ steps: dodge incoming projectiles, fight a kept or newly seen enemy,
 * turn around when hurt, run for health, or roam. Much state lives in public fields (enemy,
 * roamTargetLoc, lastRunAction, cooldowns and timestamps), and several sense_ methods change it as
 * a side effect, so the order of calls inside doLogic matters. Movement goes through
 * followWaypoints, which has MyPathManager prepare a path on the first call for a target and then
 * steps along it with runAlongPath, handling lifts and stuck detection. The Listener registered in
 * postPrepareAgent resets state on spawn, passes path replies to the path manager and drops the
 * enemy once this bot kills it.
 */
package dorrania;

import allero.MyPathManager;
import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.Client.GameMapSettings;
import cz.cuni.pogamut.Client.PathTypes;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.Mover;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Path;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.pogamut.communication.CommunicationState;
import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.introspection.PogProp;

import java.util.List;
import java.util.Random;

/**
 * Bot that roams around the map, runs for health and chooses what weapon to use by the distance to its enemy.
 * Java implementation.
 *
 */
 
public class Main extends Agent {
    
    /**
     * Created anew in initAfterSpawn on every SPAWN message, so each life starts with a fresh path
     * manager; it is null before the first spawn.
     */
    MyPathManager pathManager;
    /**
     * The fixed seed makes the sequence of dodge sides and random roam nav points repeat from run
     * to run.
     */
    Random rand = new Random(100);
    
    /**
     * Wall-clock milliseconds of the last action_useShield call; while the shield gun is not held,
     * sense_canUseShield allows it again only after 6000 ms.
     */
    @PogProp
    public long lastTimeShielded;
    /**
     * Counts calls, not time: set to 2 on a weapon switch and decremented both in
     * action_shootEnemy and in sense_canUseShield; while it is above zero, action_shootEnemy makes
     * no switch and sense_canUseShield returns true.
     */
    @PogProp 
    public int changeWpnCooldown;    
    /**
     * Current target: chosen as the nearest seen player by action_chooseEnemy, refreshed by
     * action_updateEnemy, and set to null by sense_enemyRanAway or by a kill message.
     */
    @PogProp
    public Player enemy;
    /**
     * Target point shared by both run actions; each action clears it when lastRunAction shows the
     * other one ran last, so roaming never continues toward a health item or the reverse.
     */
    @PogProp
    public Triple roamTargetLoc;
    
    /**
     * Values for lastRunAction; initAfterSpawn sets it to -1, matching neither, so whichever run
     * action comes first picks a new target.
     */
    public static final int RUNACTION_ROAM = 0;
    public static final int RUNACTION_RUNFORHEALTH = 1;
    @PogProp
    public int lastRunAction;
    /**
     * Set by sense_seeEnemy and action_updateEnemy; sense_enemyRanAway drops an unseen enemy once
     * more than 3000 ms have passed since this time.
     */
    @PogProp
    public long lastTimeEnemySeen;
    /**
     * Lets action_dodgeProjectile dodge at most once per 1000 ms.
     */
    @PogProp 
    public long lastTimeDodge;
    /**
     * Health read at the previous sense_beingDamaged call, which compares the current health
     * against it.
     */
    @PogProp
    public int lastHP;
    /**
     * Weapon type of the last switch made by the bot; action_shootEnemy double-jumps when
     * switching away from a shield gun recorded here.
     */
    @PogProp
    public ItemType jumpWpn;
    
    
    /**
     * Main decision function that is run each logic iteration. 
     */
    public void doLogic() {
        // The branch order sets the priority, and every fighting or fleeing branch also needs a
        // loaded weapon; with none, control always reaches the last else, which stops firing and
        // roams.
        try {
            // The && chain short-circuits, so the shield check runs only when a projectile is
            // incoming.
            if (sense_hasAmmo() && sense_incomingProjectile() && sense_shieldNotEquipped()) {
                action_dodgeProjectile();
                // action_run_forHealth returns false when it finds no health target or its path
                // has ended; the bot then double-jumps instead of moving. It is called even at
                // full health, because boostable items still qualify.
                if (!action_run_forHealth()) action_doubleJump();
                // sense_hasEnemy refreshes the enemy first, then sense_enemyRanAway may set it to
                // null; a true result here means the enemy is kept.
                if (sense_hasEnemy() && !sense_enemyRanAway()) {
                    // sense_canUseShield decrements the weapon cooldown as a side effect, and
                    // thanks to short-circuiting it runs only when health is below 50.
                    if (sense_dying() && sense_canUseShield()) {
                        action_useShield();
                    } else {
                        action_shootEnemy();
                    }
                } else {
                    action_stopShooting();
                }
            } else {
                // Same fight as above without the dodge, taken when no projectile is incoming or
                // the shield gun is held.
                if (sense_hasAmmo() && sense_hasEnemy() && !sense_enemyRanAway()) {
                    if (!action_run_forHealth()) action_doubleJump();
                    if (sense_dying() && sense_canUseShield()) {
                        action_useShield();
                    } else {
                        action_shootEnemy();
                    }
                } else {
                    // No kept enemy, but players are in view: sense_seeEnemy stamps
                    // lastTimeEnemySeen and action_chooseEnemy takes the nearest one.
                    if (sense_hasAmmo() && sense_seeEnemy()) {
                        action_chooseEnemy();
                        if (!action_run_forHealth()) action_doubleJump();
                        if (sense_dying() && sense_canUseShield()) {
                            action_useShield();
                        } else {
                            action_shootEnemy();
                        }
                    } else {
                        // sense_beingDamaged runs only when this branch is reached, so lastHP can
                        // be several iterations old. Example: health 100 at spawn drops to 80
                        // during a fight, and the first check here compares 100 with 80 and
                        // reports damage.
                        if (sense_hasAmmo() && sense_beingDamaged()) {
                            action_quickTurnaround();
                        } else {
                            // Health below 100 with nothing to fight sends the bot for health; at
                            // 100 or above it roams.
                            if (sense_hasAmmo() && sense_notHealthy()) {
                                action_stopShooting();
                                action_run_forHealth();
                            } else {
                                action_stopShooting();
                                action_run_roamAround();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in one iteration is logged and swallowed so the next iteration still
            // runs; an exception with an empty stack trace is logged without its place.
            log.warning("err:" + ex.getClass() +":" + ex.getMessage() + ":" + (ex.getStackTrace().length > 0 ? ex.getStackTrace()[0] : ""));
        }
    }
    
    
    /**
     * Resets all per-life state after a spawn; lastHP is seeded from the current health so the
     * first damage check has a baseline.
     */
    public void initAfterSpawn() {
        pathManager = new MyPathManager(gameMap);
        lastTimeShielded = 0;
        lastTimeEnemySeen = 0;
        changeWpnCooldown = 0;
        lastTimeDodge = 0;
        enemy = null;
        roamTargetLoc = null;
        lastRunAction = -1;
        lastHP = memory.getAgentHealth();
        jumpWpn = null;
    }

    public boolean sense_hasAmmo() {
        return memory.hasAnyLoadedWeapon();
    }
    
    public boolean sense_shieldNotEquipped() {
        return memory.getCurrentWeapon().getWeaponType().compareTo(ItemType.SHIELD_GUN) != 0; 
    }
    
    public boolean sense_inAir() {
        return this.memory.isFalling();
    }
    
    public boolean sense_hearSomething() {
        return this.memory.getHearNoise();
    }
    
    public boolean sense_incomingProjectile() {
        return memory.isProjectileComming();
    }
    
    /**
     * Returns true only when health fell since the previous call, and stores the current value
     * either way. Example: 100 then 85 gives true; a further call at 85 gives false.
     */
    public boolean sense_beingDamaged() {
        int hp = lastHP;
        lastHP = memory.getAgentHealth();
        return (hp > lastHP)?true:false;
    }
    
    /**
     * Health below 50 counts as dying; sense_notHealthy uses 100, so values from 50 to 99 are
     * unhealthy but not dying.
     */
    public boolean sense_dying() {
        return memory.getAgentHealth() < 50;
    }
    
    public boolean sense_notHealthy() {
        return memory.getAgentHealth() < 100;
    }
    
    /**
     * Double-jumps on every call and runs to the enemy only if one is set; the result is always
     * true.
     */
    public boolean action_runToEnemy() {
        body.doubleJump();
        if (enemy != null) body.runToTarget(enemy);
        return true;
    }
    
    public boolean action_stopShooting() {
        body.stopShoot();
        return true;
    }
    
    /**
     * Jumps, then turns the view horizontally by 179 through the body.
     */
    public boolean action_quickTurnaround() {
        body.jump();
        body.turnHorizontal(179);
        return true;
    }
    
    /**
     * With the shield gun held and the enemy within 100 units, it keeps firing and returns before
     * the cooldown decrement. Otherwise, if memory offers a better weapon of a different type, it
     * switches only when the cooldown is zero and then sets it to 2; if no switch is wanted, it
     * fires unless it holds the shield gun. Example: a switch sets 2 and the line at the end makes
     * it 1; the next call makes no switch and leaves it at 0.
     */
    public boolean action_shootEnemy() {
        if (enemy == null) return false;
        AddWeapon oldWpn = memory.getCurrentWeapon();
        AddWeapon newWpn = memory.getBetterWeapon(memory.getAgentLocation(), enemy.getLocation());
        
        double dist = Triple.distanceInSpace(memory.getAgentLocation(), enemy.getLocation());
        if (dist < 100 && oldWpn.getWeaponType().compareTo(ItemType.SHIELD_GUN) == 0) {
            // no change
            body.shoot(enemy);
            return true;
        } else {
            if (newWpn != null && oldWpn.getWeaponType().compareTo(newWpn.getWeaponType()) != 0) {
                if (changeWpnCooldown == 0) {
                    body.changeWeapon(newWpn);
                    // jumpWpn still holds the previous switch target here, so this fires only when
                    // that was the shield gun and the new weapon differs.
                    if (jumpWpn != null && jumpWpn.compareTo(newWpn.getWeaponType()) != 0 && jumpWpn.compareTo(ItemType.SHIELD_GUN) == 0) {
                        body.doubleJump();
                    }
                    jumpWpn = newWpn.getWeaponType();
                    changeWpnCooldown = 2;
                }
            } else {
                // Reached with the shield gun only when the enemy is at least 100 units away and
                // no other weapon is offered, so the shield gun is never fired at range.
                if (oldWpn.getWeaponType().compareTo(ItemType.SHIELD_GUN) != 0) {
                    body.shoot(enemy);
                }
            }
        }
        if (changeWpnCooldown > 0) changeWpnCooldown--;
        return true;
    }
    
    public boolean action_doubleJump() {
        body.doubleJump();
        return true;
    }
    
    public boolean action_dodgeProjectile() {
        // Throttled to one dodge per 1000 ms; the dodge vector has only a y part, chosen as -1 or
        // 1 at random from the seeded generator.
        if (System.currentTimeMillis() - lastTimeDodge > 1000) {
            lastTimeDodge = System.currentTimeMillis();
            body.dodge(new Triple(0, (rand.nextInt(2) == 0? -1 : 1), 0));
            body.jump();
        }
        return true;
    }
    
    /**
     * If the shield gun is not held, it switches to it and sets the cooldown to 2, so the next two
     * sense_canUseShield calls return true and the shield stays in use. If it is held, it uses
     * primary fire on an enemy within 120 units, or alternate fire at the enemy or at a point
     * ahead. The timestamp is updated on every call, including the call that only switches.
     */
    public boolean action_useShield() {
        action_updateEnemy();
        if (memory.getCurrentWeapon().getWeaponType().compareTo(ItemType.SHIELD_GUN) != 0) {
            body.changeWeapon(memory.getWeapon(ItemType.SHIELD_GUN));
            jumpWpn = ItemType.SHIELD_GUN;
            changeWpnCooldown = 2;
        } else {
            if (enemy != null && Triple.distanceInSpace(memory.getAgentLocation(), enemy.getLocation()) < 120) {
                body.shoot(enemy);
            } else {
                if (enemy != null) {
                    body.shootAlternate(enemy);
                } else {
                    // The point ahead is the agent location plus the vector of its current
                    // rotation.
                    body.shootAlternate(Triple.add(memory.getAgentLocation(), Triple.rotationAsVectorUTUnits(memory.getAgentRotation())));
                }
            }
        }
        lastTimeShielded = System.currentTimeMillis();
        return true;
    }
    
    /**
     * With the cooldown running, each call uses one step of it and returns true. With the shield
     * gun held, it returns true while firing with ammo left, stops firing when the ammo is gone,
     * and otherwise needs at least 50 ammo to start. Example: held, not firing, ammo 40 gives
     * false; ammo 50 gives true. With another weapon held, it returns true once 6000 ms have
     * passed since the last use.
     */
    public boolean sense_canUseShield() {
        if (changeWpnCooldown > 0) {
            changeWpnCooldown--;
            return true;
        }
        if (this.memory.getCurrentWeapon().getWeaponType().compareTo(ItemType.SHIELD_GUN) == 0) {
            if (this.memory.isShooting()) {
                if (this.memory.getAgentAmmo() > 0) {
                    return true;
                } else {
                    this.body.stopShoot();
                    return false;
                }
            } else {
                return (this.memory.getAgentAmmo() >= 50);
            }
        } else {
            return System.currentTimeMillis() - lastTimeShielded > 6000;
        }
    }
    
    public boolean sense_seeEnemy() {
        if (this.memory.getSeePlayers().size() != 0) {
            lastTimeEnemySeen = System.currentTimeMillis();
            return true;
        } else {
            return false;
        }
    }
    
    public boolean sense_hasEnemy() {
        this.action_updateEnemy();
        return this.enemy != null;
    }
    
    /**
     * Returns false only when an enemy is kept. A null enemy gives true, and so does dropping the
     * enemy, which happens when it has been unseen for over 3000 ms, or when it is unseen while
     * another player is visible. Example: unseen for 2000 ms with nobody else in view gives false,
     * so the bot keeps fighting.
     */
    public boolean sense_enemyRanAway() {
        if (enemy != null) {
            if (memory.getSeePlayer(enemy.UnrealID) == null && System.currentTimeMillis() - lastTimeEnemySeen > 3000) {
                enemy = null;
            } else {
                if (memory.getSeePlayer(enemy.UnrealID) == null && memory.getSeePlayers().size() > 0) {
                    // no longer seeing enemy but sees another player
                    enemy = null;
                } else {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Picks the nearest seen player; on equal distances the earlier one in the list stays. An
     * empty list leaves the enemy null and returns false.
     */
    public boolean action_chooseEnemy() {
        List<Player> players = memory.getSeePlayers();
        enemy = null;
        for (Player p : players) {
            if (enemy == null || (Triple.distanceInSpace(memory.getAgentLocation(), p.getLocation()) < Triple.distanceInSpace(memory.getAgentLocation(), enemy.getLocation()))) {
                enemy = p;
            }
        }
        return (enemy == null)? false : true;
    }
    
    /**
     * Does nothing when no enemy is set; always returns true.
     */
    public boolean action_updateEnemy() {
        Player en;
        if (enemy != null) {
            // Refreshes the stored enemy with its latest seen state and the time it was seen; an
            // unseen enemy keeps its last known data.
            en = memory.getSeePlayer(enemy.UnrealID);
            if (en != null) {
                enemy = en;
                lastTimeEnemySeen = System.currentTimeMillis();
            }
        }
        return true;
    }
    
    /**
     * The target is dropped when the last run action was roaming, or once the bot is within 50
     * units of it, and a new one is then searched. Each candidate health item overwrites tmpLoc,
     * so the last candidate in the list is the fallback, while roamTargetLoc ends at the last
     * candidate accepted by the enemy rule.
     */
    public boolean action_run_forHealth() {
        action_updateEnemy();
        if (lastRunAction != RUNACTION_RUNFORHEALTH) {
            lastRunAction = RUNACTION_RUNFORHEALTH;
            roamTargetLoc = null;
        }
        if (roamTargetLoc != null) {
            if (Triple.distanceInSpace(memory.getAgentLocation(), roamTargetLoc) < 50) roamTargetLoc = null;
        }
        
        if (roamTargetLoc == null) {
            Triple tmpLoc = null;
            List<Health> items = memory.getKnownHealths();
            double dist;
            for (Health i : items) {
                dist = Triple.distanceInSpace(memory.getAgentLocation(), i.location);
                if (dist > 100) {
                    // A candidate must be more than 100 units away, and either has no nav point,
                    // has a nav point out of view while lying beyond 500 units, or is itself in
                    // view.
                    if (i.navPoint == null || (memory.getSeeNavPoint(i.navPoint.UnrealID) == null && dist > 500) || memory.getSeeHealth(i.UnrealID) != null) {
                        if (i.boostable || memory.getAgentHealth() < 100) {
                            tmpLoc = i.location;
                            // Under threat (the enemy carries a flak cannon this bot lacks, or
                            // health is below 50), only health items whose direction has a
                            // non-positive dot product with the direction to the enemy count.
                            // Example: enemy offset (100,0,0) and health offset (-50,20,0) give
                            // -5000, so the item is accepted.
                            if (enemy != null && ((enemy.getPlayerWeapon().compareTo("XWeapons.FlakCannon") == 0 && !memory.hasWeaponOfType(ItemType.FLAK_CANNON))|| sense_dying())) {
                                // enemy has a flak cannon we lack, or we are dying
                                Triple toEnemy = Triple.subtract(enemy.getLocation(), memory.getAgentLocation());
                                Triple toHealth = Triple.subtract(i.location, memory.getAgentLocation());
                                if (Triple.multiScalar(toEnemy, toHealth) <= 0) {
                                    // health lies away from the enemy
                                    roamTargetLoc = i.location;
                                }
                            } else {
                                roamTargetLoc = i.location;
                            }
                        }
                    }
                }
            }

            // With no item lying away from the enemy, the last candidate is used even if it lies
            // toward the enemy.
            if (roamTargetLoc == null) {
                    roamTargetLoc = tmpLoc;
            }
        }
        if (roamTargetLoc == null) return false; // no suitable item found

        // Passes the enemy location as the point to look at, so the bot strafes toward health
        // while facing the enemy.
        if (!followWaypoints(roamTargetLoc, (enemy == null)? null : enemy.getLocation())) {
            roamTargetLoc = null;
            return false;  // END OF PATH
        }
        return true;
    }

    /**
     * Weapons not yet owned are tested against the current target as the loop assigns it, so the
     * result is the nearest such weapon beyond 100 units (on equal distances the later one wins).
     * With none, a random known nav point is used.
     */
    public boolean action_run_roamAround() {
        if (lastRunAction != RUNACTION_ROAM) {
            lastRunAction = RUNACTION_ROAM;
            roamTargetLoc = null;
        }
        if (roamTargetLoc != null) {
            if (Triple.distanceInSpace(memory.getAgentLocation(), roamTargetLoc) < 50) roamTargetLoc = null;
        }
        
        if (roamTargetLoc == null) {
            List<Weapon> items = memory.getKnownWeapons();
            for (Weapon i : items) {
                if ((!memory.hasWeaponOfType(i.getWeaponType())) && roam_isItemSuitable(i)) {
                    roamTargetLoc = i.location;
                }
            }
            if (roamTargetLoc == null) {
                List<NavPoint> pts = memory.getKnownNavPoints();
            
                // The abs of the mod keeps the index in range; with no nav points known there is
                // no target.
                if (!pts.isEmpty()) roamTargetLoc = pts.get(Math.abs(rand.nextInt() % pts.size())).getLocation();
            }
        }
        if (roamTargetLoc == null) return false; // no suitable item found

        if (!followWaypoints(roamTargetLoc, null)) {
            roamTargetLoc = null;
            return false;  // END OF PATH
        }
        return true;
    }
    
    /**
     * Rejects items within 100 units; otherwise accepts any item when no target is set, or one no
     * farther than the current target.
     */
    private boolean roam_isItemSuitable(Item item) {
        double distToItem = Triple.distanceInSpace(memory.getAgentLocation(), item.location);
        if (distToItem < 100) return false;
        if (roamTargetLoc == null) return true;
        if (distToItem > Triple.distanceInSpace(memory.getAgentLocation(), roamTargetLoc)) {
            return false;
        } else {
            return true;
        }
    }
    
    class Listener implements RcvMsgListener {

        public void receiveMessage(RcvMsgEvent e) {
            // Messages that arrive while the bot is not running are ignored.
            if (e.getCommunicationState() != CommunicationState.BOT_RUNNING) {
                return;
            }
            PlayerKilled msg;
            switch (e.getMessage().type) {
                case PLAYER_KILLED:
                    msg = e.getMessage();
                    // Drops the enemy only when this bot made the kill and the victim is the
                    // current enemy.
                    if (msg.killerID == memory.getAgentID() && enemy != null && msg.playerID == enemy.getID())
                        enemy = null;
                    break;
                case SPAWN:
                    initAfterSpawn();
                    break;
                case PATH:
                    // Path replies complete the request made by preparePath in followWaypoints.
                    pathManager.newGBPathReceived((Path)e.getMessage());
                    break;
            }
        }
    }
    
    /**
     * Returns true while the path is still being prepared and while following goes on; false means
     * the path ended or could not be followed, and both callers then clear their target.
     */
    public boolean followWaypoints(Triple location, Triple lookat) {
        if (!pathManager.checkPath(PathTypes.LOCATION, location)) {
            pathManager.preparePath(PathTypes.LOCATION, location, false);
             // procedure is NOT finished
            // need to wait for bot to move, path to generate and then run again
            return true;
        } else {
            return runAlongPath(lookat);
        }
    }
    
    /**
     * Each call takes one step: it ends the path (false) when none is set or no current nav point
     * is left, moves the index on when a nav point is reached, handles lifts, and otherwise
     * strafes on, with stuckCheck deciding whether to go on.
     */
    public boolean runAlongPath(Triple lookat) {

        if (pathManager.pathToRunAlong == null) {
            platformLog.warning("procedure called when the variables were not properly initialized!");
            return false;
        }

        if (pathManager.getCurrentNavPointOfPath() == null) {
           platformLog.fine("runAlongPath - PATH END : " + pathManager.pathToRunAlong);
           return false;
        }
        NavPoint nav1 = pathManager.getCurrentNavPointOfPath();


        // The last nav point uses its own precision; moving the index past it makes the next call
        // find no current nav point and end the path.
        if (pathManager.getNextNavPointOfPath() == null &&
                pathManager.nextNavPointIndex < pathManager.pathToRunAlong.size() &&
                Triple.distanceInSpace(memory.getAgentLocation(), nav1.location) < GameMapSettings.lastNavigationPointOfPathPrecision) {
            platformLog.info("Last nav point of the path approached.");
            pathManager.walking = 0;
            pathManager.nextNavPointIndex++;
            return (true);
        }


        // Within the switching distance the bot moves on to the next nav point and starts a fresh
        // walking count for it.
        if (Triple.distanceInSpace(memory.getAgentLocation(), nav1.location) < GameMapSettings.switchingDistance) {
           platformLog.info("Switching to another navigation point. Last point: " + nav1.UnrealID);
           pathManager.walking = 0;
           pathManager.nextNavPointIndex++;
           return (true);
        }

         if (nav1 == null || nav1.UnrealID == null) {
           pathManager.nextNavPointIndex++;
           return (true);
        }

        // A lift center is reached by distance in the plane only, since the lift can place the bot
        // above or below it.
        if (nav1.UnrealID.indexOf("LiftCenter") != -1 &&
             Triple.distanceInPlane(memory.getAgentLocation(), nav1.location) < GameMapSettings.switchingDistance) {
           platformLog.info("Switching to another navigation point. Last point: " + nav1.UnrealID);
           pathManager.walking = 0;
           pathManager.nextNavPointIndex++;
           return (true);
       }


         // The next navigation point exists and it is not null.
       // Some actions can be performed on it.
       if (pathManager.getNextNavPointOfPath() != null) {

          NavPoint nav2 = pathManager.getNextNavPointOfPath();

          try {
                // Entering a lift: the current point is a lift center, the next a lift exit, and
                // the bot stands less than 50 units above the center.
                if (nav1.UnrealID.indexOf("LiftCenter") != -1 && nav2.UnrealID.indexOf("LiftExit") != -1 &&
                 (memory.getAgentLocation().z - nav1.location.z) < 50) {
                   //  We did not see the Mover yet. So, let's make him appear somewhere.
                   if (!memory.getSeeAnyMover()) {
                     return (false);
                  }

                   Mover mov = memory.getSeeMover();
                   //  Mover is still at the highest position. almost the same level we are.
                   //  We need to wait for it to go down to enter
                   if ((mov.location.z - memory.getAgentLocation().z) > GameMapSettings.levelForEnteringLift) {
                      platformLog.fine("Waiting for MOVER to come DOWN");
                      pathManager.walking++;
                      if (pathManager.walking > GameMapSettings.maxWalkingAttempts) {
                         pathManager.walking = 0;
                         return (false);
                      }
                      return (true);
                   }
                   //  Move is down and we can enter. Let's run to the next navigation point - the lift center
                   //  Remember we are up on the lift.
                   else {
                      platformLog.fine("ENTERING the Mover");
                      body.runToNavPoint(nav1);
                      pathManager.isUpOnTheLift = true;
                      return (stuckCheck());
                   }
                } // enter Mover
                // We are up on the Mover and need to go to lift exit area,
                // which we think is the exit of the lift.
                // So we should wait until we reach the right level,
                // to exit the Mover.
                else if ( pathManager.isUpOnTheLift && nav1.UnrealID.indexOf("LiftExit") != -1) {
                   //  We did not see the Mover yet. So, let's make him appear somewhere.
                   if (!memory.getSeeAnyMover()) {
                     return (false);
                   }
                   // Mover reached the exit level so we can run to the exit
                   if ((nav1.location.z - memory.getAgentLocation().z)
                         < GameMapSettings.levelForLeavingLift) {
                       platformLog.fine("LEAVING MOVER!");
                       pathManager.isUpOnTheLift = false;
                       body.runToNavPoint(nav1);
                       return (stuckCheck());
                   }
                   // Mover has not reached the exit level yet, keep waiting
                   else {
                      body.turnToLocation(nav1.location);
                      pathManager.walking++;
                      if (pathManager.walking > GameMapSettings.maxWalkingAttempts) {
                         pathManager.walking = 0;
                         return (false);
                      }
                      platformLog.fine("GOING UP " + (nav1.location.z - memory.getAgentLocation().z));
                      return (true);
                   }
               } // leave mover
               else {
                   // Ordinary step toward the current nav point.
                   moveToNavPoint(nav1, lookat);
                   return (stuckCheck());
               }
          } // try
          catch (NullPointerException e) {
             // A null met anywhere in this handling ends the path with false.
             platformLog.warning("Null pointer exception in run along path " + e.getMessage());
             return(false);
          }
       } // moving to the next nav point when it exists.
      // There is no next navigation point
       else {
           // No next nav point: the bot keeps moving to the current one until the index passes the
           // end of the path.
           if (pathManager.nextNavPointIndex < pathManager.pathToRunAlong.size()) {
           moveToNavPoint(nav1, lookat);
           return (stuckCheck());
           }
           else {
           return (false);
       }
       }
    } // run along path

    /**
     * Cycles through 0 to 5, one step per moveToNavPoint call without a look target, and sets the
     * side of the view sway.
     */
    int lookState = 0;
    
    /**
     * Strafes to the given navigation point. Without a point to look at,
     * the bot looks ahead, swaying its view from side to side.
     */
    public void moveToNavPoint(NavPoint nav1, Triple lookat) {
        if (lookat == null) {
            Triple dir = Triple.subtract(nav1.location, memory.getAgentLocation());
            dir.z = 0;
            dir.normalize();
            Triple normal = new Triple(-dir.y, dir.x, 0);
           
            if (lookState < 3) {
                normal = Triple.multiplyByNumber(normal, 5);
            } else {
                normal = Triple.multiplyByNumber(normal, -5);
            }
            lookState++;
            if (lookState >= 6) lookState = 0;
            dir = Triple.multiplyByNumber(dir, 10);
            body.strafeToLocation(nav1.location, Triple.add(Triple.add(memory.getAgentLocation(),dir), normal));
        } else {
            body.strafeToLocation(nav1.location, lookat);
        }
    } 


    /**
     * Every call adds one to walking; it returns false only when walking has passed
     * maxWalkingAttempts and the game map reports the bot stuck near the current nav point, so the
     * caller drops its target and plans again.
     */
    public boolean stuckCheck() {
        boolean stucked = gameMap.antiStuckCheck(pathManager.getCurrentNavPointOfPath().location);
        boolean attempts = false;

         pathManager.walking++;
           if (pathManager.walking > GameMapSettings.maxWalkingAttempts) {
              attempts = true;
          }

         if (attempts && stucked) {
            attempts = false;
            platformLog.fine("REPLAN because bot reached max ATTEMPTS and was STUCKED");
            return(false);
          }
         else {
            return(true);
         }

    } // stuckCheck

    
    @Override
    protected void prePrepareAgent() throws PogamutException {
    }


    @Override
    protected void postPrepareAgent() throws PogamutException {
        // The listener is added after the agent is prepared, so spawn, kill and path messages
        // reach it; the bot skill level is set to 3.
        body.addRcvMsgListener(new Listener());
        body.initializer.setBotSkillLevel(3);
    }

    @Override
    protected void shutdownAgent() throws PogamutException {
    }

    
    public static void main(String[] args) {
    } 
    
    
  
}
