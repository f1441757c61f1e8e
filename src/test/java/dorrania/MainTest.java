/*
 * Runs the dorrania bot once through the launcher and checks in the log that it walks navigation
 * points, picks up weapons and health, hits the opponent and switches weapons. The other tests
 * drive a bot that is not connected. Helpers build SELF, ADD_WEAPON, PLAYER, DELETE_FROM_BATCH and
 * HEALTH messages and hand them over through Feed.receive. The tests then call the bot's senses
 * and actions directly and inspect the fields they set. Everything lies on the x axis with the bot
 * at the origin, so each distance is an x value.
 */
package dorrania;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.DeleteFromBatch;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** dorrania's run through the launcher, and its rules on a bot that is not connected. */
class MainTest {

    /** The game server logs weapon switches at FINE. */
    private static final Logger SERVER = Logger.getLogger("cz.cuni.pogamut.server.UTServer");

    /**
     * JUnit creates a new test instance for each test, so every test starts from a fresh bot in
     * the state the constructor sets up.
     */
    private final Main bot = new Main();

    /**
     * The bot gets full health and holds a rifle with 50 rounds, with a melee shield gun and the
     * rifle in its inventory; initAfterSpawn is called once these messages have been received.
     */
    MainTest() {
        self(100, "XWeapons.AssaultRifle", 50, false);
        weapon(ItemType.SHIELD_GUN, true, 100, 100);
        weapon(ItemType.ASSAULT_RIFLE, false, 2000, 50);
        bot.initAfterSpawn();
    }

    private void self(int health, String weapon, int ammo, boolean shooting) {
        Self self = new Self();
        self.type = MessageType.SELF;
        self.ID = 100;
        self.location = new Triple(0, 0, 0);
        self.rotation = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = health;
        self.weapon = weapon;
        self.currentAmmo = ammo;
        self.shooting = shooting;
        Feed.receive(bot, self);
    }

    private void weapon(ItemType kind, boolean melee, int effectiveDist, int ammo) {
        AddWeapon w = new AddWeapon();
        w.type = MessageType.ADD_WEAPON;
        w.weaponType = kind;
        w.melee = melee;
        w.effectiveDist = effectiveDist;
        w.currentAmmo = ammo;
        w.maxAmmo = 200;
        Feed.receive(bot, w);
    }

    private void player(int id, double x, String weapon) {
        Player p = new Player();
        p.type = MessageType.PLAYER;
        p.ID = id;
        p.UnrealID = "Player" + id;
        p.location = new Triple(x, 0, 0);
        p.rotation = new Triple(0, 0, 0);
        p.velocity = new Triple(0, 0, 0);
        p.weapon = weapon;
        p.visible = true;
        Feed.receive(bot, p);
    }

    /**
     * The deletion's msgType marks the removed object as a player, which tells the bot that this
     * player is out of sight.
     */
    private void hide(int id) {
        DeleteFromBatch d = new DeleteFromBatch();
        d.type = MessageType.DELETE_FROM_BATCH;
        d.ID = id;
        d.msgType = MessageType.PLAYER;
        Feed.receive(bot, d);
    }

    private Health health(int id, double x) {
        Health h = new Health();
        h.type = MessageType.HEALTH;
        h.ID = id;
        h.UnrealID = "HealthPack" + id;
        h.location = new Triple(x, 0, 0);
        h.typeOfHealth = ItemType.HEALTH_PACK;
        Feed.receive(bot, h);
        return h;
    }

    @Test
    void dorraniaWalksServerPathsCollectsAndFightsSwitchingWeapons() throws Exception {
        // FINE lets the server's weapon-switch lines into the captured log; the finally sets the
        // level back to null, so the logger again takes its parent's level.
        SERVER.setLevel(Level.FINE);
        String log;
        try {
            log = Launch.run(Main.class, 25).log;
        } finally {
            SERVER.setLevel(null);
        }
        assertTrue(log.contains("dorrania.Main: Switching to another navigation point"), log);
        assertTrue(log.matches("(?s).*Bot picked up \\S*(Rifle|Cannon|Launcher)Pickup.*"), log);
        assertTrue(log.matches("(?s).*Bot picked up \\S*Health.*"), log);
        assertTrue(log.contains("UTServer: Bot hits Opponent"), log);
        assertTrue(log.contains("UTServer: Bot switched to"), log);
    }

