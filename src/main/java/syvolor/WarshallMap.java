/*
 * Precomputes shortest route lengths between all given nav points with the Warshall triple loop.
 * Only edges that pass checkEdge are used, which excludes flagged and too-steep links.
 * navPointIndices maps each nav point ID to its row and column in distances. getDistance reads
 * that matrix, and getPath walks neighbour by neighbour, each time choosing the step that keeps
 * the remaining route shortest. Nav points passed to queries must be among those given to the
 * constructor. isReachable instead tests the bot's current position against a nav point.
 */
package syvolor;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.NeighNavFlag;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Map with distances between navPoints using WARSHALL algorithm.
 */
public class WarshallMap {
    /** Flags of edges the bot cannot use. */
    protected int badEdge;

    /**
     * Receives the unreachable-pair report and the per-path trace messages.
     */
    protected Logger log = null;
    /**
     * Used only to read the bot's current location in isReachable.
     */
    protected Agent agent = null;

    protected Map<Integer, Integer> navPointIndices = null;
    protected float[][] distances;

    /**
     * Returns true if edge is OK.
     */
    protected boolean checkEdge(NavPoint from, NeighNav edge) {
        // Edges with any bad flag are rejected before anything else. Special edges are then
        // accepted without any geometry test.
        if ((edge.flags & this.badEdge) != 0) {
            return false;
        }
        if ((edge.flags & NeighNavFlag.SPECIAL.get()) != 0) {
            return true;
        }
        // Rejects edges that rise more than their horizontal length and are longer than 100. For
        // example, 50 horizontal and 90 up give a length of about 103, so the edge is rejected.
        if (Triple.distanceInPlane(from.location, edge.neighbour.location) < edge.neighbour.location.z - from.location.z
                && Triple.distanceInSpace(from.location, edge.neighbour.location) > 100.0) {
            return false;
        }
        // Jump edges are allowed only up to 80 units of rise.
        if ((edge.flags & NeighNavFlag.JUMP.get()) != 0 && edge.neighbour.location.z - from.location.z > 80.0) {
            return false;
        }
        return true;
    }
    /**
     * Creates Warshall metric map from given nav points.
     */
    public WarshallMap(Logger _Log, Agent _agent, ArrayList<NavPoint> navPoints) {
        log = _Log;
        agent = _agent;
        // Fly, ladder, proscribed, swim, player-only and forced links are all treated as unusable.
        badEdge = NeighNavFlag.FLY.get() | NeighNavFlag.LADDER.get() | NeighNavFlag.PROSCRIBED.get() | NeighNavFlag.SWIM.get() | NeighNavFlag.PLAYERONLY.get() | NeighNavFlag.FORCED.get();
        this.navPointIndices = new HashMap<Integer, Integer>();
        for (int i = 0; i < navPoints.size(); ++i) {
            this.navPointIndices.put(navPoints.get(i).getID(), i);
        }
        int size = navPoints.size();
        this.distances = new float[size][size];
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < size; ++j) {
                // A point reaches itself at 0; every other pair starts unreachable, as infinity.
                distances[i][j] = i == j ? 0.0f : Float.POSITIVE_INFINITY;
            }
        }
        for (int i = 0; i < size; ++i) {
            Triple location = navPoints.get(i).location;
            for (NeighNav neigh : navPoints.get(i).neighbours) {
                if (checkEdge(navPoints.get(i), neigh)) {
                    // Edges are directed: only the from-to entry is set, at the straight-line
                    // length between the two points.
                    distances[i][navPointIndices.get(neigh.neighbour.getID())] = (float) Triple.distanceInSpace(location, neigh.neighbour.getLocation());
                }
            }
        }
        // k must be the outer loop so that, after each pass, routes through points 0..k are
        // considered. Infinity plus any length stays infinity, so unreachable pairs never shorten
        // a route.
        for (int k = 0; k < size; ++k) {
            for (int i = 0; i < size; ++i) {
                for (int j = 0; j < size; ++j) {
                    float newLen = distances[i][k] + distances[k][j];
                    if (distances[i][j] > newLen) {
                        distances[i][j] = newLen;
                    }
                }
            }
        }
        // Ordered pairs that stay at infinity are counted and logged only; the matrix is not
        // changed.
        int count = 0;
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < size; ++j) {
                if (distances[i][j] == Float.POSITIVE_INFINITY) {
                    log.finer("Unreachable path from " + navPoints.get(i).UnrealID + "to" + navPoints.get(j).UnrealID);
                    ++count;
                }
            }
        }
        log.info("There are " + count + " unreachable nav point pairs.");
    }

    /**
     * Returns true if given nav point is reachable for the bot.
     */
    public boolean isReachable(NavPoint navPoint) {
        // Uses the same steepness test as checkEdge, but from the bot's location and with an
        // 80-unit threshold. A nav point that is null or not flagged reachable is rejected.
        if (navPoint != null && navPoint.reachable) {
            Triple location = agent.getMemory().getAgentLocation();
            if (Triple.distanceInPlane(location, navPoint.location) < navPoint.location.z - location.z
                    && Triple.distanceInSpace(location, navPoint.location) > 80.0) {
                return false;
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns distances between given nav points.
     */
    public float getDistance(NavPoint from, NavPoint to) {
        if (from == null || to == null) {
            // A null end reports infinity, which callers' comparisons treat as unreachable.
            return Float.POSITIVE_INFINITY;
        }
        int idxFrom = navPointIndices.get(from.getID());
        int idxTo = navPointIndices.get(to.getID());
        return distances[idxFrom][idxTo];
    }

    /**
     * Returns path between given navpoints.
     *
     * @param res Path between nav points.
     * @return Returns true if path was found.
     */
    public boolean getPath(NavPoint from, NavPoint to, ArrayList<NavPoint> res) {
        if (res == null) {
            return false;
        }
        log.finer("Calculating path from " + from.UnrealID+ " to " + to.UnrealID);
        res.clear();
        res.add(from);
        int toIdx = navPointIndices.get(to.getID());
        // Each step moves to the usable neighbour with the smallest from-to-neighbour plus
        // neighbour-to-target distance, until the target's ID is reached. res collects every point
        // visited, including both ends.
        while (from.getID() != to.getID()) {
            int fromIdx = navPointIndices.get(from.getID());
            NavPoint next = null;
            float minDist = Float.POSITIVE_INFINITY;
            for (NeighNav edge : from.neighbours) {
                int idx = navPointIndices.get(edge.neighbour.getID());
                float dist = this.distances[fromIdx][idx] + this.distances[idx][toIdx];
                if (!checkEdge(from, edge)) {
                    continue;
                }
                if (dist < minDist) {
                    minDist = dist;
                    next = edge.neighbour;
                }
            }
            // Stops when no usable neighbour leads to the target; res then holds only the partial
            // route built so far.
            if (next == null || minDist == Float.POSITIVE_INFINITY) {
                return false;
            }
            from = next;
            res.add(from);
        }
        return true;
    }
}
