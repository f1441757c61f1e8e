package torbevel;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.HearNoise;
import cz.cuni.pogamut.MessageObjects.HearPickup;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.exceptions.PogamutException;

import intelligence.Intelligence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import navigation.ThinkNavigation;

import shooting.AddWeaponMode;
import shooting.Predictor;
import shooting.WeaponStats;

/**
 * Main class managing the Bot's body and intelligence.
 */
public class TorbeVel extends Agent implements RcvMsgListener {

	// Mode constants
	public final int ATTACK = 0;
	/**
	 * These ids are what doLogic ranks, passes to actionChange and switches on.
	 */
	public final int RETREAT = 1;
	public final int HIDE = 2;
	public final int COLLECT = 3;
	public final int GETITEM = 4;
	
	// Auto trace ray ids used when dodging projectiles
	public final int TRACE_LEFT = 1;
	/**
	 * Ids under which the auto trace rays are registered in postPrepareAgent and read back when a
	 * projectile comes.
	 */
	public final int TRACE_RIGHT = 2;
	public final int TRACE_FORWARD = 3;
	public final int TRACE_BACK = 4;

	/**
	 * -1 matches no action constant, so the first actionChange always logs and resets the stuck
	 * flag.
	 */
	public int currentAction = -1;
	/**
	 * number of logic ticks done by the bot
	 */
	private int time = 0;
	/**
	 * set when an enemy is seen and decreased each tick
	 */
	private int lastSeen = 0;

	/**
	 * The two samples start 20,000,000 units apart, so isStuck is false until two real locations
	 * have been recorded.
	 */
	private Triple lastLoc1 = new Triple(-10000000, 0, 0);
        private Triple lastLoc2 = new Triple(+10000000, 0, 0);
	/**
	 * Starting true keeps gotStuck false until a check has seen the bot moving.
	 */
	private boolean wasStuck = true;
	/**
	 * location of the present stage of strafing
	 */
	private Triple lastStrafeLoc = null;
	private int lastStrafeTime = 0;

        /**
         * Set by both noise and pickup messages, so it holds whichever was heard last.
         */
        private Triple lastHeardNoiseRot = null;
	/**
	 * to provide external info, where are we going
	 */
        private NavPoint higherLevelGoal1 = null;
        private NavPoint higherLevelGoal2 = null;
        
        private ThinkNavigation navigation;

	Predictor predictor = new Predictor();
	Intelligence intelligence = new Intelligence(this);

    /**
     * Provides the navigation methods to intelligence system and grant
     * access to the same {@link ThinkNavigation} which is used by the 
     * Bot itself {@link TorbeVel#navigation}.
     * @return {@link ThinkNavigation} used by the Bot's body
     */
    public ThinkNavigation getNavigation() {
        return navigation;
    }

        public Triple getLastHeardNoiseRotation() {
            return lastHeardNoiseRot;
        }
        
	public boolean isStuck() {
            // The two samples are taken 20 ticks apart, so this means the bot moved less than 30
            // units over that span.
            return (Triple.distanceInSpace(lastLoc1, lastLoc2) < 30.0);
	}

	public boolean gotStuck() {
		// Reports stuck only after the bot was seen moving since the last reset, so a bot that
		// never moved does not count as newly stuck.
		return !wasStuck && isStuck();
	}
        
        /**
         * Set goals from {@link NavPoint#location} for the body
         * commander. Reflects what the {@link #intelligence} thinks
         * is planned.
         * @param nav1 the next point to go to
         * @param nav2 the point after it, or {@code null}
         */
        public synchronized void setHigherLevelGoals (NavPoint nav1, NavPoint nav2) {
            higherLevelGoal1 = nav1;
            higherLevelGoal2 = nav2;            
        }
        
        /**
         * Perform bot's body commands from
         * {@link #setHigherLevelGoals(cz.cuni.pogamut.MessageObjects.NavPoint, cz.cuni.pogamut.MessageObjects.NavPoint)}
         */
        protected void followIntelligence() {
            // Two goals mean moving along both points, one goal means running straight to it, and
            // no goal means jumping around.
            if ((higherLevelGoal1 != null) && (higherLevelGoal2 != null))
                body.moveAlongNavPoints(1.0, higherLevelGoal1, higherLevelGoal2);
            else if (higherLevelGoal1 != null)
                body.runToNavPoint(higherLevelGoal1);
            else
                doCrazyJumps();
        }
        
	/**
	 * Get current time of Bot's lifetime.
	 * 
	 * @return A simple time state which is with each tick increased by one.
	 */
	protected int getCurrentTime() {
		return time;
	}

