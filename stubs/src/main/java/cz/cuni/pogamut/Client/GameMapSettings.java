// Stand-in for the bot platform's class GameMapSettings: tuning of path walking, in UT units
// (a player runs about 440 units a second) and in walking attempts (logic iterations).
package cz.cuni.pogamut.Client;

public class GameMapSettings {

    /** Distance to the last nav point of a path under which it counts as approached. */
    public static double lastNavigationPointOfPathPrecision = 70;

    /** Distance to a nav point of a path under which the walker switches to the next one. */
    public static double switchingDistance = 50;

    /** A lift is entered once it is no more than this above the bot. */
    public static double levelForEnteringLift = 100;

    /** A lift is left once the exit is no more than this above the bot. */
    public static double levelForLeavingLift = 50;

    /**
     * Walking attempts (one a logic iteration) toward one nav point, or waiting for a lift,
     * before the walker may give up on it.
     */
    public static int maxWalkingAttempts = 40;
}
