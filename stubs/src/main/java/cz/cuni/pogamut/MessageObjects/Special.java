// Stand-in for the bot platform's class Special: a special pickup lying in the map.
package cz.cuni.pogamut.MessageObjects;

public class Special extends Item {
}
