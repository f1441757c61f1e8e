/*
 * Tests WarshallMap's edge rules and shortest-distance table on hand-built graphs. nav() numbers
 * points in creation order into a shared list, link() adds one-way edges carrying flags, and map()
 * builds a WarshallMap from that list. Every point and edge is therefore added before map() is
 * called. Distances are floats, and they are infinite where no allowed route exists.
 */
package syvolor;

import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.NeighNavFlag;
import cz.cuni.pogamut.MessageObjects.Triple;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** WarshallMap's rules on small nav graphs; the bot is needed only by isReachable, so there is none. */
class WarshallMapTest {

    private final ArrayList<NavPoint> navPoints = new ArrayList<NavPoint>();

    private NavPoint nav(double x, double y, double z) {
        NavPoint n = new NavPoint();
        // IDs start at 1 and follow the order of the list.
        n.ID = navPoints.size() + 1;
        n.UnrealID = "PathNode" + n.ID;
        n.location = new Triple(x, y, z);
        navPoints.add(n);
        return n;
    }

    /** An edge from one nav point to another (only that way). */
    private static void link(NavPoint from, NavPoint to, NeighNavFlag... flags) {
        NeighNav edge = new NeighNav();
        edge.neighbour = to;
        for (NeighNavFlag f : flags) {
            // Flags are combined by OR-ing each flag's bit, so one edge can carry several.
            edge.flags |= f.get();
        }
        from.neighbours.add(edge);
    }

    private WarshallMap map() {
        return new WarshallMap(Logger.getLogger(WarshallMapTest.class.getName()), null, navPoints);
    }

    @Test
    void edgesWithAFlagTheBotCannotUseOrRisingSteeperThanLongAreRefused() {
        NavPoint a = nav(0, 0, 0);
        NavPoint plain = nav(100, 0, 0);
        link(a, plain);
        NavPoint shortSteep = nav(60, 0, 70); // about 92 long: a step
        link(a, shortSteep);
        NavPoint steep = nav(50, 0, 90); // about 103 long
        link(a, steep);
        ArrayList<NavPoint> flagged = new ArrayList<NavPoint>();
        for (NeighNavFlag f : Arrays.asList(NeighNavFlag.FLY, NeighNavFlag.LADDER, NeighNavFlag.PROSCRIBED,
                NeighNavFlag.SWIM, NeighNavFlag.PLAYERONLY, NeighNavFlag.FORCED)) {
            // Each flagged target is a separate point at the same spot, so every flag is judged on
            // its own edge.
            NavPoint n = nav(0, 100, 0);
            // Each flag is paired with SPECIAL, which the next test shows allows even steep edges;
            // the flag must still make the edge refused.
            link(a, n, f, NeighNavFlag.SPECIAL);
            flagged.add(n);
        }
        WarshallMap map = map();
        assertEquals(100, map.getDistance(a, plain), 0.01);
        assertEquals(Math.hypot(60, 70), map.getDistance(a, shortSteep), 0.01);
        // A plain edge rising 90 over about 103 is refused, while one rising 70 over about 92 is
        // kept.
        assertEquals(Float.POSITIVE_INFINITY, map.getDistance(a, steep));
        for (NavPoint n : flagged) {
            assertEquals(Float.POSITIVE_INFINITY, map.getDistance(a, n), n.UnrealID);
        }
    }

    @Test
    void specialEdgesAreTakenHoweverSteepAndJumpEdgesRiseAtMost80() {
        NavPoint a = nav(0, 0, 0);
        NavPoint special = nav(50, 0, 90);
        link(a, special, NeighNavFlag.SPECIAL);
        NavPoint jump = nav(100, 0, 80);
        link(a, jump, NeighNavFlag.JUMP);
        NavPoint highJump = nav(100, 100, 81);
        link(a, highJump, NeighNavFlag.JUMP);
        WarshallMap map = map();
        // The same rise of 90 that a plain edge is refused in the previous test is accepted with
        // SPECIAL.
        assertEquals(Math.hypot(50, 90), map.getDistance(a, special), 0.01);
        assertEquals(Math.hypot(100, 80), map.getDistance(a, jump), 0.01);
        // Jump edges allow a rise of 80 but not 81.
        assertEquals(Float.POSITIVE_INFINITY, map.getDistance(a, highJump));
    }

    @Test
    void distancesAreTheShortestRoutesAlongTheEdgesAndGetPathStepsAlongThem() {
        NavPoint a = nav(0, 0, 0);
        NavPoint b = nav(300, 400, 0);
        NavPoint c = nav(600, 0, 0);
        NavPoint d = nav(300, 0, 0);
        NavPoint deadEnd = nav(0, -300, 0);
        // The direct FLY edge would be 600 long, the same as a-d-c; since it is refused, the path
        // must go through d.
        link(a, c, NeighNavFlag.FLY); // not a step of a path either
        link(a, b);
        link(b, c);
        link(a, d);
        link(d, c);
        link(a, deadEnd);
        link(c, b);
        WarshallMap map = map();
        assertEquals(0, map.getDistance(a, a));
        // a-b and b-c are each 500 long (3-4-5 triangles), so the route through b totals 1000 and
        // loses to the 600 route through d.
        assertEquals(1000, map.getDistance(a, b) + map.getDistance(b, c), 0.01);
        assertEquals(600, map.getDistance(a, c), 0.01);
        // Edges are one-way, and none leads back to a.
        assertEquals(Float.POSITIVE_INFINITY, map.getDistance(c, a));
        ArrayList<NavPoint> path = new ArrayList<NavPoint>();
        // getPath fills the given list and returns whether it reached the target.
        assertTrue(map.getPath(a, c, path));
        assertEquals(Arrays.asList(a, d, c), path);
        // from c only b can be reached, and from b only c: the path stops where it got
        assertFalse(map.getPath(c, a, path));
        // The same list is reused, and it holds only the new path afterwards, so getPath replaces
        // its contents rather than appending.
        assertEquals(Arrays.asList(c), path);
    }
}
