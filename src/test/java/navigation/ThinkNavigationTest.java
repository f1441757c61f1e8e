/*
 * Tests ThinkNavigation's shortest paths, nearest health and ammo, and its skipping of taken items
 * and unreachable points. The graph described below is fed through Feed into the memory of an
 * unconnected TorbeVel. The constructor feeds nav points first, then the items that refer to them,
 * and creates ThinkNavigation only after all of that. Each test's updator is stopped afterwards.
 */
package navigation;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Triple;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import torbevel.TorbeVel;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * ThinkNavigation over a small graph in the memory of a bot that is not connected:
 * A(0,0) - B(1000,0) - C(2000,0) - D(2000,1000), E(0,1000) - A, and F(5000,5000) with no edges.
 * Healths lie at C, E and F, ammo at B and D.
 */
class ThinkNavigationTest {

    private final TorbeVel bot = new TorbeVel();
    /**
     * These are read back from the memory's known list after feeding, so assertSame compares
     * against the objects the memory holds rather than the ones the helpers built.
     */
    private final NavPoint a, b, c, d, e;
    private final ThinkNavigation nav;

    ThinkNavigationTest() {
        // Each call gives id, x, y and the ids of the neighbours; edges are listed on both of
        // their ends, and F (id 6) gets none.
        nav(1, 0, 0, 2, 5);
        nav(2, 1000, 0, 1, 3);
        nav(3, 2000, 0, 2, 4);
        nav(4, 2000, 1000, 3);
        nav(5, 0, 1000, 1);
        nav(6, 5000, 5000);
        // Each item names its nav point by id, and item() takes that point's location from index
        // id - 1, so nav points must be fed first and in id order.
        item(new Health(), MessageType.HEALTH, 11, "HealthPack", 3);
        item(new Health(), MessageType.HEALTH, 12, "HealthPack", 5);
        item(new Health(), MessageType.HEALTH, 13, "HealthPack", 6);
        item(new Ammo(), MessageType.AMMO, 14, "FlakAmmoPickup", 2);
        item(new Ammo(), MessageType.AMMO, 15, "FlakAmmoPickup", 4);
        // Indices 0 to 4 hold ids 1 to 5 only because the memory keeps points in the order they
        // were fed.
        List<NavPoint> known = bot.getMemory().getKnownNavPoints();
        a = known.get(0);
        b = known.get(1);
        c = known.get(2);
        d = known.get(3);
        e = known.get(4);
        nav = new ThinkNavigation(bot);
    }

    @AfterEach
    void stopUpdator() {
        // Every test builds its own ThinkNavigation, so each one's updator is stopped when its
        // test ends.
        nav.killUpdator();
    }

    /**
     * Only type and id are set: a bare reference naming a point by id, used for edge targets and
     * for the point an item lies on.
     */
    private static NavPoint navPoint(int id) {
        NavPoint n = new NavPoint();
        n.type = MessageType.NAV;
        n.ID = id;
        return n;
    }

    private void nav(int id, double x, double y, int... neighbours) {
        NavPoint n = navPoint(id);
        n.UnrealID = "PathNode" + id;
        n.location = new Triple(x, y, 0);
        for (int to : neighbours) {
            NeighNav edge = new NeighNav();
            edge.neighbour = navPoint(to);
            n.neighbours.add(edge);
        }
        Feed.receive(bot, n);
    }

    private void item(Item i, MessageType type, int id, String name, int at) {
        i.type = type;
        i.ID = id;
        i.UnrealID = "DM-Test." + name + id;
        i.navPoint = navPoint(at);
        // The item takes the exact location of its nav point, so item distances equal nav point
        // distances.
        i.location = bot.getMemory().getKnownNavPoints().get(at - 1).location;
        Feed.receive(bot, i);
    }

    @Test
    void pathsAreShortestOverTheEdgesWithBothEnds() {
        assertEquals(Arrays.asList(a, b, c, d), nav.getPath(a, d));
        assertEquals(Arrays.asList(d, c, b, a), nav.getPath(d, a));
        assertEquals(Arrays.asList(e, a, b), nav.getPath(e, b));
        // A path from a point to itself is that single point, and a null target gives null rather
        // than a path.
        assertEquals(Arrays.asList(c), nav.getPath(c, c));
        assertNull(nav.getPath(a, null));
    }

    @Test
    void nearestHealthAndAmmoAreTheNearestAlongThePathsReachableAtAll() {
        assertSame(e, nav.getNearestHealth(a, false)); // 1000 away; C is 2000 away, F has no path
        assertSame(b, nav.getNearestAmmo(a, false)); // 1000 away; D is 3000 away
        assertSame(c, nav.getNearestHealth(e, false)); // the point asked from does not count...
        assertSame(e, nav.getNearestHealth(e, true)); // ...unless it is included
        // (900,150) is about 180 from B and about 912 from A.
        assertSame(b, nav.getNearestNavPoint(new Triple(900, 150, 0)));
    }

    @Test
    void missingItemsAreSkippedUntilReactivatedAfter27500Ms() {
        // With E's health and B's ammo taken, the next nearest are C at 2000 and D at 3000 along
        // the edges.
        nav.setHealthMissing(e);
        nav.setAmmoMissing(b);
        assertSame(c, nav.getNearestHealth(a, false));
        assertSame(d, nav.getNearestAmmo(a, false));
        nav.setHealthMissing(c);
        assertNull(nav.getNearestHealth(a, false), "F cannot be reached");

        nav.takenHealths.getFirst().timeTaken -= 27500; // E was taken 27.5 s ago, C just now
        // Only E has been taken long enough ago, so it is found again while C stays skipped.
        assertSame(e, nav.getNearestHealth(a, false));
    }

    @Test
    void theUpdatorLocksAVisibleNavPointWhoseItemIsNotInSight() throws Exception {
        Ammo there = new Ammo(); // B in sight with its ammo: still there
        there.type = MessageType.AMMO;
        there.ID = 14;
        there.visible = true;
        Feed.receive(bot, there);
        Health loose = new Health(); // a health in sight that lies on no nav point
        loose.type = MessageType.HEALTH;
        loose.ID = 16;
        loose.UnrealID = "DM-Test.HealthPack16";
        loose.location = new Triple(500, 500, 0);
        loose.visible = true;
        Feed.receive(bot, loose);
        for (NavPoint p : new NavPoint[] {e, b}) { // E in sight, its health not: taken
            // A sighting carries just the id, UnrealID and visibility of a point already fed.
            NavPoint seen = navPoint(p.ID);
            seen.UnrealID = p.UnrealID;
            seen.visible = true;
            Feed.receive(bot, seen);
        }
        // The updator is given half a second to act on the sightings before the assertions.
        Thread.sleep(500);
        // E came into sight without its health, so that health is locked and C is next. B's ammo
        // was seen with B, so B stays. The loose health at (500,500) lies on no nav point and
        // changes neither answer.
        assertSame(c, nav.getNearestHealth(a, false));
        assertSame(b, nav.getNearestAmmo(a, false));
    }

    @Test
    void aPointMarkedUnreachableIsSkippedFor30Seconds() {
        // With E blocked, the nearest reachable health from A is C.
        nav.setNavPointUnreachable(e);
        assertSame(c, nav.getNearestHealth(a, false));
        // Slot 4 is E's, its index in the known list; setting the mark 30001 ms in the past lets
        // the 30 s block run out.
        nav.unreachable.set(4, System.currentTimeMillis() - 30001);
        assertSame(e, nav.getNearestHealth(a, false));
    }
}
