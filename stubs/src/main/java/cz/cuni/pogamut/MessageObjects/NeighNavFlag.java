// Stand-in for the bot platform's enum NeighNavFlag: the reach-flag bits of a nav-graph edge.
package cz.cuni.pogamut.MessageObjects;

public enum NeighNavFlag {
    FLY(2), SWIM(4), JUMP(8), SPECIAL(32), LADDER(64), PROSCRIBED(128), FORCED(256), PLAYERONLY(512);

    private final int bit;

    NeighNavFlag(int bit) {
        this.bit = bit;
    }

    public int get() {
        return bit;
    }
}
