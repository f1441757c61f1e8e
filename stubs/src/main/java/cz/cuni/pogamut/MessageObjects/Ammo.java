// Stand-in for the bot platform's class Ammo: ammunition lying in the map.
package cz.cuni.pogamut.MessageObjects;

public class Ammo extends Item {

    public ItemType typeOfWeapon;
    public int ammoAmount;

    public ItemType getAmmoType() {
        return typeOfWeapon;
    }
}
