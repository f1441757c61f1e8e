// Stand-in for the bot platform's class NavPoint: a navigation graph node; one object per nav point, updated in place.
package cz.cuni.pogamut.MessageObjects;

import java.util.ArrayList;

public class NavPoint extends MessageObject {

    public Triple location;
    public ArrayList<NeighNav> neighbours = new ArrayList<NeighNav>();
    public Item item;
    public boolean reachable;
    public boolean visible;

    public Triple getLocation() {
        return location;
    }
}
