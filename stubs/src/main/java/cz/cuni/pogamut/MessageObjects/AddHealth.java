// Stand-in for the bot platform's class AddHealth: notification of picked health.
package cz.cuni.pogamut.MessageObjects;

public class AddHealth extends AddItem {
}
