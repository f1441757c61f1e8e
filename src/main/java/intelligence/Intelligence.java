package intelligence;

import cz.cuni.pogamut.Client.Agent;

import java.util.ArrayList;

/**
 * Knowledge base of an agent: runs its thoughts, each in its own thread, and keeps those which
 * are still thinking. Callers synchronize on it to keep a thought from changing while they use it.
 * @see Thought
 */
public class Intelligence {

    /**
     * Whether the thoughts log each step of their thinking
     */
    public boolean fullLogging = true;

    private Agent agent;
    /**
     * Running thoughts, the most recently started last
     */
    private ArrayList<Thought> thoughts = new ArrayList<Thought>();

    /**
     * Creates an empty knowledge base
     * @param agent The agent the thoughts think for
     */
    public Intelligence(Agent agent) {
        this.agent = agent;
    }

    /**
     * @return The agent the thoughts think for
     */
    public Agent getAgent() {
        return agent;
    }

    /**
     * Starts a thought of the given class, unless one of that class is already running
     * @param c The class of the thought, a subclass of {@link Thought}
     * @see Thought#create(java.lang.Class, intelligence.Intelligence)
     */
    public synchronized void runThought(Class c) {
        for (Thought t : thoughts)
            if (t.getClass() == c)
                return;
        // The thought's thread starts inside create; it removes itself through removeThought,
        // which waits for this method to return, so it is always added before it is removed.
        try {
            thoughts.add(Thought.create(c, this));
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException(ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * @return The most recently started thought that is still running, {@code null} if none
     */
    public synchronized Thought getCurrentThought() {
        return thoughts.isEmpty() ? null : thoughts.get(thoughts.size() - 1);
    }

    /**
     * Removes the thought from the knowledge base; removing one not there does nothing
     * @param t The thought
     */
    public synchronized void removeThought(Thought t) {
        thoughts.remove(t);
    }

    /**
     * Interrupts all thoughts and removes them from the knowledge base
     */
    public synchronized void clear() {
        for (Thought t : thoughts)
            t.interrupt();
        thoughts.clear();
    }
}
