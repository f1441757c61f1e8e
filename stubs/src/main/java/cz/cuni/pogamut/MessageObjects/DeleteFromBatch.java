// Stand-in for the bot platform's class DeleteFromBatch: an object (ID) left the bot's view.
package cz.cuni.pogamut.MessageObjects;

public class DeleteFromBatch extends MessageObject {

    public MessageType msgType;
}
