// Stand-in for the bot platform's class AStar: generic A* search over any graph given by an AStarMap,
// toward a goal given by an AStarGoal.
package cz.cuni.astar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class AStar {

    /**
     * Searches from start toward the goal. One iteration takes the open node with the least
     * cost-so-far plus estimate; the search fails when the open set runs out or when
     * maxIterations nodes have been taken without reaching the goal. A null start fails at once.
     */
    public static <N> AStarResult aStar(AStarGoal<N> goal, AStarMap<N> map, N start, int maxIterations) {
        if (start == null) {
            return new AStarResult(false, new ArrayList<Object>());
        }
        Map<N, Double> cost = new HashMap<N, Double>();
        Map<N, N> parent = new HashMap<N, N>();
        Set<N> closed = new HashSet<N>();
        PriorityQueue<Entry<N>> open = new PriorityQueue<Entry<N>>();
        long order = 0;

        cost.put(start, 0.0);
        open.add(new Entry<N>(start, 0, goal.getEstimatedDistanceToGoal(start), order++));
        int iterations = 0;
        while (!open.isEmpty() && iterations < maxIterations) {
            N node = open.poll().node;
            if (!closed.add(node)) {
                continue; // a stale entry of a node already taken at a lower cost
            }
            iterations++;
            if (goal.isGoalReached(node)) {
                List<Object> path = new ArrayList<Object>();
                for (N n = node; n != null; n = parent.get(n)) {
                    path.add(n);
                }
                Collections.reverse(path);
                return new AStarResult(true, path);
            }
            double nodeCost = cost.get(node);
            for (N next : map.getNodeNeighbours(node)) {
                if (closed.contains(next)) {
                    continue;
                }
                double nextCost = nodeCost + map.getEdgeCost(node, next);
                Double known = cost.get(next);
                if (known == null || nextCost < known) {
                    cost.put(next, nextCost);
                    parent.put(next, node);
                    open.add(new Entry<N>(next, nextCost, goal.getEstimatedDistanceToGoal(next), order++));
                }
            }
        }
        return new AStarResult(false, new ArrayList<Object>());
    }

    /**
     * An open-set entry, ordered by cost plus estimate; on a tie the one nearer the goal comes
     * first, then the one added first.
     */
    private static class Entry<N> implements Comparable<Entry<N>> {
        final N node;
        final double total;
        final double estimate;
        final long order;

        Entry(N node, double cost, double estimate, long order) {
            this.node = node;
            this.total = cost + estimate;
            this.estimate = estimate;
            this.order = order;
        }

        public int compareTo(Entry<N> o) {
            int c = Double.compare(total, o.total);
            if (c == 0) {
                c = Double.compare(estimate, o.estimate);
            }
            return c != 0 ? c : Long.compare(order, o.order);
        }
    }
}
