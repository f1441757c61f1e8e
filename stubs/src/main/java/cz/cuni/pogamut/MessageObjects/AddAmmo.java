// Stand-in for the bot platform's class AddAmmo: notification of picked ammunition.
package cz.cuni.pogamut.MessageObjects;

public class AddAmmo extends AddItem {
}
