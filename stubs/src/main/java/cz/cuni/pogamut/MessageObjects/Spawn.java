// Stand-in for the bot platform's class Spawn: the bot (re)spawned.
package cz.cuni.pogamut.MessageObjects;

public class Spawn extends MessageObject {
}
