// Stand-in for the bot platform's class HearPickup: the bot heard a pickup; rotation points toward its source.
package cz.cuni.pogamut.MessageObjects;

public class HearPickup extends MessageObject {

    public Triple rotation;
}
