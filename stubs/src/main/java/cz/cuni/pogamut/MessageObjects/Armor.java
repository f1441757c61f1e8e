// Stand-in for the bot platform's class Armor: armor lying in the map.
package cz.cuni.pogamut.MessageObjects;

public class Armor extends Item {

    public int strenght;
}
