// Stand-in for the bot platform's class Agent: the base of every bot. It owns the bot's body, memory, map and
// loggers, runs the life cycle (prepare, handshake, spawn, shutdown) and calls doLogic() logicFrequency times a
// second on a logic thread while a receiving thread hands the game server's messages to memory and listeners.
package cz.cuni.pogamut.Client;

import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.communication.CommunicationState;
import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.server.UTServer;

import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public abstract class Agent {

    /** Marks the end of the message stream for the receiving thread. */
    private static final Object END = new Object();

    public Logger log;
    protected Logger platformLog;
    protected AgentBody body;
    protected AgentMemory memory;
    protected GameMap gameMap;
    protected Random random;
    /** doLogic() calls per second (setting {@code logicFrequency}, default 10). */
    public double logicFrequency = Double.parseDouble(System.getProperty("logicFrequency", "10"));

    private volatile CommunicationState state = CommunicationState.BOT_RUNNING;
    private volatile boolean running;
    private final CountDownLatch spawned = new CountDownLatch(1);

    public Agent() {
        log = Logger.getLogger(getClass().getName());
        platformLog = Logger.getLogger("platform." + getClass().getName());
        body = new AgentBody(platformLog);
        memory = new AgentMemory();
        gameMap = new GameMap(platformLog, body, memory);
        random = new Random(Long.getLong("seed", 1));
    }

    protected abstract void doLogic();

    protected abstract void prePrepareAgent() throws PogamutException;

    protected abstract void postPrepareAgent() throws PogamutException;

    protected abstract void shutdownAgent() throws PogamutException;

    public AgentMemory getMemory() {
        return memory;
    }

    public AgentBody getBody() {
        return body;
    }

    public GameMap getMap() {
        return gameMap;
    }

    public Logger getPlatformLog() {
        return platformLog;
    }

    /** Ends the run after the current logic iteration. */
    protected synchronized void stopAgentSoft() {
        platformLog.info("Agent asked to stop.");
        running = false;
        notifyAll();
    }

    /**
     * Plumbing for the launcher (UTServer.main), not a platform member: connects the bot to the server and runs its
     * life cycle for the given time or until stopAgentSoft().
     */
    public void runOnServer(UTServer server, long millis) throws PogamutException, InterruptedException {
        BlockingQueue<Object> inbox = new LinkedBlockingQueue<Object>();
        body.server = server;
        prePrepareAgent();
        server.connect(inbox::add);
        for (Object o = inbox.poll(); o != null; o = inbox.poll()) {
            memory.handshake(o);
        }
        platformLog.info("Handshake done: " + memory.getKnownNavPoints().size() + " nav points, "
                + memory.getKnownItemsCount() + " items.");
        postPrepareAgent();
        running = true;
        Thread receiver = new Thread(() -> receive(inbox), "receiver");
        receiver.setDaemon(true);
        receiver.start();
        body.send("SPAWN");
        spawned.await(5, TimeUnit.SECONDS);
        Thread logic = new Thread(this::logicLoop, "logic");
        logic.setDaemon(true);
        logic.start();
        long end = System.currentTimeMillis() + millis;
        synchronized (this) {
            while (running && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            running = false;
        }
        state = CommunicationState.TERMINATED;
        logic.join(5000);
        body.send("DISCONNECT");
        body.server = null;
        inbox.add(END);
        receiver.join(1000);
        shutdownAgent();
        platformLog.info("Agent shut down.");
    }

    private void receive(BlockingQueue<Object> inbox) {
        try {
            for (Object o = inbox.take(); o != END; o = inbox.take()) {
                MessageObject msg = (MessageObject) o;
                try {
                    memory.receive(msg);
                } catch (RuntimeException e) {
                    platformLog.warning("Memory failed on " + msg + ": " + AgentBody.describe(e));
                }
                body.dispatch(new RcvMsgEvent(msg, state));
                if (msg.type == MessageType.SPAWN) {
                    spawned.countDown();
                }
            }
        } catch (InterruptedException e) {
            platformLog.warning("Receiving thread interrupted.");
        }
    }

    private void logicLoop() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                doLogic();
            } catch (Exception e) {
                platformLog.warning("doLogic() failed: " + AgentBody.describe(e));
            }
            long pause = (long) (1000 / logicFrequency) - (System.currentTimeMillis() - start);
            if (pause > 0) {
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
