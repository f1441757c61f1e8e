// Stand-in for the bot platform's class NeighNav: a directed edge of the navigation graph with its NeighNavFlag bits.
package cz.cuni.pogamut.MessageObjects;

public class NeighNav {

    public NavPoint neighbour;
    public int flags;
}
