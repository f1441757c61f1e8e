package allero;

import cz.cuni.pogamut.Client.AgentBody;
import cz.cuni.pogamut.Client.AgentMemory;
import cz.cuni.pogamut.Client.GameMap;
import cz.cuni.pogamut.Client.GameMapSettings;
import cz.cuni.pogamut.Client.PathTypes;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Path;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * Navigation controller of allero: runs along the paths that MyPathManager prepares (A*, with the
 * game server's path request as fallback), one step a call.
 */
public class MyGameMap extends GameMap {

	/** under this distance the bot runs straight to the target, without a path */
	private static final double DIRECT_RUN_DISTANCE = 300;

	/** an item counts as reached within this distance (its pickup range) */
	private static final double ITEM_REACHED_DISTANCE = 50;

	/**
	 * a nav point more than CLIMB higher than the bot, while the bot stands blocked (slower than
	 * BLOCKED_SPEED), is jumped up to; more than JUMP_RISE higher, with a double jump
	 */
	private static final double CLIMB = 30;
	private static final double JUMP_RISE = 60;
	private static final double BLOCKED_SPEED = 10;

	/** a path not walked for this many milliseconds is prepared anew */
	private static final long PATH_STALE_TIME = 1000;

	private Logger log = null;
	private AgentBody body = null;
	private AgentMemory memory = null;
	private MyPathManager pathManager = null;
	private Random random = new Random(Long.getLong("seed", 1L));

	/** PATH replies, handed to the path manager on the logic thread */
	private ConcurrentLinkedQueue<Path> receivedPaths = new ConcurrentLinkedQueue<Path>();

	private long lastWalk = 0;

	/** runAroundItemsInTheMap: the item run to and the IDs of items reached in this round */
	private Item aroundTarget = null;
	private HashSet<Integer> aroundVisited = new HashSet<Integer>();

	public MyGameMap(Logger platformLog, AgentBody body, AgentMemory memory) {
		super(platformLog, body, memory);
		this.log = platformLog;
		this.body = body;
		this.memory = memory;
		this.pathManager = new MyPathManager(this);
		body.addTypedRcvMsgListener(new PathListener(), MessageType.PATH);
	}

	/**
	 * Runs one step toward the location along the path to its nearest nav point.
	 * 
	 * @return true while getting there (or waiting for the path) and once there; false when
	 *         there is no path or the bot got stuck
	 */
	@Override
	public boolean safeRunToLocation(Triple location) {
		return runAlongManagedPath(location, null, null);
	}

	/**
	 * Runs the same path as safeRunToLocation, facing the focus.
	 */
	public void safeStrafeToLocation(Triple location, Triple focus) {
		runAlongManagedPath(location, null, focus);
	}

	/**
	 * Runs to an item of the list until it is reached, then to another one not reached in this
	 * round: a random one, or the nearest one when randomly is false.
	 */
	@Override
	public void runAroundItemsInTheMap(List<Item> items, boolean randomly) {
		Triple agent_loc = memory.getAgentLocation();
		if (items == null || items.isEmpty() || agent_loc == null) {
			return;
		}
		if (aroundTarget != null) {
			if (Triple.distanceInSpace(agent_loc, aroundTarget.location) < ITEM_REACHED_DISTANCE) {
				aroundVisited.add(aroundTarget.ID);
				aroundTarget = null;
			} else if (!containsItem(items, aroundTarget)) {
				aroundTarget = null;
			}
		}
		if (aroundTarget == null) {
			aroundTarget = chooseItem(items, randomly, agent_loc);
			log.fine("Running around items, next: " + aroundTarget);
		}
		if (!runAlongManagedPath(aroundTarget.location, aroundTarget, null)) {
			aroundVisited.add(aroundTarget.ID);
			aroundTarget = null;
		}
	}

	/**
	 * One step toward the target: straight when close, otherwise along the path to the item (or
	 * to the nav point nearest the target), then straight to the target.
	 */
	private boolean runAlongManagedPath(Triple target, Item item, Triple focus) {
		Triple agent_loc = memory.getAgentLocation();
		if (target == null || agent_loc == null) {
			return false;
		}
		Path path;
		while ((path = receivedPaths.poll()) != null) {
			pathManager.newGBPathReceived(path);
		}
		if (Triple.distanceInSpace(agent_loc, target) < DIRECT_RUN_DISTANCE) {
			move(target, focus);
			jumpIfBlockedBelow(agent_loc, target);
			return !antiStuckCheck(target);
		}

		PathTypes type = PathTypes.ITEM;
		Object pathTarget = item;
		if (item == null) {
			type = PathTypes.NAVPOINT;
			pathTarget = nearestNavPoint(target);
			if (pathTarget == null) {
				return false;
			}
		}
		long now = System.currentTimeMillis();
		if (now - lastWalk > PATH_STALE_TIME) {
			restartPath();
		}
		lastWalk = now;
		if (!pathManager.checkPath(type, pathTarget)) {
			pathManager.preparePath(type, pathTarget, true);
			if (!pathManager.checkPath(type, pathTarget)) {
				return true; // waiting for the game server's path
			}
			skipNavPointBehind(agent_loc);
		}
		if (pathManager.pathToRunAlong.isEmpty()) {
			return false; // the game server knows no path
		}

		NavPoint nav = pathManager.getCurrentNavPointOfPath();
		while (nav != null
				&& Triple.distanceInSpace(agent_loc, nav.location) < (pathManager.getNextNavPointOfPath() == null
						? GameMapSettings.lastNavigationPointOfPathPrecision
						: GameMapSettings.switchingDistance)) {
			pathManager.nextNavPointIndex++;
			pathManager.walking = 0;
			nav = pathManager.getCurrentNavPointOfPath();
		}
		if (nav == null) {
			// path walked, the target lies beyond its last nav point
			move(target, focus);
			jumpIfBlockedBelow(agent_loc, target);
			return !antiStuckCheck(target);
		}
		move(nav.location, focus);
		jumpIfBlockedBelow(agent_loc, nav.location);
		pathManager.walking++;
		if (pathManager.walking > GameMapSettings.maxWalkingAttempts && antiStuckCheck(nav.location)) {
			log.info("Stuck on the way to " + nav.UnrealID + ", preparing a new path");
			restartPath();
			return false;
		}
		return true;
	}

	/**
	 * A new path starts at the nav point nearest the bot; when that one lies behind the bot
	 * (farther from the second nav point than the bot is), the walk starts at the second one.
	 */
	private void skipNavPointBehind(Triple agent_loc) {
		NavPoint first = pathManager.getCurrentNavPointOfPath();
		NavPoint second = pathManager.getNextNavPointOfPath();
		if (first != null && second != null
				&& Triple.distanceInSpace(agent_loc, second.location) < Triple.distanceInSpace(first.location, second.location)) {
			pathManager.nextNavPointIndex++;
		}
	}

	private void restartPath() {
		pathManager.restartPathVariables();
		pathManager.restartPathReady();
	}

	private void move(Triple location, Triple focus) {
		if (focus == null) {
			body.runToLocation(location);
		} else {
			body.strafeToLocation(location, focus);
		}
	}

	/**
	 * Jumps when the bot stands blocked below the nav point (a ledge on a jump edge).
	 */
	private void jumpIfBlockedBelow(Triple agent_loc, Triple location) {
		Triple velocity = memory.getAgentVelocity();
		double rise = location.z - agent_loc.z;
		if (rise > CLIMB && velocity != null && Math.hypot(velocity.x, velocity.y) < BLOCKED_SPEED) {
			if (rise > JUMP_RISE) {
				body.doubleJump();
			} else {
				body.jump();
			}
		}
	}

	private static boolean containsItem(List<Item> items, Item item) {
		for (Item i : items) {
			if (i.ID == item.ID) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An item not reached in this round and not at hand; when none is left, a new round starts.
	 */
	private Item chooseItem(List<Item> items, boolean randomly, Triple agent_loc) {
		ArrayList<Item> candidates = new ArrayList<Item>();
		for (Item item : items) {
			if (!aroundVisited.contains(item.ID)
					&& Triple.distanceInSpace(agent_loc, item.location) >= ITEM_REACHED_DISTANCE) {
				candidates.add(item);
			}
		}
		if (candidates.isEmpty()) {
			aroundVisited.clear();
			candidates.addAll(items);
		}
		if (randomly) {
			return candidates.get(random.nextInt(candidates.size()));
		}
		Item nearest = null;
		for (Item item : candidates) {
			if (nearest == null
					|| Triple.distanceInSpace(agent_loc, item.location) < Triple.distanceInSpace(agent_loc, nearest.location)) {
				nearest = item;
			}
		}
		return nearest;
	}

	/**
	 * Hands the game server's PATH replies over to the logic thread.
	 */
	private class PathListener implements RcvMsgListener {
		public void receiveMessage(RcvMsgEvent e) {
			receivedPaths.add((Path) e.getMessage());
		}
	}
}
