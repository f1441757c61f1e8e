/*
 * Checks IndexCube's range search against a brute-force scan. Three hundred random nav points are
 * inserted into a cube built around the origin. Fifty random queries are then answered two ways:
 * by testing every point's distance, and by getNavPointsNear. The two answers must agree both in
 * size and as sets.
 */
package navigation;

import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Triple;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;

class IndexCubeTest {

    @Test
    void theNearSearchFindsExactlyThePointsWithinTheDistanceInEveryOctant() {
        // A fixed seed makes the points and queries the same on every run, so a failing case can
        // be repeated.
        Random random = new Random(1);
        IndexCube cube = new IndexCube(new Triple(0, 0, 0), 1000);
        List<NavPoint> all = new ArrayList<NavPoint>();
        for (int i = 0; i < 300; i++) {
            NavPoint p = new NavPoint();
            p.location = new Triple(2000 * random.nextDouble() - 1000, 2000 * random.nextDouble() - 1000,
                    200 * random.nextDouble() - 100);
            cube.insertNavPoint(p);
            all.add(p);
        }
        for (int i = 0; i < 50; i++) {
            // Queries reach 1200 from the origin on x and y, beyond the 1000 bound of the inserted
            // points, so searches starting outside every point are covered too.
            Triple at = new Triple(2400 * random.nextDouble() - 1200, 2400 * random.nextDouble() - 1200, 0);
            double distance = 600 * random.nextDouble();
            HashSet<NavPoint> near = new HashSet<NavPoint>();
            for (NavPoint p : all) {
                if (Triple.distanceInSpace(p.location, at) <= distance) {
                    near.add(p);
                }
            }
            List<NavPoint> found = cube.getNavPointsNear(at, distance);
            // The size check catches a point listed twice in found, which the set comparison on
            // the next line would hide.
            assertEquals(near.size(), found.size(), "at " + at + " within " + distance);
            assertEquals(near, new HashSet<NavPoint>(found));
        }
    }
}
