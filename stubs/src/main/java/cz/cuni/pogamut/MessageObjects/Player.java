// Stand-in for the bot platform's class Player: another player in the bot's view.
package cz.cuni.pogamut.MessageObjects;

public class Player extends MessageObject {

    public Triple location;
    public Triple rotation;
    public Triple velocity;
    public String name;
    public String weapon;
    public boolean visible;
    public int team;

    public Triple getLocation() {
        return location;
    }

    public Triple getPlayerRotation() {
        return rotation;
    }

    public String getPlayerWeapon() {
        return weapon;
    }
}
