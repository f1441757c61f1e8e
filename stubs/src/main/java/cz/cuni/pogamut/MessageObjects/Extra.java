// Stand-in for the bot platform's class Extra: an extra (adrenaline, double damage) lying in the map.
package cz.cuni.pogamut.MessageObjects;

public class Extra extends Special {
}