	/**
	 * Gets the seen item nearest to the Bot in plane, skipping items
	 * placed more than 200 units above it.
	 * 
	 * @return the nearest seen {@link Item}, {@code null} if there is none.
	 */
	protected Item getSeeNearestItem() {
		// With no seen item minDistance stays at MAX_VALUE and null is returned.
		double minDistance = Double.MAX_VALUE;
                Item nearest = null;
		Triple agentLoc = memory.getAgentLocation();

		for (Item e : memory.getSeeItems()) {
			/// not able to get powerups which are higher then 200 units
			if (e.location.z - agentLoc.z > 200)
				continue;

			// Distance is measured in plane, so height does not affect which item is nearest.
			double dist = Triple.distanceInPlane(e.location, agentLoc);
			if (dist < minDistance) {
				minDistance = dist;
				nearest = e;
			}
		}

		return nearest;
	}

	/**
	 * The strafe point lies 800 units to one side, at right angles to the enemy direction, plus
	 * 100 units toward the enemy when beyond the weapon's first optimal distance, or 100 back
	 * otherwise. E.g. with the enemy along +x and far, the point is (+100, ±800) from the bot.
	 */
	protected Triple getStrafeLocation(Triple enemyLoc, AddWeapon weapon) {
                WeaponStats ws = WeaponStats.getWeaponStats(weapon.getWeaponType());
                
		Triple direction = Triple.subtract(enemyLoc,
				memory.getAgentLocation()).normalize();
		// keep the last strafe location while it is fresh and the enemy is not close
		if (lastStrafeLoc != null
				&& !(Triple.distanceInSpace(enemyLoc,
                                memory.getAgentLocation()) < 150)
                                && lastStrafeTime >= getCurrentTime() - 10)
		{			
			return lastStrafeLoc;
		}
		
		Triple strafeLoc = new Triple();		
                
                if (Triple.distanceInSpace(enemyLoc, memory.getAgentLocation()) > ws.getFirstOptimalDistance())
                {
                    // Random side choice, so the strafing pattern is not predictable.
                    if (random.nextInt(2) == 0)
                    {
                        strafeLoc.x = memory.getAgentLocation().x 
                                + 100*direction.x
                                + 800*(-direction.y);
                        strafeLoc.y = memory.getAgentLocation().y 
                                + 100*direction.y
                                + 800*(direction.x);
                        strafeLoc.z = memory.getAgentLocation().z;
                    } else {
                        strafeLoc.x = memory.getAgentLocation().x 
                                + 100*direction.x
                                + 800*(direction.y);
                        strafeLoc.y = memory.getAgentLocation().y 
                                + 100*direction.y                                
                                + 800* (-direction.x);
                        strafeLoc.z = memory.getAgentLocation().z;
                    }                    
                }
                else
                {                    
                    if (random.nextInt(2) == 0)
                    {
                        strafeLoc.x = memory.getAgentLocation().x 
                                - 100*direction.x
                                + 800*(-direction.y);
                        strafeLoc.y = memory.getAgentLocation().y 
                                - 100*direction.y
                                + 800*(direction.x);
                        strafeLoc.z = memory.getAgentLocation().z;
                    } else {
                        strafeLoc.x = memory.getAgentLocation().x 
                                - 100*direction.x
                                + 800*(direction.y);
                        strafeLoc.y = memory.getAgentLocation().y 
                                - 100*direction.y                                
                                + 800* (-direction.x);
                        strafeLoc.z = memory.getAgentLocation().z;
                    }
                }
                
		lastStrafeLoc = strafeLoc;
		lastStrafeTime = getCurrentTime();
		return strafeLoc;
	}

