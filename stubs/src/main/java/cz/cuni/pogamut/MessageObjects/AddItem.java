// Stand-in for the bot platform's class AddItem: a pickup notification (ADD_ARMOR and ADD_EXTRA are sent as plain AddItem);
// UnrealID names the picked item, ID is 0.
package cz.cuni.pogamut.MessageObjects;

public class AddItem extends MessageObject {
}
