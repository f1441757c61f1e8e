// Stand-in for the bot platform's class BotDamaged: the bot took damage.
package cz.cuni.pogamut.MessageObjects;

public class BotDamaged extends MessageObject {

    public String damageType;
    public int idInstigator;
    public int damage;
}
