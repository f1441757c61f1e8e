// Stand-in for the bot platform's class RcvMsgEvent: one received message and the connection state it arrived in.
package cz.cuni.pogamut.Client;

import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.communication.CommunicationState;

public class RcvMsgEvent {

    private final MessageObject message;
    private final CommunicationState state;

    RcvMsgEvent(MessageObject message, CommunicationState state) {
        this.message = message;
        this.state = state;
    }

    /** The message, typed as the caller expects it (the class matches the message's type tag). */
    @SuppressWarnings("unchecked")
    public <T extends MessageObject> T getMessage() {
        return (T) message;
    }

    public CommunicationState getCommunicationState() {
        return state;
    }
}
