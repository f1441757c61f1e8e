/*
 * Checks that Intelligence runs at most one Thought per class and that clear stops and forgets
 * every thought it started. JUnit builds a fresh test instance for each test, so each test gets
 * its own Intelligence built around an Agent whose hooks do nothing. Each test calls runThought,
 * getCurrentThought and clear in turn, and ends with clear so no sleeping thread outlives it.
 */
package intelligence;

import cz.cuni.pogamut.Client.Agent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IntelligenceTest {

    /** Thinks until interrupted. */
    static class Waiting extends Thought {
        @Override
        protected void think() {
            try {
                // Sleeps far longer than any test waits, so the thought stays alive until clear
                // interrupts it; the catch then lets think return and the thread end.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // interrupted: done
            }
        }

        @Override
        protected boolean valid() {
            return true;
        }
    }

    /**
     * A subclass is a different class, so running it replaces the current Waiting instead of being
     * ignored.
     */
    static class OtherWaiting extends Waiting {
    }

    /**
     * The tests need an Agent only to construct Intelligence from; nothing here drives its logic.
     */
    private final Intelligence intelligence = new Intelligence(new Agent() {
        protected void doLogic() {
        }

        protected void prePrepareAgent() {
        }

        protected void postPrepareAgent() {
        }

        protected void shutdownAgent() {
        }
    });

    @Test
    void oneThoughtOfAClassRunsAtATime() {
        intelligence.runThought(Waiting.class);
        Thought first = intelligence.getCurrentThought();
        assertTrue(first instanceof Waiting && first.isAlive());
        // Asking again for the class already running starts nothing new, so the same thread object
        // stays current.
        intelligence.runThought(Waiting.class);
        assertSame(first, intelligence.getCurrentThought());
        intelligence.runThought(OtherWaiting.class);
        assertTrue(intelligence.getCurrentThought() instanceof OtherWaiting);
        intelligence.clear();
    }

    @Test
    void clearInterruptsAndRemovesAllThoughts() throws Exception {
        intelligence.runThought(Waiting.class);
        Thought first = intelligence.getCurrentThought();
        intelligence.runThought(OtherWaiting.class);
        Thought second = intelligence.getCurrentThought();
        intelligence.clear();
        assertNull(intelligence.getCurrentThought());
        // Joins with a timeout, so a thought that ignored the interrupt fails the assertion
        // instead of hanging the test.
        first.join(2000);
        second.join(2000);
        assertFalse(first.isAlive() || second.isAlive());
        intelligence.runThought(Waiting.class);
        // After clear, the same class gets a fresh thread, because the cleared one is gone.
        assertNotSame(first, intelligence.getCurrentThought());
        intelligence.clear();
    }
}
