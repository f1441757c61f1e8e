// Stand-in for the bot platform's class WallCollision: the bot ran into a wall.
package cz.cuni.pogamut.MessageObjects;

public class WallCollision extends MessageObject {

    public Triple location;
    public Triple normal;
}
