package torlatia;

import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;
import cz.cuni.utils.Config;

import java.io.File;

/**
 * Deathmatch IXLARA Agent
 * <p/>
 *
 * @see SPoshBot
 */
public class Main extends SPoshBot {

    /**
     * Creates the bot.
     *
     * @throws ScriptedAgentException
     */
    public Main() throws ScriptedAgentException {
    }

    /**
     * This method return behaviour used in this bot.
     */
    protected JavaBehaviour getBehaviour() {
        // Each call builds a new behaviour bound to this bot and its log.
        return new MyBehaviour("MyBehaviour", log, this);
    }

    /**
     * Get the path to the file with IXLARA Plan.
     */
    protected String getPlanFile() {
        // The path is built from the projects root, so the plan file must sit under
        // PlayerOne-DM-IXLARA/src/torlatia; moving the package or project breaks plan loading.
        return Config.getProjectsPath() + File.separator + "PlayerOne-DM-IXLARA" +
                File.separator + "src" + File.separator + "torlatia" +
                File.separator + "ixlaraPlan.lap";
    }

    /**
     * Add your own initialization code here.
     *
     * @throws PogamutException
     */
    @Override
    protected void prePrepareAgent() throws PogamutException {
        super.prePrepareAgent();
    }

    /**
     * Sets the bot's skill level once the agent is prepared.
     *
     * @throws PogamutException
     */
    @Override
    protected void postPrepareAgent() throws PogamutException {
        super.postPrepareAgent();
        // Runs after super.postPrepareAgent() so the body's initializer is set up before the skill
        // level is applied.
        body.initializer.setBotSkillLevel(3);
    }

    
    /**
     * This method is called when the bot is shutting down.
     *
     * @throws PogamutException
     */
    @Override
    protected void shutdownAgent() throws PogamutException {
        super.shutdownAgent();
    }

    /**
     * Guards the one-time setup in doLogic; it is never reset, so auto-tracing is configured only
     * on the first logic call.
     */
    private boolean first = true;

    /**
     * Turns off auto-tracing on the first call, then runs the usual logic.
     */
    @Override
    protected void doLogic() {
        if(first){
            // Turned off before the first super.doLogic() so no logic step runs with auto-tracing
            // on.
            getBody().configureAutoTrace(false);
            first = false;
        }
        super.doLogic();
    }

    /**
     * JVM entry point; does nothing.
     *
     * @param args command line arguments
     */
    public static void main(String args[]) {

    }
}
