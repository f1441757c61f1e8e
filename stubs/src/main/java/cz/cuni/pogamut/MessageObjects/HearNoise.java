// Stand-in for the bot platform's class HearNoise: the bot heard a noise; rotation points toward its source.
package cz.cuni.pogamut.MessageObjects;

public class HearNoise extends MessageObject {

    public Triple rotation;
}
