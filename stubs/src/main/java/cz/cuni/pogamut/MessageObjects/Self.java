// Stand-in for the bot platform's class Self: the bot's own state, sent every tick.
package cz.cuni.pogamut.MessageObjects;

public class Self extends MessageObject {

    public String name;
    public int team;
    public Triple location;
    public Triple rotation;
    public Triple velocity;
    public int health;
    public int armor;
    public double adrenaline;
    public String weapon;
    public int currentAmmo;
    public int currentAltAmmo;
    public boolean shooting;
    public int altFiring;
}
