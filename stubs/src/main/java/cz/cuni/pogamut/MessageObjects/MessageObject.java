// Stand-in for the bot platform's class MessageObject: common superclass of all game-server messages.
package cz.cuni.pogamut.MessageObjects;

public class MessageObject implements Cloneable {

    public MessageType type;
    public int ID;
    public String UnrealID;

    public MessageType getType() {
        return type;
    }

    public int getID() {
        return ID;
    }

    public String getUnrealID() {
        return UnrealID;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return type + " " + (UnrealID != null ? UnrealID : String.valueOf(ID));
    }
}
