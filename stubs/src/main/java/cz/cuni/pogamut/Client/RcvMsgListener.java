// Stand-in for the bot platform's interface RcvMsgListener: callback for messages received from the game server.
package cz.cuni.pogamut.Client;

public interface RcvMsgListener {

    void receiveMessage(RcvMsgEvent e);
}
