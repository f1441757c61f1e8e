// Stand-in for the bot platform's class GameMapAStarGoal: the A* goal "reach this nav point",
// estimated by the straight distance to it.
package cz.cuni.pogamut.Client;

import cz.cuni.astar.AStarGoal;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Triple;

public class GameMapAStarGoal implements AStarGoal<NavPoint> {

    private final NavPoint goal;

    public GameMapAStarGoal(NavPoint goal) {
        this.goal = goal;
    }

    public boolean isGoalReached(NavPoint node) {
        return node == goal || (node.UnrealID != null && node.UnrealID.equals(goal.UnrealID));
    }

    public double getEstimatedDistanceToGoal(NavPoint node) {
        return Triple.distanceInSpace(node.location, goal.location);
    }
}
