package shooting;

import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.Triple;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The predictor on a clock of the test's own (milliseconds). */
class PredictorTest {

    private long time;
    private final Predictor predictor = new Predictor() {
        @Override
        long now() {
            return time;
        }
    };
    private final Triple shooter = new Triple(0, 0, 0);

    private void seen(long at, double x, double y, double z) {
        time = at;
        predictor.addPosition(new Triple(x, y, z));
    }

    @Test
    void itCannotTellFromOnePositionNorForATypeThatIsNoWeapon() {
        seen(0, 0, 1000, 0);
        assertEquals(new Triple(0, 1000, 0), predictor.getLastPosition());
        assertNull(predictor.getFuturePosition(shooter, ItemType.FLAK_CANNON, false));
        seen(1000, 300, 1000, 0);
        assertNull(predictor.getFuturePosition(shooter, ItemType.HEALTH_PACK, false));
    }

    @Test
    void aProjectileLeadsTheEnemyByItsVelocityOverTheFlightToWhereItWillBe() {
        seen(0, 0, 1000, 0);
        seen(1000, 300, 1000, 40); // 300 units a second along x; a jump's rise is not kept
        Triple future = predictor.getFuturePosition(shooter, ItemType.ROCKET_LAUNCHER, false); // rockets: 1350/s
        double flight = Triple.distanceInSpace(shooter, future) / 1350;
        assertEquals(300 + 300 * flight, future.x, 1.0);
        assertEquals(1000, future.y, 1e-9);
        assertEquals(40, future.z, 1e-9);
        assertEquals(554, future.x, 1.0);
    }

    @Test
    void anInstantHitLeadsByTheTimeSinceTheLastSightWithTheVelocityOfTheLastSecond() {
        seen(0, 0, 0, 0);
        seen(2000, 1000, 0, 0); // more than a second before the last sight: forgotten
        seen(2500, 1100, 0, 0); // 200 units a second since
        time = 3500;
        Triple future = predictor.getFuturePosition(shooter, ItemType.ASSAULT_RIFLE, false); // bullets hit at once
        assertEquals(1300, future.x, 1e-9);
        assertEquals(0, future.y, 1e-9);
    }
}
