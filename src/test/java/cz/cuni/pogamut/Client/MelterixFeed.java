package cz.cuni.pogamut.Client;

import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.communication.CommunicationState;

/**
 * Test helper for melterix's tests: hands a message to a bot that is not connected to a server, as the receiving
 * thread does (memory first, then the listeners).
 */
public final class MelterixFeed {

    private MelterixFeed() {
    }

    public static void receive(Agent bot, MessageObject msg) {
        bot.memory.receive(msg);
        bot.body.dispatch(new RcvMsgEvent(msg, CommunicationState.BOT_RUNNING));
    }
}
