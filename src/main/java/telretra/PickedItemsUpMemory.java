package telretra;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Remembers IDs of items for a while, so that the bot does not go for them again: picked-up items
 * for the game's respawn time, reached or missing ones for half of it, unreachable ones for twice
 * it.
 */
public class PickedItemsUpMemory {

    /**
     * Time in milliseconds after which a picked-up item is back in the game (27.5 s).
     */
    static final long RespawnTime = 27500;

    /**
     * Item ID -> the time (in milliseconds) when the item is forgotten.
     */
    private HashMap<Integer, Long> forgetTimes = new HashMap<Integer, Long>();

    /**
     * A picked-up item: remembered for the respawn time.
     */
    public void addFull(int id) {
        add(id, RespawnTime);
    }

    /**
     * An item reached or seen missing: remembered for half of the respawn time.
     */
    public void addHalf(int id) {
        add(id, RespawnTime / 2);
    }

    /**
     * An unreachable item: remembered for twice the respawn time.
     */
    public void addTwice(int id) {
        add(id, RespawnTime * 2);
    }

    // Adding an item again starts its time anew.
    private void add(int id, long time) {
        forgetTimes.put(id, now() + time);
    }

    public boolean contains(int id) {
        return forgetTimes.containsKey(id);
    }

    /**
     * Forgets the items whose time has run out.
     */
    public void doForgetItems() {
        long now = now();
        for (Iterator<Long> i = forgetTimes.values().iterator(); i.hasNext();) {
            if (i.next() <= now)
                i.remove();
        }
    }

    /**
     * The current time in milliseconds.
     */
    long now() {
        return System.currentTimeMillis();
    }
}
