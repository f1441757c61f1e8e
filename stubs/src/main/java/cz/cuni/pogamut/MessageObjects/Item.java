// Stand-in for the bot platform's class Item: a pickup lying in the map (type WEAPON, AMMO, HEALTH, ARMOR or SPECIAL).
package cz.cuni.pogamut.MessageObjects;

public class Item extends MessageObject {

    public Triple location;
    public NavPoint navPoint;
    public boolean reachable;
    public boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public boolean isReachable() {
        return reachable;
    }
}
