// Stand-in for the bot platform's class GameMap: navigation over the known nav-point graph: nearest
// queries, A* paths, the game server's path request, and walking paths with body run commands, one
// step each call.
package cz.cuni.pogamut.Client;

import cz.cuni.astar.AStar;
import cz.cuni.astar.AStarResult;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

public class GameMap {

    /** Under this distance to the target the bot runs straight to it instead of along a path. */
    private static final double DIRECT_RUN_DISTANCE = 300;

    /** An item of runAroundItemsInTheMap counts as reached within this distance (its pickup range). */
    private static final double ITEM_REACHED_DISTANCE = 50;

    /** The bot is stuck when it has not moved STUCK_MOVE units for STUCK_TIME milliseconds. */
    private static final long STUCK_TIME = 2000;
    private static final double STUCK_MOVE = 50;

    /** A walk not continued for this many milliseconds is planned anew (the bot did other things). */
    private static final long WALK_STALE_TIME = 1000;

    /**
     * A nav point more than CLIMB higher than the bot, while the bot stands blocked (slower than
     * BLOCKED_SPEED), is jumped up to; more than JUMP_RISE higher, with a double jump.
     */
    private static final double CLIMB = 30;
    private static final double JUMP_RISE = 60;
    private static final double BLOCKED_SPEED = 10;

    /** A* takes each nav point once, so this only bounds a broken graph. */
    private static final int A_STAR_MAX_ITERATIONS = 100000;

    private final Logger platformLog;
    private final AgentBody body;
    private final AgentMemory memory;
    private final Random random = new Random(Long.getLong("seed", 1L));

    /** A path being walked: its nav points, the index of the one run to, attempts toward it. */
    private static class Walk {
        ArrayList<NavPoint> path;
        int index;
        int walking;
        long lastStep;
    }

    /** The walk of safeRunToLocation (and what uses it), planned by A* to planGoal. */
    private final Walk planned = new Walk();
    private NavPoint planGoal;

    /** The walk given by initializeRunAlongPath. */
    private final Walk given = new Walk();

    /** runAroundItemsInTheMap: the item run to and the IDs of the items reached this round. */
    private Item aroundTarget;
    private final HashSet<Integer> aroundVisited = new HashSet<Integer>();

    /** antiStuckCheck: the target checked, where and when the bot last made progress toward it. */
    private Triple stuckTarget;
    private Triple stuckFrom;
    private long stuckSince;
    private long stuckLastCheck;

    public GameMap(Logger platformLog, AgentBody body, AgentMemory memory) {
        this.platformLog = platformLog;
        this.body = body;
        this.memory = memory;
    }

    /**
     * Runs one step toward the location: straight when it is close or when no nav point lies
     * between, otherwise along an A* path from the nav point nearest the bot to the nav point
     * nearest the location, then straight to it. True while getting there and once there;
     * false when there is no path, or when the bot got stuck (the next call plans anew).
     */
    public boolean safeRunToLocation(Triple location) {
        return runTo(location);
    }

    /** Runs to a seen player straight, to one out of sight like safeRunToLocation. */
    public boolean safeRunToPlayer(Player player) {
        if (player == null) {
            return false;
        }
        Triple here = memory.getAgentLocation();
        if (player.visible && here != null && Triple.distanceInSpace(here, player.location) < DIRECT_RUN_DISTANCE) {
            body.runToTarget(player);
            return true;
        }
        return runTo(player.location);
    }

