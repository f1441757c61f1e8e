package intelligence;

import cz.cuni.pogamut.Client.Agent;

/**
 * Autonomous thinking mechanism
 * @see Intelligence#removeThought()
 */
public abstract class Thought extends Thread {

    protected Agent agent;
    protected Intelligence intelligence;

    /**
     * Allocate the thought in memory and starts it as a separated thread
     * @param c The class of the thought
     * @param i The intelligence to be given to the thought
     * @return The instance
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public static Thought create(Class c, Intelligence i) throws InstantiationException, IllegalAccessException {
        // The class must be a Thought subclass with an accessible no-argument constructor,
        // otherwise the cast or newInstance throws.
        Thought t = (Thought)c.newInstance();
        t.init(i);
        return t;
    }

    /**
     * Protected defalut constructor
     * @see Thought#create()
     */
    protected Thought() {}

    /**
     * Called in instantiation
     * @param i The intelligence to be given to the thought
     */
    protected void init(Intelligence i) {
        agent = i.getAgent();
        intelligence = i;
        // The thread starts only after agent and intelligence are assigned, so run() and valid()
        // never see them unset; a subclass that overrides init must assign its own fields before
        // calling super.init.
        start();
    }

    /**
     * Validity control mechanism, removes the thought from the knowledge base if invalid
     * @see Thought#valid()
     */
    protected void checkValidity() {
        if (! valid()) {
            if (intelligence.fullLogging) agent.log.info("Validity check failed");
            synchronized (intelligence) {
                // Holding the intelligence lock keeps removal and interrupt together; interrupt
                // only flags the thread, so think() must check it to stop early.
                intelligence.removeThought(this);
                this.interrupt();
            }
        }
    }

    /**
     * Performs thinking, if finished successfully, removes itself from the knowledge base
     * @see Thought#think()
     * @see Intelligence#removeThought(intelligence.Thought) 
     */
    @Override
    public void run() {
        if (intelligence.fullLogging) agent.log.info("Started thinking...");
        think();
        if (intelligence.fullLogging) agent.log.info("Thinking finished.");
        // Runs whether think() completes or returns after an interrupt, so a thought already
        // removed by checkValidity is removed a second time.
        intelligence.removeThought(this);
    }

    /**
     * The thinking itself, may be empty. When the method ends, the thought is removed from the knowledge base
     * @see Thought#run()
     */
    protected abstract void think();

    /**
     * Checks validity. Implement it in your sub-class
     * @see Thought#checkValidity() 
     */
    protected abstract boolean valid();
}
