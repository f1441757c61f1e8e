// Stand-in for the bot platform's class Weapon: a weapon lying in the map.
package cz.cuni.pogamut.MessageObjects;

public class Weapon extends Item {

    public ItemType weaponType;

    public ItemType getWeaponType() {
        return weaponType;
    }

    public boolean isMelee() {
        return weaponType == ItemType.SHIELD_GUN;
    }
}
