package cz.cuni.pogamut.Client;

import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.communication.CommunicationState;

import java.util.List;
import java.util.logging.Logger;

/**
 * Test helper: hands a message to a bot that is not connected to a server, as the receiving
 * thread does (memory first, then the listeners), and makes a body that keeps the names it is told to configure.
 */
public final class Feed {

    private Feed() {
    }

    public static void receive(Agent bot, MessageObject msg) {
        bot.memory.receive(msg);
        bot.body.dispatch(new RcvMsgEvent(msg, CommunicationState.BOT_RUNNING));
    }

    public static AgentBody namesTo(List<String> names) {
        return new AgentBody(Logger.getLogger("platform.test")) {
            @Override
            void send(String command, Object... args) {
                if (command.equals("NAME")) {
                    names.add((String) args[0]);
                }
            }
        };
    }
}
