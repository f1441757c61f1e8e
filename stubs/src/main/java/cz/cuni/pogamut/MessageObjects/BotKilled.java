// Stand-in for the bot platform's class BotKilled: the bot itself died.
package cz.cuni.pogamut.MessageObjects;

public class BotKilled extends MessageObject {

    public int killerID;
    public String damageType;
}
