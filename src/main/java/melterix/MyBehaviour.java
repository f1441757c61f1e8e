package melterix;

import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.AutoTraceRay;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * 
 *         The behaviour uses the field Triple MARK: current target of strafing
 *         (used by action_turnAndStrafe) and Triple direction: item the bot
 *         runs for (set by action_lookAround)
 * 
 */
public class MyBehaviour extends JavaBehaviour {

	// ///////////////////////////////////////////////////////////////////////////////
	// Interface to Ray Traces sensors
	public enum Ray {

		/**
		 * Vectors are relative to the bot: (1,2,0) and (1,-2,0) point about 63 degrees off
		 * forward, not 30, and (0,±1,0) point sideways; ids 1 to 4 are the keys used by
		 * sense_hasNearCover.
		 */
		LEFT30_1000(1, new Triple(1.0, 2.0, 0.0), 1000), LEFT90_1000(2,
				new Triple(0.0, 1.0, 0.0), 1000), RIGHT30_1000(3, new Triple(
				1.0, -2.0, 0.0), 1000), RIGHT90_1000(4, new Triple(0.0, -1.0,
				0.0), 1000);

		// / Ray vector is just a relative specification of a ray.
		private int id;
		private Triple vector;
		private double length;

		Ray(int id, Triple vector, double length) {
			this.id = id;
			this.vector = vector;
			this.length = length;
		}

		public int getId() {
			return id;
		}

		public Triple getVector() {
			return vector;
		}

		public double getLength() {
			return length;
		}
	}

	/**
	 * This class inherits from rcvMsgListener which means that there is one
	 * method which can be called when a message of a registered type has come
	 * to the bot: receiveMessage(RcvMsgEvent);
	 */
	protected class RayTraces implements RcvMsgListener {

		public RayTraces() {
		}

		// ///////////////////////////////////////
		// A list of traces
		// //////////////////////////////////////
		private Map<Integer, AutoTraceRay> traces = new HashMap<Integer, AutoTraceRay>();

		// Register all rays for auto tracing and start listening for results
		public void botInit() {
			log.info("RayTraces.botInit(): called");
			bot.getBody().startAutoTrace();
			bot.getBody().removeAllRaysFromAutoTrace();

			// Each ray gets an empty AutoTraceRay placeholder, so getTrace and the snapshot never
			// return null for a known id before the first result arrives.
			for (Ray ray : Ray.values()) {
				bot.getBody().addRayToAutoTrace(ray.getId(), ray.getVector(),
						ray.getLength(), false, false);
				// initialize all traces
				traces.put(ray.getId(), new AutoTraceRay());
			}
			bot.getBody().addTypedRcvMsgListener(this,
					MessageType.AUTO_TRACE_RAY);

			// configure tracing
			bot.getBody().moveInch();
			// Tracing is switched off, then on after 200 ms; the sleep blocks the calling thread,
			// and an interrupt only shortens the wait.
			bot.getBody().configureAutoTrace(false);

			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}
			bot.getBody().configureAutoTrace(true);

		}

		/**
		 * This method is a receiving interface... it is invoked each time a
		 * message of registered type comes to the bot
		 * 
		 * @param e
		 *            Received message of registered type
		 */
		@Override
		public void receiveMessage(RcvMsgEvent e) {
			AutoTraceRay ray = e.getMessage();
			try {
				synchronized (traces) {
					// The message's UnrealID must parse as the integer ray id; a non-numeric id is
					// logged and the message dropped.
					traces.put(Integer.parseInt(ray.UnrealID), ray);
				}
			} catch (Exception ex) {
				log.severe(ex.getMessage());
			}

		}

		public AutoTraceRay getTrace(Ray ray) {
			synchronized (traces) {
				return traces.get(ray.getId());
			}
		}

