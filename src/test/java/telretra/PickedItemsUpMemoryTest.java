/*
 * Tests the timed forgetting in PickedItemsUpMemory on a clock the test sets, by overriding now().
 * Items added at time 0 with addHalf, addFull and addTwice are dropped by doForgetItems at 13750,
 * 27500 and 55000 ms. Adding an item again restarts its time.
 */
package telretra;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PickedItemsUpMemoryTest {

    private long time;
    private final PickedItemsUpMemory memory = new PickedItemsUpMemory() {
        @Override
        long now() {
            return time;
        }
    };

    /** The items 1, 2 and 3 remembered. */
    private String remembered() {
        String ids = "";
        for (int id = 1; id <= 3; id++) {
            // Builds a string such as "13" from the ids still remembered.
            ids += memory.contains(id) ? id : "";
        }
        return ids;
    }

    private String rememberedAt(long at) {
        time = at;
        memory.doForgetItems();
        return remembered();
    }

    @Test
    void reachedPickedAndUnreachableItemsAreForgottenAfterHalfOnceAndTwiceTheRespawnTime() {
        memory.addHalf(1);
        memory.addFull(2);
        memory.addTwice(3);
        time = 60000;
        assertEquals("123", remembered(), "only doForgetItems forgets");
        // Each limit is checked one millisecond before it and exactly at it; forgetting happens
        // once the elapsed time reaches the limit.
        assertEquals("123", rememberedAt(13749));
        assertEquals("23", rememberedAt(13750));
        assertEquals("23", rememberedAt(27499));
        assertEquals("3", rememberedAt(27500));
        assertEquals("3", rememberedAt(54999));
        assertEquals("", rememberedAt(55000));
    }

    @Test
    void addingAnItemAgainStartsItsTimeAnew() {
        memory.addHalf(1);
        time = 10000;
        memory.addHalf(1);
        // The item was added again at 10000, so it lasts until 10000 + 13750 = 23750.
        assertEquals("1", rememberedAt(23749));
        assertEquals("", rememberedAt(23750));
    }
}
