package allero;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** allero's item rules, on the memory of a bot that is not connected. */
class MyBehaviourTest {

    private final Main bot = new Main();
    private final MyBehaviour behaviour = new MyBehaviour("MyBehaviour", bot.log, bot);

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
        Self self = new Self();
        self.type = MessageType.SELF;
        self.ID = 100;
        self.location = new Triple(0, 0, 0);
        self.rotation = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = health;
        Feed.receive(bot, self);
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
        assertFalse(behaviour.is_useful_item(weapon(ItemType.ASSAULT_RIFLE)));
        assertFalse(behaviour.is_useful_item((Item) pack(ItemType.HEALTH_PACK)));
        assertTrue(behaviour.is_useful_item((Item) pack(ItemType.MINI_HEALTH_PACK)));
    }
}
