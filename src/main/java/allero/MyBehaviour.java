package allero;

import cz.cuni.pogamut.Client.AgentBody;
import cz.cuni.pogamut.Client.AgentMemory;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Extra;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.pogamut.introspection.PogProp;
import cz.cuni.sposhBot.java.JavaBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MyBehaviour extends JavaBehaviour {

	/* variables */
	protected Player enemy = null; // visible enemy (the closest one or recently
									// spotted received)
	protected Player remembered_enemy = null; // last seen enemy, used to
												// specify we're following

	protected ArrayList<Item> mem_healths;

	protected ArrayList<Weapon> mem_weapons;

	protected ArrayList<Ammo> mem_ammos;

	protected Listener EListener;

	protected long pursuit_start = 0; // time when we lost sight of enemy

	protected long not_moved_start = System.currentTimeMillis();
	protected Triple possibly_stuck_at = new Triple(0, 0, 0);

	protected Item interesting_item = null;

	protected Item chosen_medkit = null;

	protected boolean dodge_left = false;

	protected boolean should_look_behind = false;

	@PogProp
	protected boolean fire_at_will = true;

	protected boolean bumped = false;

	@PogProp
	protected int agent_health = 100;

	protected boolean should_immediately_dodge;

	/**
	 * @param name
	 * @param log
	 * @param bot
	 */
	public MyBehaviour(String name, Logger log, Main bot) {
		super(name, log, bot);
		memory = bot.getMemory();
		body = bot.getBody();
		agent = bot;

		// Called here and again from postPrepareAgent, because the known item lists may still be
		// empty before the agent is prepared.
		InitItemsMemory();
		EListener = new Listener();
	}

	AgentMemory memory = null;

	AgentBody body = null;

	Main agent = null;

	/**
	 * Creates lists of all items in the map.
	 */
	protected void InitItemsMemory() {
		log.warning("InitItemsMemory");
		mem_ammos = memory.getKnownAmmos();
		mem_weapons = memory.getKnownWeapons();
		mem_healths = memory.getKnownItemsOfType(MessageType.HEALTH);
		// Armor is appended to the health list, so mem_healths holds both kinds and flee or medkit
		// search may pick armor.
		mem_healths.addAll(memory.getKnownItemsOfType(MessageType.ARMOR));
	}

	/** ACTIONS **/
	
	/**
	 * Dodges alternately to the left or right without forward deviation
	 * @return always true
	 */
	public boolean action_dodge_to_side(){
		dodge_to(0f);
		return true;
	}
	
	/**
	 * Jumps twice, this is one of neccessities to climb some ledges
	 * @return always true
	 */
	public boolean action_double_jump(){
		body.doubleJump();
		return true;
	}

	/**
	 * Turns around. Executed when bot was damaged or heard noise
	 * 
	 * @return always true
	 */
	public boolean action_look_behind() {
		if (should_look_behind) {
			should_look_behind = false;
			// 179 rather than 180 keeps the turn direction unambiguous.
			body.turnHorizontal(179); // almost 180 degrees
		}
		return true;
	}

	public boolean action_choose_enemy() {
		if (memory.getSeePlayers().size() == 0) {
			if (enemy != null) {
				log.warning("I dont see enemy: " + enemy.name);
				pursuit_start = System.currentTimeMillis();
				remembered_enemy = enemy;
				enemy = null;
			}
			body.stopShoot();
			return false;
		}

		List<Player> players = memory.getSeePlayers();

		// get closest player
		Player closest_player = null;
		// Distance is recomputed with swapped arguments; the result is the same since distance is
		// symmetric.
		double closest_player_distance = 0;
		double distance = 0;
		for (Player player : players) {
			distance = Triple.distanceInSpace(player.location, memory.getAgentLocation());
			if (closest_player == null || distance < closest_player_distance) {
				closest_player = player;
				closest_player_distance = Triple.distanceInSpace(memory
						.getAgentLocation(), player.location);
			}
		}

		// Switches to the closest player only when it is nearer than half the current enemy's
		// distance, e.g. enemy at 200 is kept unless the closest is under 100 away.
		if (enemy == null || (enemy != null && 2 * Triple.distanceInSpace(
				closest_player.location, memory.getAgentLocation()) < Triple
				.distanceInSpace(enemy.location, memory
						.getAgentLocation()))) {
			enemy = closest_player;
		}

		return enemy != null;
	}

	/**
	 * jump and dodge. used when received message "IncommingProjectile"
	 * 
	 * @return always true
	 */
	public boolean action_dodge_bullets() {
		// Clearing the flag here as well stops the sense from re-triggering a second dodge for the
		// same projectile.
		should_immediately_dodge = false;
		action_dodge_to_side();
		body.jump();
		return true;
	}

	/**
	 * Some movement is better than staing at one place while fighting.
	 * 
	 * @return always true
	 */
	public boolean action_attack_dodge() {
		dodge_to(1f);
		return true;
	}

	/**
	 * Executed when the enemy is specified
	 * 
	 * @return false if there is no enemy
	 */
	public boolean action_fire_at_enemy() {
		if (enemy == null) {
			return false;
		}
		log.warning("Action; Firing on enemy: " + enemy.name);

		// possible replacement for current weapon
		AddWeapon possible_weapon = memory.getBetterWeapon(memory
				.getAgentLocation(), enemy.getLocation());

		if (possible_weapon != null && possible_weapon.isLoaded()) {
			body.changeWeapon(possible_weapon);
			log.info("pos_weapon: " + possible_weapon.isLoaded() + " has "
					+ possible_weapon.currentAmmo);
		} else {
			log.info("No better weapon");
		}

		// Falls back to the shield gun's alternate fire when out of ammo, as long as the shield
		// charge is above 50.
		if (memory.getCurrentWeapon().isLoaded() ) {
			log.warning("Weapon loaded");
			body.shoot(enemy);
		} else {
			log.warning("Weapon not loaded");
			if (sense_shield_is_cooled_down()) {
				action_use_shield();
			}
		}

		return true;
	}

	/**
	 * use shield gun
	 * 
	 * @return always true
	 */
	public boolean action_use_shield() {
		body.changeWeapon(memory.getWeapon(ItemType.SHIELD_GUN));
		body.shootAlternate(enemy);
		return true;
	}

	/** ENDACTIONS **/

	/** SENSES **/
	
	/**
	 * Bump sensing is disabled.
	 * 
	 * @return always false
	 */
	public boolean sense_bumped() {
		return false;
	}

	/**
	 * realized when dodges are necessity.
	 * 
	 * @return yes -> no
	 */
	public boolean sense_should_immediately_dodge() {
		// One-shot flag: reading it resets it, so each projectile message yields at most one true.
		boolean ret = should_immediately_dodge;
		should_immediately_dodge = false;
		return ret;
	}

	/**
	 * Looking behind when got damaged or heard noise set a flag *
	 * "should_look_behind". until this flag is set, update it
	 * 
	 * @return
	 */
	public boolean sense_should_look_behind() {
		if (should_look_behind) {
			// The flag stays set only while no players are visible; seeing anyone cancels the look
			// behind.
			if (memory.getSeePlayers().size() == 0) {
				return true;
			}
		}
		should_look_behind = false;
		return false;
	}

	/**
	 * Testing, if shield gun is loaded
	 * 
	 * @return
	 */
	public boolean sense_shield_is_cooled_down() {
		return memory.getWeapon(ItemType.SHIELD_GUN).currentAmmo > 50;
	}

	/**
	 * Detects that the agent has stayed within 50 units for over 2 seconds.
	 * 
	 * @return
	 */
	public boolean sense_stuck() {
		// Within 50 units of the anchor point, it reports stuck after more than 2000 ms; moving
		// further resets the anchor and the timer.
		if (Triple.distanceInSpace(possibly_stuck_at, memory.getAgentLocation()) < 50) {
			if (System.currentTimeMillis() - not_moved_start > 2000) {
				return true;
			}
			return false;
		}
		possibly_stuck_at = memory.getAgentLocation();
		not_moved_start = System.currentTimeMillis();
		return false;
	}

	/**
	 * try to find good medkit to get behind player. Or just run away.
	 * 
	 * @return false if there is no enemy, otherwise true
	 */
	public boolean action_flee_fighting() {
		if (enemy == null) {
			return false;
		}

		Triple agent_loc = memory.getAgentLocation();

		// needed to find minimum of this dot product
		if (chosen_medkit == null
				|| Triple.distanceInSpace(agent_loc, chosen_medkit.location) < 50) {
			double dot = 0;
			double min_dot = 0;
			chosen_medkit = null;
			for (Item health : mem_healths) {
				// Dot product of the agent-to-enemy vector with the agent-to-item vector, minimum
				// kept; an item near by but not seen (taken) is passed over.
				dot = Triple.subtract(enemy.location, agent_loc).dot(
						Triple.subtract(health.location, agent_loc));

				if (!(Triple.distanceInSpace(agent_loc, health.location) < 100 && memory
						.getSeeHealth(health.UnrealID) == null)
						&& (chosen_medkit == null || dot < min_dot)) {
					min_dot = dot;
					chosen_medkit = health;
				}
			}
		}

		if (chosen_medkit != null) {
			log.severe("RUNNING TO MEDPAK at "
					+ chosen_medkit.location.toString() + "!!!!");
			agent.gameMap.safeStrafeToLocation(chosen_medkit.location,
					enemy.location);
		} else {
			log
					.severe("NO MEDPAK FOUND!!!! JUST BACKPEDALLING");
			// Without a medkit, the target lies the enemy's distance beyond the agent, away from
			// the enemy.
			Triple strafe_target = Triple.add(agent_loc, Triple.subtract(agent_loc, enemy.location));
			body.strafeToLocation(strafe_target, enemy.location);
		}
		return true;
	}

	/**
	 * striving for extras goals
	 * 
	 * @return always true
	 */
	public boolean action_getExtra() {
		Extra seeExtra = memory.getSeeExtra();
		if (seeExtra != null) {
			// Extra is cast through Object to reach the location field of Item.
			agent.gameMap.safeRunToLocation(((Item) (Object) seeExtra).location);
		}
		return true;

	}

	/**
	 * if seen enemy, then run after him
	 * 
	 * @return whether the run to the remembered enemy was started
	 */
	public boolean action_pursue() {
		log.info("Pursuit");
		return remembered_enemy != null
				&& agent.gameMap.safeRunToLocation(remembered_enemy.location);
	}

	/**
	 * sense if pursuit is possible and if it makes sense
	 * 
	 * @return
	 */
	public boolean sense_pursuit_possible() {
		String logline = "Sense pursuit possible: ";
		if (remembered_enemy != null) {
			// Pursuit ends when the remembered enemy's location is within 50 units of the agent or
			// more than 7000 ms have passed since sight was lost.
			if (Triple.distanceInSpace(remembered_enemy.location,
					(Triple) memory.getLocation().getFlag()) < 50
					|| System.currentTimeMillis() - pursuit_start > 7000) {
				remembered_enemy = null;
				pursuit_start = 0;
				log.info(logline + "false");
				return false;
			} else {
				log.info(logline + "true");
				return true;
			}
		}

		log.info(logline + "false");
		return false;
	}

	public boolean sense_see_extra() {
		return memory.getSeeAnyExtra();
	}

	/**
	 * heuristic, whether the agent should seek for enemy
	 * 
	 * @return current weapons > 4 and health > 50
	 */
	public boolean sense_should_be_aggressive() {
		return sense_enough_weapons() && memory.getAgentHealth() > 50;
	}

	/**
	 * Sense if agent has nice weapons
	 * 
	 * @return current weapons > 4
	 */
	public boolean sense_enough_weapons() {
		log.warning("Sense: enough weapons"
				+ (memory.getAllWeapons().size() > 4));
		return memory.getAllWeapons().size() > 4;
	}

	/**
	 * Sense if he thinks he has enough life to continue in logic
	 * 
	 * @return
	 */
	public boolean sense_enough_life() {
		log.warning("Sense: enough life "
				+ (((Integer) memory.getHealth().getFlag()) > 30));
		return ((Integer) memory.getHealth().getFlag()) > 30;
	}

	/**
	 * Set target to enemy.
	 * 
	 * @return
	 */
	public boolean action_attack() {
		log.warning("Action: attack");
		if (enemy != null) {
			log.warning("Got enemy: " + enemy.name);
			remembered_enemy = enemy;
			body.runToTarget(enemy);
			return true;
		}

		return false;
	}

	/**
	 * Heading for medkit
	 * 
	 * @return always true
	 */
	public boolean action_getMedkit() {
		log.warning("Action: getMedkit");
		Health medkit;
		Object armor;
		// Visible reachable armor is preferred to health; with neither seen, it patrols all known
		// health and armor items.
		if ((armor = memory.getSeeReachableArmor()) != null) {
			return agent.gameMap.safeRunToLocation(((Item) armor).location);
		}

		if ((medkit = memory.getSeeReachableHealth()) != null) {
			return agent.gameMap.safeRunToLocation(medkit.location);
		}
		agent.gameMap.runAroundItemsInTheMap(mem_healths, true);
		return true;
	}

	/**
	 * Heading for near weapon
	 * 
	 * NOTE: tract only weapons reachable withour jumping
	 * 
	 * @return always true
	 */
	public boolean action_getWeapons() {
		log.warning("Action: getWeapon");
		ArrayList<Weapon> weapons = memory.getSeeReachableWeapons();
		if (!weapons.isEmpty()) {
			agent.gameMap.runAroundItemsInTheMap((List) weapons, true);
		} else {
			agent.gameMap.runAroundItemsInTheMap((List) mem_weapons, true);
		}
		return true;
	}

	/***
	 * Running for ammo
	 * 
	 * @return always true
	 */
	public boolean action_getAmmo() {
		log.warning("Action: getAmmo");
		ArrayList<Ammo> ammos = memory.getSeeReachableAmmos();
		if (!ammos.isEmpty()) {
			agent.gameMap.runAroundItemsInTheMap((List) ammos, true);
		} else {
			agent.gameMap.runAroundItemsInTheMap((List) mem_ammos, true);
		}
		return true;
	}

	/**
	 * Running in sequence to the closest seen useful items. First checks for
	 * medpaks.
	 * 
	 * @return true - if there was any item spoted; else -> false
	 */
	public boolean action_run_to_interesting_item() {
		log.severe("Action: run to interesting item");
		Health see_health = memory.getSeeReachableHealth();

		// firstly, if it needs health and health is reachable
		if (((Integer) memory.getHealth().getFlag()) < 50
				&& see_health != null) {
			agent.gameMap.safeRunToLocation(see_health.location);
			return true;
		}

		// get list of all see items
		ArrayList<Item> see_items = memory.getSeeItems();

		Item nearest_item = null;
		double curr_distance;
		double nearest_distance = 0;

		// travel around this sequence
		for (Item item : see_items) {
			// check if it is useful
			if (!is_useful_item(item)) {
				continue;
			}

			// get actual distance
			curr_distance = Triple.distanceInSpace(memory.getAgentLocation(),
					item.location);
			// update nearest
			if (nearest_item == null || nearest_distance > curr_distance) {
				nearest_item = item;
				nearest_distance = curr_distance;
			}
		}

		if (nearest_item != null) {
			return agent.gameMap.safeRunToLocation(nearest_item.location);
		}

		return false;
	}

	/**
	 * test if bots see enemy
	 * 
	 * NOTE: stops shooting and clears the enemy when none is seen
	 * 
	 * @returns seesEnemy, which sees agent
	 */
	public boolean sense_see_enemy() {
		log.warning("Sense: see enemy "
				+ (memory.getSeePlayers().size() > 0));
		// Side effect: when nobody is seen, action_choose_enemy stops shooting and drops the enemy,
		// remembering it (remembered_enemy, pursuit_start) for pursuit.
		boolean ret = memory.getSeePlayers().size() > 0;
		if (!ret) {
			action_choose_enemy();
		}
		return ret;
	}

	public boolean sense_see_health() {
		log.warning("Sense: see health"
				+ (memory.getSeeReachableHealth() != null));
		return memory.getSeeReachableHealth() != null;
	}

	public boolean sense_see_interesting_item() {
		log.warning("Sense: see interesting item");

		// if we are not in perfect state and see health
		if (((Integer) memory.getHealth().getFlag()) < 100) {
			return sense_see_health();
		}

		// anything interesting
		ArrayList<Item> items = memory.getSeeItems();
		for (Item item : items) {
			if (is_useful_item(item)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sense, that bots current weapon needs ammo
	 * 
	 * @return has low ammo an is ammo near by
	 */
	public boolean sense_see_useful_ammo() {

		ArrayList<Ammo> ammos = memory.getSeeAmmos();
		for (Ammo ammo : ammos) {
			// getActual weapon
			AddWeapon weapon = memory.getWeapon(ammo.typeOfWeapon);
			// The cast to double avoids integer division; e.g. 20 of 50 gives 0.4, which counts as
			// low.
			if (weapon != null && (double) weapon.currentAmmo / weapon.maxAmmo < 0.5) {
				// we have weapon and ammo is below 50 % of maximum
				log.info("Sense: sense_see_useful_ammo true");
				return true;
			}
		}

		log.info("Sense: sense_see_useful_ammo false");
		return false;

	}

	/**
	 * Sense, that we are running away
	 * 
	 * @return
	 */
	public boolean sense_fleeing() {
		if (sense_should_be_aggressive() || remembered_enemy == null) {
			return false;
		}
		// Fleeing lasts at most 7000 ms after losing sight of the enemy, then the remembered enemy
		// is cleared.
		if (System.currentTimeMillis() - pursuit_start > 7000) {
			remembered_enemy = null;
			pursuit_start = 0;
			return false;
		}
		return true;
	}

	/**
	 * Enemy is seen or pursuit is still possible
	 * 
	 * @return
	 */
	public boolean sense_see_enemy_or_pursuit() {
		// Short-circuit: pursuit is checked only when no enemy is seen, and sense_see_enemy may
		// clear enemy first.
		return sense_see_enemy() || sense_pursuit_possible();
	}

	/**
	 * inner tester for low health
	 * 
	 * @return health < 50
	 */
	public boolean sense_need_medpak_urgently() {
		return memory.getAgentHealth() < 50;
	}

	/**
	 * Always false.
	 * 
	 * @return
	 */
	public boolean sense_fail() {
		return false;
	}

	/**
	 * Always true.
	 * 
	 * @return
	 */
	public boolean sense_success() {
		return true;
	}

	/** end SENSES **/

	/** tests **/

	/**
	 * tests is medpak could be usfull for bot
	 * 
	 * @param medpak
	 * @return
	 */
	protected boolean is_useful_medpak(Item medpak) {
		// && binds tighter than ||, so armor always counts as useful and health only when the
		// Health overload agrees.
		return is_armor(medpak) || is_medpak(medpak)
				&& is_useful_medpak((Health) medpak);
	}

	/**
	 * test is medpak could be usefull for bot;
	 * 
	 * @param medpak
	 * @return
	 */
	protected boolean is_useful_medpak(Health medpak) {
		// Mini health packs are always useful; other health only at 90 health or below.
		if (medpak.typeOfHealth.toString().equals("MINI_HEALTH_PACK"))
			return true;
		if (((Integer) memory.getHealth().getFlag()) > 90)
			return false;
		return true;
	}

	protected boolean is_useful_weapon(Item weapon) {
		return (weapon.getType().equals(MessageType.WEAPON)) ? is_useful_weapon((Weapon) weapon)
				: false;
	}

	protected boolean is_useful_weapon(Weapon weapon) {
		// test, if we dont have that weapon
		// TODO test if ammos are interesting. maybe we can lost some

		return memory.getWeapon(weapon.getWeaponType()) == null;
	}

	/** start "finds" **/
	/**
	 * test, if object is medpak
	 * 
	 * @param medpak
	 * @return
	 */
	protected boolean is_medpak(Item medpak) {
		return medpak.getType().equals(MessageType.HEALTH);
	}

	protected boolean is_weapon(Item weapon) {
		return weapon.getType().equals(MessageType.WEAPON);

	}

	protected boolean is_armor(Item armor) {
		return armor.getType().equals(MessageType.ARMOR);
	}

	protected boolean is_useful_item(Item item) {
		if (is_useful_medpak(item) || is_useful_weapon(item))
			return true;
		if (is_medpak(item) || is_weapon(item))
			return false;

		// Items that are neither health nor weapon, for example ammo or armor, count as useful.
		return true;
	}

	/** end "finds" **/
	/** end tests **/

	/**
	 * Dodges alternately left and right with the given forward deviation
	 */
	protected boolean dodge_to(double y_deviation) {
		// The sideways sign flips on each call, so consecutive dodges alternate direction.
		body.dodge(dodge_left ? new Triple(1, y_deviation, 0) : new Triple(-1,
				y_deviation, 0));
		dodge_left = !dodge_left;
		return true;
	}

	// class Listener
	protected class Listener implements RcvMsgListener {
		public Listener() {
			// Registers itself with the body on construction, so creating a Listener is enough to
			// receive messages.
			body.addRcvMsgListener(this);
		}

		public void receiveMessage(RcvMsgEvent e) {
			switch (e.getMessage().type) {
			case INCOMMING_PROJECTILE:
				should_immediately_dodge = true;
				log.info("AAAAAAAAAAAAA RAKETU NEEEEEE!!!");
				break;
			case HEAR_NOISE:
			case BOT_DAMAGED:
				should_look_behind = true;
				agent_health = memory.getAgentHealth();
				log.info("LOOK BEHIND");
				break;
			case BOT_KILLED:
				// Resets per-life state after death so no target or medkit carries over to the
				// respawn.
				synchronized(this){
					remembered_enemy = null;
					enemy = null;
					interesting_item = null;
					chosen_medkit = null;
					bumped = false;
					possibly_stuck_at = new Triple(0, 0, 0);
					not_moved_start = System.currentTimeMillis();
				}
				log.info("DIED :(");
				break;
			case BUMPED:
				bumped = true;
				log.info("BUMPED");
				break;
			}
		}
	} // class Listener

} // class MyBehaviour
