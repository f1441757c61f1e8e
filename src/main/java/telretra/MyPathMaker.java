package telretra;

import cz.cuni.pogamut.Client.AgentBody;
import cz.cuni.pogamut.Client.AgentMemory;
import cz.cuni.pogamut.Client.GameMap;
import cz.cuni.pogamut.MessageObjects.Triple;

/**
 * Runs the agent to a location one step a call, along a path of the game map.
 */
public class MyPathMaker {

    private GameMap gameMap = null;

    public MyPathMaker(GameMap gameMap, AgentMemory memory, AgentBody body) {
        this.gameMap = gameMap;
    }

    /**
     * Moves one step toward the location. Returns true while getting there (and once there), false
     * when there is no path or the agent got stuck.
     */
    public boolean runToTarget(Triple location) {
        return gameMap.safeRunToLocation(location);
    }
}
