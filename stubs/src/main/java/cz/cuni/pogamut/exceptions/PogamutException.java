// Stand-in for the bot platform's class PogamutException: declared by the agent life-cycle methods.
package cz.cuni.pogamut.exceptions;

public class PogamutException extends Exception {

    public PogamutException(String message, Throwable cause) {
        super(message, cause);
    }
}