    @Test
    void theNearestSeenPlayerIsTheEnemyUntilItRunsAway() {
        player(11, 500, "XWeapons.AssaultRifle");
        player(12, 200, "XWeapons.AssaultRifle");
        assertTrue(bot.action_chooseEnemy());
        // Player 12 is 200 units away and player 11 is 500, so the nearer 12 is chosen.
        assertEquals(12, bot.enemy.ID);
        assertTrue(bot.sense_seeEnemy());
        assertFalse(bot.sense_enemyRanAway());

        hide(11);
        hide(12);
        // With nobody else in sight, the enemy counts as run away only after 3 s; moving
        // lastTimeEnemySeen 3.5 s back crosses that limit and also clears enemy.
        assertFalse(bot.sense_enemyRanAway()); // out of sight for less than 3 s
        bot.lastTimeEnemySeen = System.currentTimeMillis() - 3500;
        assertTrue(bot.sense_enemyRanAway());
        assertNull(bot.enemy);

        player(11, 500, "XWeapons.AssaultRifle");
        player(12, 200, "XWeapons.AssaultRifle");
        bot.action_chooseEnemy();
        bot.sense_seeEnemy();
        hide(12);
        assertTrue(bot.sense_enemyRanAway()); // another player in sight: at once
        assertNull(bot.enemy);
    }

    @Test
    void anEnemyFoughtForLongIsStillKeptForThreeSecondsAfterItIsLost() {
        player(12, 200, "XWeapons.AssaultRifle");
        assertTrue(bot.sense_seeEnemy());
        bot.action_chooseEnemy();
        // The moved time makes the enemy look long engaged, and the checks after hide(12) show
        // that the 3 s grace is counted from when it is lost, not from when it was first seen.
        bot.lastTimeEnemySeen -= 3500; // first seen 3.5 s ago, in sight ever since
        assertTrue(bot.sense_hasEnemy());
        assertFalse(bot.sense_enemyRanAway());
        hide(12);
        assertFalse(bot.sense_enemyRanAway());
    }

    @Test
    void healthIsSoughtAwayFromTheEnemyWhenDyingOrFacingAFlakCannonItLacks() {
        // Both packs are 1000 units from the bot, one on the enemy's side and one behind the bot,
        // so distance alone cannot decide between them.
        Health behind = health(50, -1000);
        Health ahead = health(51, 1000);
        self(80, "XWeapons.AssaultRifle", 50, false);
        player(12, 600, "XWeapons.AssaultRifle");
        bot.action_chooseEnemy();

        assertTrue(bot.action_run_forHealth());
        // At 80 health against a rifle, the bot heads for the pack on the enemy's side.
        assertEquals(ahead.location, bot.roamTargetLoc);

        player(12, 600, "XWeapons.FlakCannon");
        bot.roamTargetLoc = null;
        bot.action_run_forHealth();
        // The enemy's flak cannon is not among the bot's weapons (shield gun and rifle), so the
        // bot goes for the pack behind it.
        assertEquals(behind.location, bot.roamTargetLoc);

        player(12, 600, "XWeapons.AssaultRifle");
        self(40, "XWeapons.AssaultRifle", 50, false);
        bot.roamTargetLoc = null;
        bot.action_run_forHealth();
        // At 40 health it also picks the pack behind, even against a rifle.
        assertEquals(behind.location, bot.roamTargetLoc);
    }

    @Test
    void theShieldIsUsedAtMostEverySixSecondsAndNeedsCharge() {
        assertTrue(bot.sense_canUseShield());
        bot.action_useShield(); // switches to the shield gun
        assertTrue(bot.sense_canUseShield()); // the switch cooldown counts down: 2, 1
        assertTrue(bot.sense_canUseShield());
        assertFalse(bot.sense_canUseShield()); // used less than 6 s ago

        self(40, "XWeapons.ShieldGun", 40, false);
        // Holding the shield gun with a charge of 40 is not enough and 50 is; while it is already
        // shooting, 10 suffices.
        assertFalse(bot.sense_canUseShield());
        self(40, "XWeapons.ShieldGun", 50, false);
        assertTrue(bot.sense_canUseShield());
        self(40, "XWeapons.ShieldGun", 10, true);
        assertTrue(bot.sense_canUseShield());
    }

    @Test
    void aWeaponSwitchWaitsOneShotBeforeTheNext() {
        weapon(ItemType.FLAK_CANNON, false, 800, 10);
        player(12, 500, "XWeapons.AssaultRifle");
        bot.action_chooseEnemy();

        bot.action_shootEnemy(); // the flak cannon suits 500 units better
        assertEquals(ItemType.FLAK_CANNON, bot.jumpWpn);
        bot.jumpWpn = null;
        bot.action_shootEnemy(); // still holding the rifle: no switch yet
        assertNull(bot.jumpWpn);
        // After one shot with the rifle still in hand, the switch to the flak cannon is made
        // again.
        bot.action_shootEnemy();
        assertEquals(ItemType.FLAK_CANNON, bot.jumpWpn);
    }
}
