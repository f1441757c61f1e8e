// Stand-in for the bot platform's class IncommingProjectile: a projectile is flying at the bot.
package cz.cuni.pogamut.MessageObjects;

public class IncommingProjectile extends MessageObject {

    public Triple origin;
    public Triple direction;
    public double time;
    public double damageRadius;
}
