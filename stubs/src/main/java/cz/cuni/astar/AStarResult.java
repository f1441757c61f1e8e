// Stand-in for the bot platform's class AStarResult: the outcome of one AStar.aStar search.
package cz.cuni.astar;

import java.util.ArrayList;
import java.util.List;

public class AStarResult {

    /** True when the goal was reached within the allowed iterations. */
    public boolean success;

    /** Nodes of the found path, start first and goal last; empty when the search failed. */
    private final List<Object> path;

    AStarResult(boolean success, List<Object> path) {
        this.success = success;
        this.path = path;
    }

    /** A new list of the path's nodes, start first and goal last; empty when the search failed. */
    public List<Object> getPath() {
        return new ArrayList<Object>(path);
    }
}
