// Stand-in for the bot platform's class GameMapAStarMap: the nav-point graph for A*: the edges of a
// nav point are its neighbours, their cost the straight distance.
package cz.cuni.pogamut.Client;

import cz.cuni.astar.AStarMap;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.ArrayList;
import java.util.Collection;

public class GameMapAStarMap implements AStarMap<NavPoint> {

    public GameMapAStarMap() {
    }

    public Collection<NavPoint> getNodeNeighbours(NavPoint node) {
        ArrayList<NavPoint> result = new ArrayList<NavPoint>();
        for (NeighNav n : node.neighbours) {
            result.add(n.neighbour);
        }
        return result;
    }

    public double getEdgeCost(NavPoint from, NavPoint to) {
        return Triple.distanceInSpace(from.location, to.location);
    }
}
