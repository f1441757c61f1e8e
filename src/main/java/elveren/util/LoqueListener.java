package elveren.util;

import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.MessageObject;

/**
 * Base of the memories' listeners: every message received is handed to processMessage, which
 * switches on the message type. Subclasses register themselves with the body.
 */
public abstract class LoqueListener implements RcvMsgListener
{
	protected LoqueListener() {
	}

	public void receiveMessage(RcvMsgEvent e) {
		processMessage(e.getMessage());
	}

	protected abstract void processMessage(MessageObject msg);
}
