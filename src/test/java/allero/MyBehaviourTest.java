/*
 * Tests allero's MyBehaviour rules against an unconnected Main. Feed.receive puts messages into
 * the bot's memory: its own state, players in sight, known health packs and a held weapon. The
 * test then calls the rules directly and checks what they decide or what commands they send. Each
 * test starts from the constructor's state: health 100 at the origin, holding an assault rifle.
 */
package allero;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** allero's item, enemy and fleeing rules, on the memory of a bot that is not connected. */
class MyBehaviourTest {

    private final Main bot = new Main();
    private final MyBehaviour behaviour = new MyBehaviour("MyBehaviour", bot.log, bot);

    /**
     * The held assault rifle is what makes another assault rifle useless in the useful-items test,
     * while a flak cannon is still useful.
     */
    MyBehaviourTest() throws Exception {
        health(100);
        AddWeapon held = new AddWeapon();
        held.type = MessageType.ADD_WEAPON;
        held.weaponType = ItemType.ASSAULT_RIFLE;
        held.currentAmmo = 50;
        held.maxAmmo = 200;
        Feed.receive(bot, held);
    }

    private void health(int health) {
        at(health, 0);
    }

    /** The bot with this health at (x, 0, 0). */
    private void at(int health, double x) {
        Self self = new Self();
        self.type = MessageType.SELF;
        self.ID = 100;
        self.location = new Triple(x, 0, 0);
        self.rotation = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = health;
        Feed.receive(bot, self);
    }

    /** A player in sight at (x, y, 0). */
    private void sees(int id, double x, double y) {
        Player p = new Player();
        p.type = MessageType.PLAYER;
        p.ID = id;
        p.UnrealID = "Player" + id;
        p.location = new Triple(x, y, 0);
        p.rotation = new Triple(0, 0, 0);
        p.velocity = new Triple(0, 0, 0);
        p.visible = true;
        Feed.receive(bot, p);
    }

    /** A health pack known at (x, y, 0), out of sight. */
    private Item knownPack(int id, double x, double y) {
        Health h = pack(ItemType.HEALTH_PACK);
        h.ID = id;
        h.UnrealID = "HealthPack" + id;
        h.location = new Triple(x, y, 0);
        Feed.receive(bot, h);
        return h;
    }

    private static Health pack(ItemType kind) {
        Health h = new Health();
        h.type = MessageType.HEALTH;
        h.typeOfHealth = kind;
        return h;
    }

    private static Weapon weapon(ItemType kind) {
        Weapon w = new Weapon();
        w.type = MessageType.WEAPON;
        w.weaponType = kind;
        return w;
    }

    @Test
    void aMiniHealthPackIsAlwaysUsefulOtherHealthOnlyAtOrBelow90() {
        // These checks sit at the boundary. At 91 only the mini pack helps, and at 90 an ordinary
        // health pack counts as useful too.
        health(91);
        assertTrue(behaviour.is_useful_medpak(pack(ItemType.MINI_HEALTH_PACK)));
        assertFalse(behaviour.is_useful_medpak(pack(ItemType.HEALTH_PACK)));
        assertFalse(behaviour.is_useful_medpak(pack(ItemType.SUPER_HEALTH_PACK)));
        health(90);
        assertTrue(behaviour.is_useful_medpak(pack(ItemType.HEALTH_PACK)));
    }

    @Test
    void usefulItemsAreArmorAmmoWeaponsNotHeldAndHealthThatHelps() {
        health(100);
        Armor armor = new Armor();
        armor.type = MessageType.ARMOR;
        Ammo ammo = new Ammo();
        ammo.type = MessageType.AMMO;
        ammo.typeOfWeapon = ItemType.ASSAULT_RIFLE;
        assertTrue(behaviour.is_useful_item(armor));
        assertTrue(behaviour.is_useful_item(ammo));
        assertTrue(behaviour.is_useful_item(weapon(ItemType.FLAK_CANNON)));
        // With health back at 100, an ordinary health pack fails the health rule while a mini pack
        // passes it. Armor and ammo are useful at any health.
        assertFalse(behaviour.is_useful_item(weapon(ItemType.ASSAULT_RIFLE)));
        assertFalse(behaviour.is_useful_item((Item) pack(ItemType.HEALTH_PACK)));
        assertTrue(behaviour.is_useful_item((Item) pack(ItemType.MINI_HEALTH_PACK)));
    }

    @Test
    void theEnemyChangesOnlyForAPlayerUnderHalfItsDistance() {
        // The bot stands at the origin, so player 11 is 300 away. Player 12 at 200 is not under
        // 150, half of 300, so the enemy stays 11. Player 13 at 100 is under half and becomes the
        // enemy.
        sees(11, 300, 0);
        assertTrue(behaviour.action_choose_enemy());
        sees(12, 200, 0);
        behaviour.action_choose_enemy();
        assertEquals(11, behaviour.enemy.ID, "200 is not under half of 300");
        sees(13, 100, 0);
        behaviour.action_choose_enemy();
        assertEquals(13, behaviour.enemy.ID);
    }

    @Test
    void fleeingRunsToAMedkitNotYetTakenOrBackpedalsAwayFromTheEnemy() {
        List<Object[]> sent = new ArrayList<>();
        // Commands sent through the bot's body are recorded in sent. The behaviour gets that body,
        // so the flee command can be read back.
        Feed.commandsTo(bot, sent);
        behaviour.body = bot.getBody();
        at(50, 500);
        sees(11, 1000, 0);
        behaviour.action_choose_enemy();
        assertTrue(behaviour.action_flee_fighting());
        Object[] strafe = sent.get(sent.size() - 1);
        assertEquals("STRAFE", strafe[0]);
        // The bot is at 500 with health 50 and the enemy is at 1000. Mirroring the enemy through
        // the bot gives 2 times 500 minus 1000, which is 0, so the strafe aims at the origin.
        assertEquals(new Triple(0, 0, 0), strafe[1], "as far beyond the bot as the enemy is");

        // Pack 21 lies 10 units from the bot. Pack 22 lies at (800, 500), so the test expects the
        // choice to move from 21 to 22.
        Item taken = knownPack(21, 510, 0);
        Item ahead = knownPack(22, 800, 500);
        behaviour.InitItemsMemory();
        behaviour.chosen_medkit = taken; // reached, and no longer in sight
        behaviour.action_flee_fighting();
        assertEquals(ahead.UnrealID, behaviour.chosen_medkit.UnrealID);
    }
}
