// Stand-in for the bot platform's class Health: a health pack lying in the map.
package cz.cuni.pogamut.MessageObjects;

public class Health extends Item {

    public boolean boostable;
    public int strength;
    public ItemType typeOfHealth;
}
