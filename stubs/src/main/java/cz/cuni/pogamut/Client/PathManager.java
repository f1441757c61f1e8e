// Stand-in for the bot platform's class PathManager: the base of path managers, which prepare paths
// over a GameMap (A* or the game server's path request) and keep the state of walking them.
package cz.cuni.pogamut.Client;

public class PathManager {

    /**
     * The map whose paths are managed. A subclass keeps its own reference and does the
     * preparing and walking; the base only fixes this contract.
     */
    public PathManager(GameMap gameMap) {
    }
}
