// Stand-in for the bot platform's class ScriptedAgentException: declared by the plan bots' constructors.
package cz.cuni.pogamut.exceptions;

public class ScriptedAgentException extends Exception {

    public ScriptedAgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
