package melterix;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.AutoTraceRay;
import cz.cuni.pogamut.MessageObjects.DeleteFromBatch;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** melterix's rules, fed through the memory and ray listener of a bot that is not connected. */
class MyBehaviourTest {

    private final Main bot = new Main();
    private final MyBehaviour behaviour = new MyBehaviour("MyBehaviour", bot.log, bot);

    MyBehaviourTest() throws Exception {
        Self self = new Self();
        self.type = MessageType.SELF;
        self.ID = 1;
        self.location = new Triple(500, 500, 0);
        self.rotation = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = 100;
        Feed.receive(bot, self);
    }

    /** The enemy in sight, at (x, y), looking along the UT yaw. */
    private void enemyAt(double x, double y, double yaw) {
        Player p = new Player();
        p.type = MessageType.PLAYER;
        p.ID = 2;
        p.UnrealID = "Opponent";
        p.location = new Triple(x, y, 0);
        p.rotation = new Triple(0, yaw, 0);
        p.velocity = new Triple(0, 0, 0);
        p.visible = true;
        Feed.receive(bot, p);
    }

    private void ray(int id, Triple hit) {
        AutoTraceRay r = new AutoTraceRay();
        r.ID = id;
        r.UnrealID = String.valueOf(id);
        r.result = hit != null;
        r.hitLocation = hit;
        Feed.receive(bot, r);
    }

    @Test
    void anEnemyAimingAtTheBotAttacksItWhileItsSideMissIsUnder80Units() {
        double off = 0.1 * 32768 / Math.PI; // 0.1 rad off the line to the bot
        enemyAt(1000, 500, 32768); // 500 units east, facing west, at the bot
        assertTrue(behaviour.sense_isAttacked());
        enemyAt(1000, 500, 32768 + off); // misses by about 50 units
        assertTrue(behaviour.sense_isAttacked());
        enemyAt(1500, 500, 32768 + off); // the same angle at 1000 units misses by about 100
        assertFalse(behaviour.sense_isAttacked());
        enemyAt(1000, 500, 0); // facing away
        assertFalse(behaviour.sense_isAttacked());
    }

    @Test
    void coverIsARayHitWithTheSideFreeFartherThanTheHidePositionBehindIt() {
        behaviour.traces.botInit();
        enemyAt(1100, 500, 32768); // 600 units east
        assertTrue(behaviour.sense_seeTarget());
        for (int id = 1; id <= 4; id++) {
            ray(id, null);
        }
        assertFalse(behaviour.sense_hasNearCover(), "no ray hit anything");

        ray(3, new Triple(600, 400, 0)); // the 30-degree ray on one side hits 141 units away
        assertTrue(behaviour.sense_hasNearCover());
        // on the line from the enemy through the cover, scaled by d / (d - c/2) from the enemy
        double scale = 600 / (600 - Math.sqrt(2) * 100 / 2);
        assertEquals(1100 - 500 * scale, behaviour.hide_position.x, 1e-6);
        assertEquals(500 - 100 * scale, behaviour.hide_position.y, 1e-6);

        ray(4, new Triple(500, 420, 0)); // that side is blocked 80 units away: nearer than the hide position
        assertFalse(behaviour.sense_hasNearCover());

        ray(1, new Triple(600, 600, 0)); // the other side's 30-degree ray hits, its 90-degree ray is free
        assertTrue(behaviour.sense_hasNearCover());
    }

    @Test
    void coverTwiceAsFarAsTheEnemyOrFartherIsNoCover() {
        behaviour.traces.botInit();
        enemyAt(800, 500, 32768); // 300 units east
        assertTrue(behaviour.sense_seeTarget());
        for (int id = 1; id <= 4; id++) {
            ray(id, null);
        }
        ray(3, new Triple(1366, 0, 0)); // 1000 units away; its 90-degree side is free
        assertFalse(behaviour.sense_hasNearCover());
    }

    @Test
    void rearmingForAnEnemyJustLostAimsWhereItWasLastSeen() {
        AddWeapon rifle = new AddWeapon();
        rifle.type = MessageType.ADD_WEAPON;
        rifle.weaponType = ItemType.ASSAULT_RIFLE;
        rifle.effectiveDist = 2000;
        rifle.currentAmmo = 50;
        rifle.maxAmmo = 200;
        Feed.receive(bot, rifle);
        enemyAt(1100, 500, 0);
        assertTrue(behaviour.sense_seeTarget());
        DeleteFromBatch lost = new DeleteFromBatch();
        lost.type = MessageType.DELETE_FROM_BATCH;
        lost.ID = 2;
        lost.msgType = MessageType.PLAYER;
        Feed.receive(bot, lost);
        assertTrue(behaviour.sense_hasBetterWeapon());
        List<Object[]> sent = new ArrayList<>();
        Feed.commandsTo(bot, sent);
        assertTrue(behaviour.action_rearm());
        assertEquals("CHANGEWEAPON", sent.get(0)[0]);
    }

    @Test
    void runningForMedsWithNoMedkitKnownRunsNowhere() {
        behaviour.medkitToRun = new ArrayList<>();
        assertFalse(behaviour.action_findMeds());
    }

    @Test
    void strafingWithNoEnemyInSightFacesTheOppositeWayBesideTheBot() {
        List<Object[]> sent = new ArrayList<>();
        Feed.commandsTo(bot, sent);
        assertTrue(behaviour.action_turnAndStrafe());
        Object[] strafe = sent.get(sent.size() - 1);
        assertEquals("STRAFE", strafe[0]);
        // the bot at (500, 500) faces along yaw 0, (1, 0, 0): a new mark turns it to face (499, 500)
        Triple focus = (Triple) strafe[2];
        assertEquals(499, focus.x, 1e-6);
        assertEquals(500, focus.y, 1e-6);
    }
}