	/**
	 * Do some evasive movement and shooting with an optimal weapon. If the Bot
	 * does not see any enemy, get to his last predicted location
	 * and shoot at the place without strafing
	 */
	protected void modeAttack() {
		// With no enemy in sight the bot runs to the predicted position and fires there with the
		// flak cannon's primary fire or the assault rifle's alternate fire.
		if (!memory.getSeeAnyEnemy()) {
			gameMap.safeRunToLocation(predictor.getLastPosition());
			// TODO - use other weapons depending on distance to enemy
			if (memory.hasWeaponOfType(ItemType.FLAK_CANNON)) {
				if (memory.getCurrentWeapon().getWeaponType() != ItemType.FLAK_CANNON)
					body.changeWeapon(memory
							.getWeapon(ItemType.FLAK_CANNON));
				if (memory.getAgentAmmo() > 0)
					body.shoot(predictor.getLastPosition());
				else
					body.stopShoot();
			} else if (memory.hasWeaponOfType(ItemType.ASSAULT_RIFLE)) {
				if (memory.getCurrentWeapon().getWeaponType() != ItemType.ASSAULT_RIFLE)
					body.changeWeapon(memory.getWeapon(ItemType.ASSAULT_RIFLE));
				if (memory.getAgentAlternativeAmmo() > 0)
					body.shootAlternate(predictor.getLastPosition());
				else
					body.stopShoot();
			} else {
				body.stopShoot();
			}
		} else {
			Player p = memory.getSeeEnemy();

			// Evaluate which weapon to use
			AddWeaponMode selectedWeapon = WeaponStats.getBestWeapon(
					memory.getAgentLocation(), predictor.getLastPosition(),
					memory.getAllWeapons(), log);
                        // alternative stays false, so predictions are always made for primary
                        // fire.
                        boolean alternative = false;
			
			Triple strafeLoc = getStrafeLocation(p.location, memory.getCurrentWeapon());
                        Triple shootLocation = null;
                        if (selectedWeapon.weapon != null) {
                            if (selectedWeapon.weapon.getWeaponType() != memory.getCurrentWeapon().getWeaponType())
                                body.changeWeapon(selectedWeapon.weapon);
                            // The prediction may be null; the bot then aims at the player's
                            // current location.
                            shootLocation = predictor.getFuturePosition(memory.getAgentLocation(),
					selectedWeapon.weapon.getWeaponType(), alternative);

                                // rockets - aim below the predicted location
                                if (shootLocation != null
                                        && selectedWeapon.weapon.getWeaponType() == ItemType.ROCKET_LAUNCHER)
                                        shootLocation.z -= 30.0;
                        }

                        log.info("Strafe" + strafeLoc.toString());
			if (shootLocation != null) {
                                log.info("Shoot" + shootLocation.toString());
				body.strafeToLocation(strafeLoc,  shootLocation);
				body.shoot(shootLocation);
			} else {
                                log.info("Shoot to player" + p.location.toString());
				body.strafeToLocation(strafeLoc,  p.location);
				body.shoot(p.location);
			}
                                
					
		}
	}
        
        protected void modeGetItem(Item item) {
            gameMap.safeRunToLocation(item.location);

            // An item reached through being stuck gets its nav point marked unreachable, so it is
            // not chased again.
            if (gotStuck())
                    navigation.setNavPointUnreachable(item.navPoint);
        }        

	/**
	 * Follows the goals set by {@link RetreatThought}. When the Bot got stuck,
	 * the goal of the current thought is marked unreachable. Without any goal
	 * the Bot jumps around.
	 */
	protected void modeRetreat() {
            if (higherLevelGoal1 == null)
                doCrazyJumps();
            else {
                if (gotStuck()) {                       
                    // Locking intelligence keeps the current thought from changing between reading
                    // and using it; the cast expects a RetreatThought.
                    synchronized (intelligence) {
                        RetreatThought t = ((RetreatThought) intelligence.getCurrentThought());

                        if (t != null)
                            t.setGoalUnreachable();
                    }
                }
                
                followIntelligence();
            }                
	}

	public void resetStuck() {
		wasStuck = true;
	}

	/**
	 * Change the current agent's action and log the change.
	 * 
	 * @param action
	 *            one of the {@code int} action constants
	 */
	private void actionChange(int action) {
		if (currentAction == action)
			return;

		switch (action) {
		case ATTACK:
			log.info("Attacking");
			break;
		case RETREAT:
			log.info("Retreating...");
			break;
		case HIDE:
			log.info("Going to hide somewhere");
			break;
		case COLLECT:
			log.info("Collection");
			break;
		case GETITEM:
			log.info("I see item");
			break;
		}
		currentAction = action;
		// Every mode change resets the stuck flag, so stuck detection starts fresh for the new
		// action.
		wasStuck = true;
	}

	/**
	 * "Do something happy, do something which is funny, just do not stand
	 * still."
	 */
	private void doCrazyJumps() {
		// do this not so often so that animation is well seen
		if (getCurrentTime() % 5 != 0)
			return;

		Triple direction = new Triple(1 - 2 * random.nextDouble(), 1 - 2
				* random.nextDouble(), 0);
		body.jump();
		body.dodge(direction);
	}

	class DecisionPair {
		public int action;
		public int ambition;

		public DecisionPair(int ac, int am) {
			action = ac;
			ambition = am;
		}
	}

