// Stand-in for the bot platform's enum CommunicationState: the state of the bot's connection to the game server.
package cz.cuni.pogamut.communication;

public enum CommunicationState {
    /** Connected and spawned: messages are delivered to the bot's listeners. */
    BOT_RUNNING,
    /** The run is over; messages still queued are delivered with this state. */
    TERMINATED
}
