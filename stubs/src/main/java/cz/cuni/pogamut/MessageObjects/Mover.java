// Stand-in for the bot platform's class Mover: a moving platform (lift).
package cz.cuni.pogamut.MessageObjects;

public class Mover extends MessageObject {

    public Triple location;
}
