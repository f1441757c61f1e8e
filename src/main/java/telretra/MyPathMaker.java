package telretra;

import cz.cuni.astar.AStarResult;
import cz.cuni.pogamut.Client.AgentBody;
import cz.cuni.pogamut.Client.AgentMemory;
import cz.cuni.pogamut.Client.GameMap;
import cz.cuni.pogamut.Client.GameMapSettings;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Triple;

/**
 * Runs the agent to a location one step a call: along an A* path of the game map to the nav point
 * nearest the location, then straight to the location.
 */
public class MyPathMaker {

    /** Under this distance the agent runs straight to the target, without a path. */
    private static final double DirectRunDistance = 300;

    private GameMap gameMap = null;
    private AgentMemory memory = null;
    private AgentBody body = null;

    private Triple target = null;
    private boolean onPath = false;
    private int walking = 0;

    public MyPathMaker(GameMap gameMap, AgentMemory memory, AgentBody body) {
        this.gameMap = gameMap;
        this.memory = memory;
        this.body = body;
    }

    /**
     * Moves one step toward the location. A new location gets a new path, unless it is close.
     * Returns true while getting there (and once there), false when there is no path or the agent
     * got stuck; the next call with the same location then tries a new path.
     */
    public boolean runToTarget(Triple location) {
        Triple agentLocation = memory.getAgentLocation();
        if (location == null || agentLocation == null) {
            return false;
        }
        if (target == null || Triple.distanceInSpace(target, location) > 1) {
            target = location;
            walking = 0;
            onPath = false;
            if (Triple.distanceInSpace(agentLocation, location) > DirectRunDistance) {
                NavPoint navPoint = gameMap.nearestNavPoint(location);
                if (navPoint == null) {
                    target = null;
                    return false;
                }
                AStarResult result = gameMap.getPathAStar(navPoint);
                if (!result.success) {
                    target = null;
                    return false;
                }
                gameMap.initializeRunAlongPath(gameMap.getNavPointsAStar(result));
                onPath = true;
            }
        }
        if (onPath) {
            if (gameMap.runAlongPath()) {
                return true;
            }
            // path end (or stuck on it): the rest is run straight
            onPath = false;
            walking = 0;
        }
        body.runToLocation(location);
        walking++;
        if (walking > GameMapSettings.maxWalkingAttempts && gameMap.antiStuckCheck(location)) {
            target = null;
            return false;
        }
        return true;
    }
}
