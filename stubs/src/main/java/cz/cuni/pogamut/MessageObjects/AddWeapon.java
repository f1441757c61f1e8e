// Stand-in for the bot platform's class AddWeapon: a weapon in the bot's inventory, also sent as the notification of a picked weapon.
package cz.cuni.pogamut.MessageObjects;

public class AddWeapon extends AddItem {

    public ItemType weaponType;
    public int effectiveDist;
    public boolean melee;
    public int currentAmmo;
    public int maxAmmo;

    public ItemType getWeaponType() {
        return weaponType;
    }

    public boolean isLoaded() {
        return melee || currentAmmo > 0;
    }
}
