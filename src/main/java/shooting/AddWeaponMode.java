/*
 * Pairs an AddWeapon message with a flag telling whether its alternative mode is meant.
 */
package shooting;

import cz.cuni.pogamut.MessageObjects.AddWeapon;

public class AddWeaponMode {
    public AddWeapon weapon;
    public boolean alternative;

    AddWeaponMode(AddWeapon weapon, boolean alternative) {
        this.weapon = weapon;
        this.alternative = alternative;
    }
}
