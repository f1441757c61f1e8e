// Stand-in for the bot platform's A* goal contract (its name is never used by the sources): what
// AStar.aStar asks of a goal. GameMapAStarGoal implements it for the nav-point graph.
package cz.cuni.astar;

public interface AStarGoal<N> {

    /** True when the node is the goal. */
    boolean isGoalReached(N node);

    /** Estimate of the cost from the node to the goal; must never be more than the real cost. */
    double getEstimatedDistanceToGoal(N node);
}
