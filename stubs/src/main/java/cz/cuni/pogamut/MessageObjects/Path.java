// Stand-in for the bot platform's class Path: the answer to a path request (pongID is the request id).
package cz.cuni.pogamut.MessageObjects;

import java.util.ArrayList;

public class Path extends MessageObject {

    public int pongID;
    public ArrayList<NavPoint> nodes = new ArrayList<NavPoint>();
}
