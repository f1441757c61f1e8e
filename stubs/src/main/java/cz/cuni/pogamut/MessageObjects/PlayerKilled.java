// Stand-in for the bot platform's class PlayerKilled: some other player died.
package cz.cuni.pogamut.MessageObjects;

public class PlayerKilled extends MessageObject {

    public int killerID;
    public int playerID;
    public String damageType;
}
