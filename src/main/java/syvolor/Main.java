/*
 * Runs an SPoshBot whose decisions come from a plan file and a MyBehaviour instance that this
 * class creates. Two listener fields register with the body as soon as a Main is built, and
 * forward bot-killed and player-killed messages to the behaviour's resetLogic and playerKilled.
 * postPrepareAgent runs after the superclass preparation and builds the behaviour's nav point map
 * once. It then sets vision time and skill level.
 */
package syvolor;

import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;
import cz.cuni.utils.Config;

import java.io.File;

/**
 * Main class, which manages the bot and creates a Java Behaviour class.
 */
public class Main extends SPoshBot {
             
    /** listener for DIE message */
    private class DIEListener implements RcvMsgListener{

        public DIEListener() {
            // The listener registers itself on construction. It is created by a field initializer,
            // which Java runs after the superclass constructor, so body is used only after
            // SPoshBot's constructor has finished.
            body.addTypedRcvMsgListener(this, MessageType.BOT_KILLED);
        }

        /**
         * Resets logic after bot death.
         */
        public void receiveMessage(RcvMsgEvent e) {
            log.info("The bot was killed!");
            MyBehaviour behaviour = (MyBehaviour)Main.this.behaviour;
            // Messages can arrive while no behaviour is assigned, so the cast result is checked
            // before use.
            if (behaviour != null) {
                behaviour.resetLogic();
            }
        }
    }

    /**
     * Constructing the field is enough to subscribe the listener; it is never read afterwards.
     */
    private DIEListener dieListener = new DIEListener();

    /** listener for KILL message */
    private class KILListener implements RcvMsgListener {

        public KILListener() {
            body.addTypedRcvMsgListener(this, MessageType.PLAYER_KILLED);
        }

        /**
         * Resets after the bot kills an enemy.
         */
        public void receiveMessage(RcvMsgEvent e) {
            log.info("The player was killed!");
            MyBehaviour behaviour = (MyBehaviour)Main.this.behaviour;
            if (behaviour != null) {
                behaviour.playerKilled();
            }
        }
    }

    private KILListener kilListener = new KILListener();

    public Main() throws ScriptedAgentException {
    }

    @Override
	protected JavaBehaviour getBehaviour() {
        // The behaviour shares this bot's logger and gets the bot itself, for access to memory,
        // body and map.
        return new MyBehaviour("MyBehaviour", log, this);
    }

    @Override
    protected String getPlanFile() {
        // The plan path is built under Config's projects path, one folder per component, joined
        // with the platform separator.
        return Config.getProjectsPath() + File.separator + "JaneDoe-DM-BeaverBot"+ File.separator + "src"+ File.separator + "syvolor" + File.separator + "ixlaraPlan.lap";
    }

    @Override
    protected void prePrepareAgent() throws PogamutException {
        super.prePrepareAgent();        
    }

    @Override
    protected void postPrepareAgent() throws PogamutException {
        super.postPrepareAgent();
        MyBehaviour behaviour = (MyBehaviour)this.behaviour;
        // The cast assumes getBehaviour produced the behaviour; initializeMap builds the distance
        // map only on its first call.
        behaviour.initializeMap();
        this.getBody().configureVisionTime(0.2);
        this.getBody().initializer.setBotSkillLevel(3);
    }

    @Override
    protected void shutdownAgent() throws PogamutException {
        super.shutdownAgent();        
    }
                    
    public static void main(String args[]) {
        
    }

}
