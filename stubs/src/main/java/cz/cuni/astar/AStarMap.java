// Stand-in for the bot platform's A* map contract (its name is never used by the sources): the graph
// that AStar.aStar searches. GameMapAStarMap implements it for the nav-point graph.
package cz.cuni.astar;

import java.util.Collection;

public interface AStarMap<N> {

    /** The nodes reachable from the node over one edge. */
    Collection<N> getNodeNeighbours(N node);

    /** Cost of the edge from one node to its neighbour. */
    double getEdgeCost(N from, N to);
}
