// Stand-in for the bot platform's class JavaBehaviour: the base of the classes whose sense_xxx / action_xxx methods are
// a plan's senses and actions.
package cz.cuni.sposhBot.java;

import java.util.logging.Logger;

public class JavaBehaviour {

    protected Logger log;
    protected SPoshBot bot;

    /** The behaviour's name: the engine names its senses and actions "name.sense" and "name.action". */
    final String name;

    public JavaBehaviour(String name, Logger log, SPoshBot bot) {
        this.name = name;
        this.log = log;
        this.bot = bot;
    }
}