	/**
	 * Choose what to do at this moment
	 */
	protected void doLogic() {
		ArrayList<DecisionPair> want = new ArrayList<DecisionPair>();
		// A seen enemy gives ambition 100; otherwise lastSeen, which drops by 3 per tick from 100,
		// so the bot keeps attacking for a while after the enemy is lost.
		want.add(new DecisionPair(ATTACK, (memory.getSeeAnyEnemy() ? 100
				: lastSeen)));

		// Health 90 gives 0 and health 40 gives 100; having no loaded weapon adds 100.
		want.add(new DecisionPair(RETREAT, 180
				- 2 * ((Integer) memory.getHealth().getFlag())
				+ (memory.hasAnyLoadedWeapon() ? 0 : 100)));
		want.add(new DecisionPair(HIDE, (memory.getHearNoise() ? 50 : 0)));
		want.add(new DecisionPair(COLLECT, 10));

		Item item = getSeeNearestItem();
		if (item != null)
			want.add(new DecisionPair(GETITEM, (int) (30000.0 / Triple
					.distanceInSpace(memory.getAgentLocation(),
					item.location))));

		// highest ambition first
		Collections.sort(want, new Comparator() {

			public int compare(Object o1, Object o2) {
				return ((DecisionPair) o2).ambition
						- ((DecisionPair) o1).ambition;
			}
		});

		// lastSeen is refreshed after ATTACK's ambition was computed, so it affects the next tick
		// only.
		if(memory.getSeeEnemy() != null ) {
			predictor.addPosition(memory.getSeeEnemy().location);
			lastSeen = 100;
		}

		actionChange(want.get(0).action);

		// HIDE and COLLECT have no branch here, so choosing them only logs the mode change.
		switch (want.get(0).action) {
		case ATTACK:
			modeAttack();
			break;
		case RETREAT:
                        intelligence.runThought(RetreatThought.class);
			modeRetreat();
			break;
		case GETITEM:
			modeGetItem(item);
			break;
		}

		// check whether the bot does not lay somewhere "looking at the game"
		if (getCurrentTime() % 20 == 0) {
			if (!isStuck())
				wasStuck = false;

                        // The sample is taken after the mode ran, so the check sees the result of
                        // this tick's movement.
                        lastLoc2 = lastLoc1;
			lastLoc1 = memory.getAgentLocation();
		}

		lastSeen = lastSeen - 3;
		time++;

	}

	protected void prePrepareAgent() throws PogamutException {
	}

	protected void postPrepareAgent() throws PogamutException {
		// Old rays are removed before the four dodge rays are registered, so ids do not clash with
		// earlier traces.
		body.initializer.setBotSkillLevel(3);

                /// remove false traces, if there were some
                body.removeAllRaysFromAutoTrace();

		// check position to the left
		body.addRayToAutoTrace(TRACE_LEFT, new Triple(0, -1, 0), 100, true, false);
		// check position to the right
		body.addRayToAutoTrace(TRACE_RIGHT, new Triple(0, 1, 0), 100, true, false);
		// check position forward
		body.addRayToAutoTrace(TRACE_FORWARD, new Triple(1, 0, 0), 100, true, false);
		// check position backward
		body.addRayToAutoTrace(TRACE_BACK, new Triple(-1, 0, 0), 100, true, false);
                
                // Registering the listener gives this bot noise, kill and projectile messages
                // through receiveMessage.
                body.addRcvMsgListener(this);
                
                // getNavigation returns null until this line has run.
                navigation = new ThinkNavigation(this);
	}

        public void receiveMessage(RcvMsgEvent e)
        {
            switch (e.getMessage().getType()) {
                case HEAR_NOISE:
                    lastHeardNoiseRot = ((HearNoise) e.getMessage()).rotation;
                    break;
                case HEAR_PICKUP:
                    lastHeardNoiseRot = ((HearPickup) e.getMessage()).rotation;
                    break;
                case BOT_KILLED:
                    // Thoughts are cleared on death, so no retreat path carries over to the next
                    // life.
                    intelligence.clear();
                    break;
                
                case INCOMMING_PROJECTILE:
                    
                    /**
                     * Jump and dodge aside to a side where the trace ray
                     * does not hit anything.
                     */
                    Triple rot = memory.getAgentRotation().normalize();
                    Triple loc = memory.getAgentLocation();
                    Triple rotPlus = new Triple(-rot.y * 200, rot.x * 200, rot.z);
                    Triple rotMinus = new Triple(rot.y * 200, -rot.x * 200, rot.z);

                    // The bot always jumps. It then dodges to the first side whose ray hits
                    // nothing, trying a random side first; when both sides are blocked it only
                    // jumps.
                    body.jump();

                    if (random.nextInt(2) == 0) {
                        if (!memory.getAutoTraceByID(TRACE_LEFT).result) {
                                body.dodge(new Triple(0, -1, 0));
                        } else if (!memory.getAutoTraceByID(TRACE_RIGHT).result) {
                                body.dodge(new Triple(0, 1, 0));
                        }
                    } else {
                        if (!memory.getAutoTraceByID(TRACE_RIGHT).result) {
                                body.dodge(new Triple(0, 1, 0));
                        } else if (!memory.getAutoTraceByID(TRACE_LEFT).result) {
                                body.dodge(new Triple(0, -1, 0));
                        }
                    }                    
                    
                    break;
            }
        }

	protected void shutdownAgent() throws PogamutException {
                // The navigation updater is stopped before the thoughts are cleared.
                navigation.killUpdator();
                
		// clear all thoughts
		intelligence.clear();
	}
        
        public static void main(String[] args) {

	}


}