    /**
     * Runs one step toward an item of the list: the current one until it is reached (or cannot
     * be reached, or leaves the list), then another one not reached this round, chosen at random
     * when randomly is true and the nearest otherwise. When all were reached a new round starts.
     */
    public void runAroundItemsInTheMap(List<Item> items, boolean randomly) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Triple here = memory.getAgentLocation();
        if (aroundTarget != null) {
            if (here != null && Triple.distanceInSpace(here, aroundTarget.location) < ITEM_REACHED_DISTANCE) {
                aroundVisited.add(aroundTarget.ID);
                aroundTarget = null;
            } else if (!containsItem(items, aroundTarget)) {
                aroundTarget = null;
            }
        }
        if (aroundTarget == null) {
            aroundTarget = chooseItem(items, randomly, here);
            platformLog.fine("Running around items, next: " + aroundTarget);
        }
        if (!runToItem(aroundTarget)) {
            aroundVisited.add(aroundTarget.ID);
            aroundTarget = null;
        }
    }

    /** One step of runAroundItemsInTheMap toward the item: false when it cannot be reached. */
    protected boolean runToItem(Item item) {
        return runTo(item.location);
    }

    /** The known nav point nearest to the location; null when none is known. */
    public NavPoint nearestNavPoint(Triple location) {
        if (location == null) {
            return null;
        }
        NavPoint nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (NavPoint navPoint : memory.getKnownNavPoints()) {
            double distance = Triple.distanceInSpace(location, navPoint.location);
            if (distance < nearestDistance) {
                nearest = navPoint;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * The known health items giving at least minStrength health, nearest to the bot first, at
     * most count of them (a new list; empty when none).
     */
    public ArrayList<Item> nearestHealth(int minStrength, int count) {
        final Triple here = memory.getAgentLocation();
        ArrayList<Item> result = new ArrayList<Item>();
        for (Health health : memory.getKnownHealths()) {
            if (health.strength >= minStrength) {
                result.add(health);
            }
        }
        if (here != null) {
            result.sort(Comparator.comparingDouble((Item i) -> Triple.distanceInSpace(here, i.location)));
        }
        while (result.size() > count) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /** Sets the path that runAlongPath walks, from its start. */
    public void initializeRunAlongPath(ArrayList<NavPoint> path) {
        begin(given, path == null ? null : new ArrayList<NavPoint>(path));
    }

    /**
     * Runs one step along the path set by initializeRunAlongPath. True while walking; false at
     * its end, without a path, or when the bot got stuck on it.
     */
    public boolean runAlongPath() {
        if (given.path == null) {
            return false;
        }
        return step(given);
    }

    /**
     * True when the bot is stuck on its way to the target: for STUCK_TIME it has not moved
     * STUCK_MOVE units, and it is not at the target. Checks must come regularly: a new target or
     * a pause between checks starts the measuring anew.
     */
    public boolean antiStuckCheck(Triple target) {
        Triple here = memory.getAgentLocation();
        long now = System.currentTimeMillis();
        if (stuckFrom == null || here == null
                || stuckTarget == null || Triple.distanceInSpace(stuckTarget, target) > 1
                || now - stuckLastCheck > WALK_STALE_TIME
                || Triple.distanceInSpace(stuckFrom, here) > STUCK_MOVE) {
            stuckTarget = target;
            stuckFrom = here;
            stuckSince = now;
        }
        stuckLastCheck = now;
        return here != null && now - stuckSince > STUCK_TIME
                && Triple.distanceInSpace(here, target) > GameMapSettings.switchingDistance;
    }

    /** A* over the known nav graph from the nav point nearest the bot to the nav point. */
    public AStarResult getPathAStar(NavPoint navPoint) {
        NavPoint start = nearestNavPoint(memory.getAgentLocation());
        return AStar.aStar(new GameMapAStarGoal(navPoint), new GameMapAStarMap(), start, A_STAR_MAX_ITERATIONS);
    }

    /** The nav points of a found path, start first; empty when the search failed. */
    public ArrayList<NavPoint> getNavPointsAStar(AStarResult result) {
        ArrayList<NavPoint> path = new ArrayList<NavPoint>();
        for (Object node : result.getPath()) {
            path.add((NavPoint) node);
        }
        return path;
    }

    /**
     * Asks the game server for the path from the bot's nearest nav point to the nav point nearest
     * the location; the answer comes as a PATH message (Path.pongID = id) to the body's listeners.
     */
    public void sendGetPathToLocation(int id, Triple location) {
        body.sendGetPath(id, location);
    }

    /** One step of safeRunToLocation: plans when the goal changed or the walk went stale. */
    private boolean runTo(Triple target) {
        Triple here = memory.getAgentLocation();
        if (target == null || here == null) {
            return false;
        }
        if (Triple.distanceInSpace(here, target) < DIRECT_RUN_DISTANCE) {
            body.runToLocation(target);
            jumpIfBlockedBelow(target);
            return !antiStuckCheck(target);
        }
        NavPoint goal = nearestNavPoint(target);
        if (goal == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (planned.path == null || goal != planGoal || now - planned.lastStep > WALK_STALE_TIME) {
            planGoal = goal;
            NavPoint start = nearestNavPoint(here);
            if (start == goal) {
                begin(planned, new ArrayList<NavPoint>());
            } else {
                AStarResult result = getPathAStar(goal);
                if (!result.success) {
                    platformLog.fine("No path to " + target);
                    planned.path = null;
                    return false;
                }
                begin(planned, getNavPointsAStar(result));
                platformLog.fine("Path to " + target + ": " + planned.path);
            }
        }
        if (step(planned)) {
            return true;
        }
        if (planned.path == null) {
            return false; // stuck
        }
        // path walked: the nav point nearest the target is behind, run straight to it
        body.runToLocation(target);
        jumpIfBlockedBelow(target);
        planned.lastStep = now;
        return !antiStuckCheck(target);
    }

    /** Starts a walk; a first nav point lying behind the bot (toward the second) is skipped. */
    private void begin(Walk walk, ArrayList<NavPoint> path) {
        walk.path = path;
        walk.index = 0;
        walk.walking = 0;
        walk.lastStep = System.currentTimeMillis();
        Triple here = memory.getAgentLocation();
        if (path != null && path.size() >= 2 && here != null) {
            Triple second = path.get(1).location;
            if (Triple.distanceInSpace(here, second) < Triple.distanceInSpace(path.get(0).location, second)) {
                walk.index = 1;
            }
        }
    }

    /**
     * Runs to the walk's current nav point, first switching to the next one when it is close
     * enough. False at the end of the walk, or when stuck (then the walk is dropped).
     */
    private boolean step(Walk walk) {
        Triple here = memory.getAgentLocation();
        while (walk.index < walk.path.size()) {
            double precision = walk.index == walk.path.size() - 1
                    ? GameMapSettings.lastNavigationPointOfPathPrecision : GameMapSettings.switchingDistance;
            if (Triple.distanceInSpace(here, walk.path.get(walk.index).location) >= precision) {
                break;
            }
            walk.index++;
            walk.walking = 0;
        }
        if (walk.index >= walk.path.size()) {
            return false;
        }
        NavPoint navPoint = walk.path.get(walk.index);
        body.runToLocation(navPoint.location);
        jumpIfBlockedBelow(navPoint.location);
        walk.lastStep = System.currentTimeMillis();
        walk.walking++;
        if (walk.walking > GameMapSettings.maxWalkingAttempts && antiStuckCheck(navPoint.location)) {
            platformLog.info("Stuck on the way to " + navPoint.UnrealID + ", path dropped");
            walk.path = null;
            return false;
        }
        return true;
    }

    /** Jumps when the bot stands blocked below the location (a ledge on a jump edge). */
    protected void jumpIfBlockedBelow(Triple location) {
        Triple here = memory.getAgentLocation();
        Triple velocity = memory.getAgentVelocity();
        double rise = location.z - here.z;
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

    /** An item not reached this round (nor at hand); when none is left a new round starts. */
    private Item chooseItem(List<Item> items, boolean randomly, Triple here) {
        ArrayList<Item> candidates = new ArrayList<Item>();
        for (Item item : items) {
            if (!aroundVisited.contains(item.ID)
                    && (here == null || Triple.distanceInSpace(here, item.location) >= ITEM_REACHED_DISTANCE)) {
                candidates.add(item);
            }
        }
        if (candidates.isEmpty()) {
            aroundVisited.clear();
            candidates.addAll(items);
        }
        if (randomly || here == null) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        Item nearest = null;
        for (Item item : candidates) {
            if (nearest == null || Triple.distanceInSpace(here, item.location) < Triple.distanceInSpace(here, nearest.location)) {
                nearest = item;
            }
        }
        return nearest;
    }
}