		/**
		 * Returns a copy so callers can iterate without holding the lock while receiveMessage
		 * keeps updating.
		 */
		public Map<Integer, AutoTraceRay> getTraceSnapshot() {
			synchronized (traces) {
				return new HashMap<Integer, AutoTraceRay>(traces);
			}
		}
	};

	protected RayTraces traces = new RayTraces();

	// ///////////////////////////////////////////////////////////////////////////////

	/**
	 * 
	 * @param name
	 *            Name of the behaviour (probably not needed, can be the same
	 *            for all behaviours)
	 * @param log
	 *            This is a logger that can be used to write down logs and
	 *            messages (and shared by the whole bot) - you can simply use
	 *            log.info(message) or log.severe(message)
	 * @param bot
	 *            A reference to the main bot - with this reference you can use
	 *            all parameter passing and actions
	 */
	public MyBehaviour(String name, Logger log, SPoshBot bot) {
		super(name, log, bot);
	}
	/**
	 * Behaviour state shared between senses and actions across plan cycles; enemy, drive, MARK and
	 * direction persist until explicitly cleared.
	 */
	boolean hit ;
	boolean init = true;
	int health_level = 70;
	int strafe;
	int look;
	int find_med = 0;

	Player enemy;
	public ArrayList<Item> medkitToRun;
	Triple MARK;
	Triple hide_position;
	Triple drive;
	Triple direction;

	// Sensors (senses)
	// ======================================================================

	// if near death - create a list of medkits to run for; a reached
	// medkit target (drive) is cleared

	public boolean sense_nearDeath() {
		// Lazily created so action_findMeds never sees a null list after this sense has run once.
		if (medkitToRun == null) {
			medkitToRun = new ArrayList<Item>();
		}

		// A reached medkit target, within 80 units, is dropped before the health check so it is
		// cleared even when health is fine.
		if (drive != null
				&& Triple.distanceInSpace(drive,
						bot.getMemory().getAgentLocation()) < 80) {
			drive = null;
		}

		// Health above 70 means not near death; at exactly 70 or below the medkit list is rebuilt
		// every call.
		if (bot.getMemory().getAgentHealth() > health_level) {
			return false;
		}

		medkitToRun.clear();

		log.severe("I'am near death.");
		if (bot.getMemory().getSeeAnyHealth()) {
			log.info("I see any MEDKIT!");
			medkitToRun.add(bot.getMemory().getSeeHealth());
		} else {
			// Replaces the list object rather than filling it, so the earlier clear only matters
			// in the visible-medkit branch.
			medkitToRun = bot.getMap().nearestHealth(25,2);
			log.info("Try to choose nearest MEDKIT.");
		}

		return true;
	}

	// Return true if an enemy is seen and update the enemy variable; stop
	// shooting when no enemy is seen

	public boolean sense_seeTarget() {
		if (bot.getMemory().getSeeAnyEnemy()) {
			enemy = bot.getMemory().getSeeEnemy();
			// Turns toward every seen enemy as a side effect of sensing.
			bot.getBody().turnToLocation(enemy.location);
		} else if (bot.getMemory().isShooting()) {
			log.info("Enemy runs away: stop shooting.");
			bot.getBody().stopShoot();
		}

		return bot.getMemory().getSeeAnyEnemy();
	}

	// Return true, if there is a weapon better than what the bot currently has

	public boolean sense_hasBetterWeapon() {
		Triple botLoc = bot.getMemory().getAgentLocation();

		// Without a known enemy position there is nothing to compare weapons against.
		if (enemy == null || enemy.location == null) {
			return false;
		} else {
			AddWeapon candidate = bot.getMemory().getBetterWeapon(botLoc,
					enemy.location);
			if (candidate != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	// True if the bot is being damaged or a see a player that is in a
	// "critical angle"

	public boolean sense_isAttacked() {
		if (bot.getMemory().isBeingDamaged()) {
			return true;
		} else {
			// Overwrites enemy, possibly with null when none is seen.
			enemy = bot.getMemory().getSeeEnemy();
			if (enemy != null) {
				if (criticalAngle(enemy.location, enemy.getPlayerRotation(),
						bot.getMemory().getAgentLocation())
						) {
					log.info("I'm under attack.");
					return true;
				}
			} else {
				return false;
			}
		}
		return false;
	}

	// Return true if no enemy is seen (and stop shooting then), otherwise
	// update the enemy variable

	public boolean sense_notSeeTarget() {
		if (bot.getMemory().getSeeAnyEnemy()) {
			enemy = bot.getMemory().getSeeEnemy();
		} else {
			if (bot.getMemory().isShooting()) {
				log.info("Enemy runs away");
				bot.getBody().stopShoot();
			}
			return true;
		}
		return false;
	}

	// /Check if bot has rays that intersect in front of the bot with any
	// target, and would probably make him reasonably hidden
	public boolean sense_hasNearCover() {

		log.info("Searching for cover.");
		if (init)
		{
			init = false;
		}
		
		Triple BotLoc = bot.getMemory().getAgentLocation();
		// /Can't hide without target --------------------

		Triple enemy_position = new Triple(1, 0, 0);
		if (enemy != null) {
			enemy_position = enemy.location;
			bot.getBody().turnToLocation(enemy_position);
			Map<Integer, AutoTraceRay> rays = traces.getTraceSnapshot();
			for (AutoTraceRay ray : rays.values()) {
				log.info(ray.toString());
			}
			// Distance from bot to enemy, used below to scale the hide vector.
			double enemy_distance = Triple.vectorSize(Triple.subtract(BotLoc,
					enemy_position));
			Triple cover;
			Triple free_position;
			// RIGHT30 ray hit an obstacle
			if (rays.get(Ray.RIGHT30_1000.getId()).result) {
				cover = new Triple(
						rays.get(Ray.RIGHT30_1000.getId()).hitLocation);
				log.info("Cover at: [" + cover.x + "," + cover.y + ","
						+ cover.z + "]");
				// on right side there is possibly shorter free way
				if (rays.get(Ray.RIGHT90_1000.getId()).result) {
					free_position = new Triple(
							rays.get(Ray.RIGHT90_1000.getId()).hitLocation);
					free_position = Triple.subtract(free_position, BotLoc);
				}

				else {
					// No hit on the 90-degree ray means that side is free up to its 1000 ray
					// length.
					free_position = new Triple(0, -1000, 0);
				}
				log.info("Free position at: [" + free_position.x + ","
						+ free_position.y + "," + free_position.z + "]");
				hide_position = Triple.subtract(cover, enemy_position);
				// Hide behind the cover as seen from the enemy: the enemy-to-cover vector scaled, from the enemy.
				// Scale is d / (d - c/2), with c the bot-to-cover distance; d=600, c=400 gives
				// 600/400 = 1.5. When c reaches 2d the divisor is zero or negative: no cover.
				hide_position = Triple.add(enemy_position, Triple.multiplyByNumber(
						hide_position,
						(enemy_distance / (enemy_distance - Triple.subtract(
								cover, BotLoc).vectorSize() / 2))));
				log.info("Hide position at: [" + hide_position.x + ","
						+ hide_position.y + "," + hide_position.z + "]");
				// Cover counts only if it is nearer than 2d and the free sideways distance exceeds
				// the distance to the hide position.
				if (Triple.subtract(cover, BotLoc).vectorSize() < 2 * enemy_distance
						&& free_position.vectorSize() > Triple
						.subtract(hide_position, BotLoc).vectorSize()) {
					return true;
				}
			}
			// LEFT30 ray hit an obstacle
			if (rays.get(Ray.LEFT30_1000.getId()).result) {
				cover = new Triple(
						rays.get(Ray.LEFT30_1000.getId()).hitLocation);
				log.info("Cover at: [" + cover.x + "," + cover.y + ","
						+ cover.z + "]");
				// on left side there is possibly shorter free way
				if (rays.get(Ray.LEFT90_1000.getId()).result) {
					free_position = new Triple(
							rays.get(Ray.LEFT90_1000.getId()).hitLocation);
					free_position = Triple.subtract(free_position, BotLoc);
				}
				else {
					free_position = new Triple(0, 1000, 0);
				}
				log.info("Free position at: [" + free_position.x + ","
						+ free_position.y + "," + free_position.z + "]");
				hide_position = Triple.subtract(cover, enemy_position);
				hide_position = Triple.add(enemy_position, Triple.multiplyByNumber(
						hide_position,
						(enemy_distance / (enemy_distance - Triple.subtract(
								cover, BotLoc).vectorSize() / 2))));
				if (Triple.subtract(cover, BotLoc).vectorSize() < 2 * enemy_distance
						&& free_position.vectorSize() > Triple
						.subtract(hide_position, BotLoc).vectorSize()) {
					return true;
				}
			}

		} else {
			log.severe("Bug - can hide but not see enemy!");
		}
		return false;
	}

	public boolean sense_notShooting() {
		return !bot.getMemory().isShooting();
	}

	// Return true if an enemy is known

	public boolean sense_notKillEnemy() {
		return (enemy != null);
	}

	public boolean sense_canBoost() {
		return true;
	}

	public boolean sense_fail() {
		return false;
	}

	public boolean sense_succeed() {
		return true;
	}

	// Action
	// ===============================================================

	// go to global variable drive - mark for running
	public boolean action_findMeds() {
		while (true) {
			// Picks the next medkit, while the list has one, when there is none, when the current
			// one is reached, or after more than 100 runs toward it.
			if (!medkitToRun.isEmpty() && (drive == null
					|| Triple.distanceInSpace(drive,
							bot.getMemory().getAgentLocation()) < 80
					|| find_med > 100)) {
				drive = medkitToRun.remove(0).location;
				find_med = 0;
			} else {
				break;
			}
		}

		if (drive == null) {
			return false;
		}
		find_med++;
		log.info("Running for: MEDKIT " + drive);
		bot.getMap().safeRunToLocation(drive);

		return true;
	}

	// Change the weapon for the new one

	public boolean action_rearm() {
		log.info("Have better weapon: REARMING");
		AddWeapon weapon = bot.getMemory().getBetterWeapon(
				enemy.location,
				bot.getMemory().getAgentLocation());
		bot.getBody().changeWeapon(weapon);

		return true;
	}

	// Turn to the enemy (or around) and strafe to MARK, a new random MARK is
	// chosen when reached or after a few strafes
	public boolean action_turnAndStrafe() {
		Triple BotLoc = bot.getMemory().getAgentLocation();
		// Zeroing z makes the 80-unit reach test and new marks purely horizontal.
		BotLoc.z = 0; // Strafing in 2D
		if (bot.getMemory().getSeeAnyEnemy() == false) {
			bot.getBody().turnHorizontal(15);
		} else {
			bot.getBody().turnToLocation(bot.getMemory().getSeeEnemy().location);
		}

		Triple face = Triple.rotationAsVectorUTUnits(bot.getMemory()
				.getAgentRotation());

		if (direction != null) { // bot wants to go in the direction (after
									// weapon/ammo/...)
			MARK = new Triple(direction);
			direction = null; // MARK keeps it for next turns
		} else if ((MARK == null)
				|| (Triple.subtract(BotLoc, MARK).vectorSize() < 80)
				|| (strafe > 5)) {
			// Each axis gets a random sign and 150 to 450 units of offset, so the new mark is
			// always at least 150 units away on both x and y.
			MARK = Triple.add(BotLoc, new Triple(Math.signum(Math.random()
					- (0.5)) * (150 + Math.random() * 300), Math.signum(Math
					.random() - (0.5)) * (150 + Math.random() * 300), 0));
			// With no enemy the bot strafes facing the opposite way after choosing a new mark.
			face = new Triple(-face.x, -face.y, -face.z);
			strafe = 0;
		} else {
			strafe++;
		}

		log.info("MARK at: [" + MARK.x + "," + MARK.y + "," + MARK.z + "]");
		if (bot.getMemory().getSeeAnyEnemy() == false) {
			bot.getBody().strafeToLocation(MARK, Triple.add(BotLoc, face));
		} else {
			bot.getBody().strafeToLocation(MARK, bot.getMemory().getSeeEnemy().location);

		}
		return true;
	}

	// Strafe to the hiding position facing the enemy
	public boolean action_hide() {
		if (enemy != null) {
			bot.getBody().strafeToLocation(hide_position, enemy.location);
		}

		return true;
	}

	// Shoot enemy over the visual
	public boolean action_shootTarget() {
		bot.getBody().shoot(enemy);
		return true;
	}

	// Run to the enemy

	public boolean action_huntEnemy() {
		// Closer than 150 units the bot turns in place instead of running.
		if (Triple.distanceInSpace(bot.getMemory().getAgentLocation(),
				enemy.location) > 150) {
			bot.getBody().runToLocation(enemy.location);
		} else {
			bot.getBody().turnHorizontal(30);
		}
		return true;
	}

	// Choose a known item to go for (stored in direction) and run to it
	public boolean action_lookAround() {
		log.info("Looking around: " + look);
		// Check for ammo first
		ArrayList<Ammo> ammos = bot.getMemory().getKnownAmmos();
		ArrayList<Weapon> weapons = bot.getMemory().getKnownWeapons();
		ArrayList<Armor> armors = bot.getMemory().getKnownArmors();
		ArrayList<Health> healths = bot.getMemory().getKnownHealths();

		if (direction == null) {
			bot.getMemory().getAgentAmmo();
			if (ammos != null && (!bot.getMemory().hasLoadedWeapon() || bot.getMemory()
					.getAgentAmmo() < 15)) {
				log.info("Running for Ammo");
				// Selection is random: the first candidate is accepted with probability k, and
				// every skip multiplies k by 2.1. With 2 weapons k starts at 0.25, then 0.525,
				// then 1.1, so later items are nearly always tried.
				double k = 1 / Math.pow(2, bot.getMemory().numberOfWeapons());
				for (Ammo ammo : ammos) {
					if (Math.random() > k) {
						k = k * 2.1;
						continue;
					}

					if (bot.getMemory().isAmmoSuitable(ammo)) {
						direction = new Triple(ammo.location);
						break;
					}
				}
			} else if (weapons != null && bot.getMemory().numberOfLoadedWeapons() < 4) {

				log.info("Running for Weapon");
				double k = 1 / Math.pow(
						2,
						weapons.size()
								- bot.getMemory().numberOfWeapons());
				for (Weapon weapon : weapons) {
					if (Math.random() > k) {
						k = k * 2.1;
						continue;
					}

					if (bot.getMemory().hasWeaponOfType(weapon.weaponType)) {
						continue;
					}
					direction = new Triple(weapon.location);
					look = 0;
					break;
				}

			} else if ((armors != null) && (bot.getMemory().getAgentArmor() < 50)) {
				log.info("Running for Armor");
				double k = 1 / Math.pow(2, armors.size());
				for (Armor armor : armors) {
					if (Math.random() > k) {
						k = k * 2.1;
						continue;
					}
					if (bot.getMemory().getAgentArmor() < armor.strenght) {

						direction = new Triple(armor.location);
						look = 0;
						break;
					}
				}
			} else if (healths != null) {
				
				double k = 1 / Math.pow(2, healths.size());
				for (Health h : healths) {
					if (Math.random() > k) {
						k = k * 2.1;
						continue;
					}
					if (h.boostable) {
						direction = new Triple(h.location);
						break;
					}
				}
			}
			look = 0;
			return true;
		} else {
			look++;
			bot.getMap().safeRunToLocation(direction);
			// The item target is dropped once within 50 units or after more than 100 attempts.
			if (Triple.distanceInSpace(bot.getMemory().getAgentLocation(),
					direction) < 50 || look > 100) {
				direction = null;
				return true;
			}
		}

		return true;
	}
	
	// Empty bahaviuor - does nothing
	public boolean action_doNothing() {
		return true;
	}

	// For attack detection
	private boolean criticalAngle(Triple enemyLocation,
			Triple enemy_face, Triple my_pos) {
		// Turns the enemy rotation into a facing vector and measures the angle between it and the
		// bot-to-enemy offset, ignoring height.
		enemy_face = Triple.rotationAsVectorUTUnits(enemy_face);
		Triple botToEnemy = Triple.subtract(enemyLocation, my_pos);
		botToEnemy.z = 0;
		double angle = Triple.angle(botToEnemy, enemy_face);
		double distance = botToEnemy.vectorSize();
		// Since botToEnemy points from the bot to the enemy, an angle near pi means the enemy
		// faces the bot. (pi - angle) * distance is roughly the sideways miss; under 80 units
		// counts as aimed, e.g. 0.05 rad at 1000 units gives 50.
		if ((Math.PI - angle) * distance < 80)
			return true;

		return false;
	}
}
