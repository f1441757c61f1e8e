// Stand-in for the bot platform's enum PathTypes: the kind of target a path is prepared for.
package cz.cuni.pogamut.Client;

public enum PathTypes {
    /** An Item: its nav point (A*) or its location (game-server request). */
    ITEM,
    /** A Triple location (game-server request). */
    LOCATION,
    /** A Player: its location (game-server request). */
    PLAYER,
    /** A NavPoint (A*, or game-server request on its location). */
    NAVPOINT
}
