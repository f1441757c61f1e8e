/*
 * Builds a fresh unconnected Main and MyBehaviour for each scenario, then feeds Self, AddWeapon
 * and item messages into it through Feed.receive. It asks sense_seeItemAndWantIt for a choice and
 * reads choosenItem. Every item is placed on the x axis, so the one with the smallest x is the
 * nearest. The scenarios cover weapons in and out of hand, health, ammo, and the item refused
 * after a failed run.
 */
package melnevel;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** melnevel's item choice (sense_seeItemAndWantIt), fed through the memory of a bot that is not connected. */
class MyBehaviourTest {

    private Main bot;
    private MyBehaviour behaviour;
    /**
     * Counts items across the whole test instance and is not reset by newBot, so every item gets a
     * distinct ID.
     */
    private int lastID;

    /** A new bot at the origin with this health, holding the weapon of that class (null: none). */
    private void newBot(int health, String weapon) throws Exception {
        // Replaces both bot and behaviour, so a test can set up several scenarios in turn without
        // the earlier bot's items in memory.
        bot = new Main();
        behaviour = new MyBehaviour("MyBehaviour", bot.log, bot);
        Self self = new Self();
        self.type = MessageType.SELF;
        self.ID = 1;
        self.location = new Triple(0, 0, 0);
        self.rotation = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = health;
        // The class name of the weapon in hand, such as XWeapons.AssaultRifle; null means nothing
        // is in hand.
        self.weapon = weapon;
        Feed.receive(bot, self);
    }

    private void holds(ItemType type, int ammo, int maxAmmo) {
        AddWeapon w = new AddWeapon();
        w.type = MessageType.ADD_WEAPON;
        w.weaponType = type;
        // Only the shield gun counts as melee, which sets up the melee/ranged split the choice
        // tests rely on.
        w.melee = type == ItemType.SHIELD_GUN;
        w.currentAmmo = ammo;
        w.maxAmmo = maxAmmo;
        Feed.receive(bot, w);
    }

    /** The item, in sight and reachable at distance x from the bot. */
    private <T extends Item> T sees(T item, MessageType type, double x) {
        item.type = type;
        // Pre-increment, so the first item gets ID 101, the next 102, and so on.
        item.ID = 100 + ++lastID;
        item.UnrealID = type + String.valueOf(item.ID);
        item.location = new Triple(x, 0, 0);
        item.visible = true;
        item.reachable = true;
        Feed.receive(bot, item);
        return item;
    }

    private void hides(Item item) {
        // Re-sends the same item with visible false, taking it out of sight so a later choice sees
        // only newer items.
        item.visible = false;
        Feed.receive(bot, item);
    }

    private Weapon weapon(ItemType type, double x) {
        Weapon w = new Weapon();
        w.weaponType = type;
        return sees(w, MessageType.WEAPON, x);
    }

    private Health health(boolean boostable) {
        Health h = new Health();
        h.boostable = boostable;
        return sees(h, MessageType.HEALTH, 500);
    }

    private boolean wants(Item item) {
        // Both must hold: the sense fires and the chosen item is this very object (identity, not
        // equality).
        return behaviour.sense_seeItemAndWantIt() && behaviour.choosenItem == item;
    }

    @Test
    void withoutAWeaponInHandAnyWeaponIsTaken() throws Exception {
        newBot(100, null);
        holds(ItemType.FLAK_CANNON, 10, 35);
        assertTrue(wants(weapon(ItemType.FLAK_CANNON, 500)), "even a kind already held");
    }

    @Test
    void aWeaponOfTheOtherMeleeKindNotHeldComesBeforeTheNearestOne() throws Exception {
        newBot(100, "XWeapons.AssaultRifle");
        holds(ItemType.ASSAULT_RIFLE, 50, 200);
        // This flak cannon at 300 is nearer, but it loses to the shield gun at 800 because the
        // rifle in hand is ranged.
        weapon(ItemType.FLAK_CANNON, 300);
        assertTrue(wants(weapon(ItemType.SHIELD_GUN, 800)), "holding a ranged weapon: the melee one");

        newBot(100, "XWeapons.ShieldGun");
        holds(ItemType.SHIELD_GUN, 0, 0);
        holds(ItemType.ROCKET_LAUNCHER, 9, 30);
        // The rocket launcher at 300 is nearer but its kind is held; the bio rifle at 800 is a
        // ranged kind not held.
        weapon(ItemType.ROCKET_LAUNCHER, 300);
        assertTrue(wants(weapon(ItemType.BIO_RIFLE, 800)), "holding the melee weapon: a ranged one");
    }

    @Test
    void otherwiseTheNearestWeaponIsTakenUnlessItsKindIsHeld() throws Exception {
        newBot(100, "XWeapons.AssaultRifle");
        holds(ItemType.ASSAULT_RIFLE, 50, 200);
        weapon(ItemType.BIO_RIFLE, 800);
        // Neither the bio rifle at 800 nor the flak cannon at 300 is held, so the nearer flak
        // cannon wins.
        assertTrue(wants(weapon(ItemType.FLAK_CANNON, 300)));

        newBot(100, "XWeapons.AssaultRifle");
        holds(ItemType.ASSAULT_RIFLE, 50, 200);
        weapon(ItemType.ASSAULT_RIFLE, 300);
        // The only weapon in sight is the kind in hand, so nothing is wanted until the boostable
        // health appears.
        assertFalse(behaviour.sense_seeItemAndWantIt());
        assertTrue(wants(health(true)), "then other items in sight count");
    }

    @Test
    void healthIsWantedBelow100OrWhenItBoosts() throws Exception {
        newBot(99, null);
        assertTrue(wants(health(false)));

        newBot(100, null);
        Health pack = health(false);
        // At health 100 a non-boostable pack is refused; hiding it leaves only the boostable one
        // in sight.
        assertFalse(behaviour.sense_seeItemAndWantIt());
        hides(pack);
        assertTrue(wants(health(true)));
    }

    @Test
    void ammoIsWantedOnlyWhenSuitable() throws Exception {
        newBot(100, "XWeapons.AssaultRifle");
        holds(ItemType.ASSAULT_RIFLE, 50, 200);
        Ammo bio = new Ammo();
        bio.typeOfWeapon = ItemType.BIO_RIFLE;
        sees(bio, MessageType.AMMO, 300);
        // Ammo for a weapon kind not held is ignored even when in sight and reachable.
        assertFalse(behaviour.sense_seeItemAndWantIt(), "no bio rifle held");
        hides(bio);
        Ammo assault = new Ammo();
        assault.typeOfWeapon = ItemType.ASSAULT_RIFLE;
        assertTrue(wants(sees(assault, MessageType.AMMO, 300)));
    }

    @Test
    void theLastItemThatCouldNotBeReachedIsRefused() throws Exception {
        newBot(99, null);
        Health pack = health(false);
        assertTrue(wants(pack));
        behaviour.action_runToItem(); // no nav points known: no path to it
        // The failed run stores the pack as previousChoosenItem, and the next choice refuses it
        // even though it is still visible and health is still 99.
        assertSame(pack, behaviour.previousChoosenItem);
        assertFalse(behaviour.sense_seeItemAndWantIt());
    }
}
