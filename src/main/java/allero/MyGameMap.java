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

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/**
 * Navigation controller of allero: runs along the paths that MyPathManager prepares (A*, with the
 * game server's path request as fallback), one step a call.
 */
public class MyGameMap extends GameMap {

	/** under this distance the bot runs straight to the target, without a path */
	private static final double DIRECT_RUN_DISTANCE = 300;

	/** a path not walked for this many milliseconds is prepared anew */
	private static final long PATH_STALE_TIME = 1000;

	private Logger log = null;
	private AgentBody body = null;
	private AgentMemory memory = null;
	private MyPathManager pathManager = null;

	/** PATH replies, handed to the path manager on the logic thread */
	private ConcurrentLinkedQueue<Path> receivedPaths = new ConcurrentLinkedQueue<Path>();

	private long lastWalk = 0;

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
	 * runAroundItemsInTheMap runs to each item along the path that the path manager prepares to it.
	 */
	@Override
	protected boolean runToItem(Item item) {
		return runAlongManagedPath(item.location, item, null);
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
			jumpIfBlockedBelow(target);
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
			jumpIfBlockedBelow(target);
			return !antiStuckCheck(target);
		}
		move(nav.location, focus);
		jumpIfBlockedBelow(nav.location);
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
	 * Hands the game server's PATH replies over to the logic thread.
	 */
	private class PathListener implements RcvMsgListener {
		public void receiveMessage(RcvMsgEvent e) {
			receivedPaths.add((Path) e.getMessage());
		}
	}
}
