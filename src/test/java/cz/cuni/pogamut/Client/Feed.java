package cz.cuni.pogamut.Client;

import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.communication.CommunicationState;

import java.util.List;
import java.util.logging.Logger;

/**
 * Test helper: hands a message to a bot that is not connected to a server, as the receiving
 * thread does (memory first, then the listeners), and makes bodies that keep what they are told to send.
 */
public final class Feed {

    private Feed() {
    }

    public static void receive(Agent bot, MessageObject msg) {
        bot.memory.receive(msg);
        bot.body.dispatch(new RcvMsgEvent(msg, CommunicationState.BOT_RUNNING));
    }

    /** Gives the bot a body that keeps each command it is told to send, its name first, instead of sending it. */
    public static void commandsTo(Agent bot, List<Object[]> sent) {
        bot.body = new AgentBody(bot.platformLog) {
            @Override
            void send(String command, Object... args) {
                Object[] c = new Object[args.length + 1];
                c[0] = command;
                System.arraycopy(args, 0, c, 1, args.length);
                sent.add(c);
            }
        };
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
