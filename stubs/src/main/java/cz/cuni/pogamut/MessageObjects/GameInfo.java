// Stand-in for the bot platform's class GameInfo: the game's level and type, received in the handshake.
package cz.cuni.pogamut.MessageObjects;

public class GameInfo {

    public String level;
    public String gameType;
}
