// Stand-in for the bot platform's class AgentBody: the bot's commands to the game server (moving, turning,
// shooting, configuration, auto-trace rays) and the registration of message listeners. Movement commands do not
// block: they set where the bot runs or looks, and the server moves it there.
package cz.cuni.pogamut.Client;

import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.server.UTServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class AgentBody {

    public AgentBodyInitializer initializer = new AgentBodyInitializer(this);

    /** The server the bot is connected to; null while not connected (commands are then dropped). */
    volatile UTServer server;
    private final Logger platformLog;
    private final List<RcvMsgListener> listeners = new CopyOnWriteArrayList<RcvMsgListener>();
    private final Map<MessageType, List<RcvMsgListener>> typedListeners =
            new ConcurrentHashMap<MessageType, List<RcvMsgListener>>();

    AgentBody(Logger platformLog) {
        this.platformLog = platformLog;
    }

    void send(String command, Object... args) {
        UTServer s = server;
        if (s != null) {
            s.command(command, args);
        }
    }

    /** Hands a message to the listeners for all messages, then to those registered for its type. */
    void dispatch(RcvMsgEvent e) {
        MessageType type = e.getMessage().type;
        deliver(listeners, e);
        List<RcvMsgListener> typed = typedListeners.get(type);
        if (typed != null) {
            deliver(typed, e);
        }
    }

    private void deliver(List<RcvMsgListener> to, RcvMsgEvent e) {
        for (RcvMsgListener l : to) {
            try {
                l.receiveMessage(e);
            } catch (Exception ex) {
                platformLog.warning("Listener " + l.getClass().getName() + " failed on " + e.getMessage() + ": "
                        + describe(ex));
            }
        }
    }

    static String describe(Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        return t + (trace.length > 0 ? " at " + trace[0] : "");
    }

    public void addTypedRcvMsgListener(RcvMsgListener listener, MessageType type) {
        typedListeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<RcvMsgListener>()).add(listener);
    }

    public void addRcvMsgListener(RcvMsgListener listener) {
        listeners.add(listener);
    }

    /** Registers a ray (direction relative to the bot's facing: x ahead, y right, z up) traced every tick. */
    public void addRayToAutoTrace(int id, Triple direction, double length, boolean fastTrace, boolean floorCorrection) {
        send("ADDRAY", id, new Triple(direction), length);
    }

    public void removeAllRaysFromAutoTrace() {
        send("REMOVERAYS");
    }

    public void startAutoTrace() {
        send("AUTOTRACE", true);
    }

    public void configureAutoTrace(boolean on) {
        send("AUTOTRACE", on);
    }

    public void configureName(String name) {
        send("NAME", name);
    }

    /** Seconds between two updates of what the bot sees. */
    public void configureVisionTime(double seconds) {
        send("VISIONTIME", seconds);
    }

    public void changeWeapon(AddWeapon weapon) {
        send("CHANGEWEAPON", weapon.weaponType);
    }

    public void changeToBestWeapon() {
        send("CHANGEWEAPON");
    }

    public void shoot(Player target) {
        send("SHOOT", target.ID, false);
    }

    public void shoot(Triple location) {
        send("SHOOT", new Triple(location), false);
    }

    public void shootAlternate(Player target) {
        send("SHOOT", target.ID, true);
    }

    public void shootAlternate(Triple location) {
        send("SHOOT", new Triple(location), true);
    }

    public void stopShoot() {
        send("STOPSHOOT");
    }

    /** Keeps moving ahead at the given fraction of the running speed. */
    public void contMove(float speed) {
        send("CONTMOVE", (double) speed);
    }

    /** Moves a little ahead. */
    public void moveInch() {
        send("INCH");
    }

    public void jump() {
        send("JUMP");
    }

    public void doubleJump() {
        send("DOUBLEJUMP");
    }

    /** A quick short move in the direction given relative to the bot's facing (x ahead, y right). */
    public void dodge(Triple direction) {
        send("DODGE", new Triple(direction));
    }

    public void stop() {
        send("STOP");
    }

    /** Turns by the given number of degrees (positive to the right). */
    public void turnHorizontal(int degrees) {
        send("TURN", degrees);
    }

    public void turnToLocation(Triple location) {
        send("TURNTO", new Triple(location));
    }

    /** Faces the player; with no player (null) the bot looks where it runs again. */
    public void turnToTarget(Player target) {
        send("TURNTO", target == null ? null : new Triple(target.location));
    }

    public void runToLocation(Triple location) {
        send("RUNTO", new Triple(location));
    }

    public void runToNavPoint(NavPoint navPoint) {
        send("RUNTO", new Triple(navPoint.location));
    }

    /** Runs after the player, following it while it moves. */
    public void runToTarget(Player target) {
        send("RUNTOPLAYER", target.ID);
    }

    /** Runs to the location while facing the focus point. */
    public void strafeToLocation(Triple location, Triple focus) {
        send("STRAFE", new Triple(location), new Triple(focus));
    }

    /** Runs to the first nav point, then to the second, at the given fraction of the running speed. */
    public void moveAlongNavPoints(double speed, NavPoint first, NavPoint second) {
        send("MOVEALONG", speed, new Triple(first.location), new Triple(second.location));
    }

    /** Moves the bot at once to a spawn point. */
    public void respawn() {
        send("RESPAWN");
    }

    /** Moves the bot at once to the location, facing the rotation (UT units). */
    public void respawn(Triple location, Triple rotation) {
        send("RESPAWN", new Triple(location), new Triple(rotation));
    }

    public void sendGlobalMessage(String text) {
        send("SAY", text);
    }

    /** Asks the server for a path to the target; it answers with a PATH message whose pongID is the id. */
    void sendGetPath(int id, Triple target) {
        send("GETPATH", id, new Triple(target));
    }
}
