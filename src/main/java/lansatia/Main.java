package lansatia;

import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;
import cz.cuni.utils.Config;

import java.io.File;

import torlatia.MyBehaviour;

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
        return new MyBehaviour("MyBehaviour", log, this);
    }

    /**
     * Get the path to the file with IXLARA Plan.
     */
    protected String getPlanFile() {
        // The plan must live under PlayerTwo-DM-IXLARA/src/lansatia below the projects root;
        // renaming the project or package without updating this string breaks plan loading.
        return Config.getProjectsPath() + File.separator + "PlayerTwo-DM-IXLARA" +
                File.separator + "src" + File.separator + "lansatia" +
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
        // Applied after super.postPrepareAgent() so the initializer exists; setting it earlier
        // could hit an unprepared body.
        getBody().initializer.setBotSkillLevel(3);
    }

    
    /**
     * One-shot flag for doLogic, never set back to true, so the setup below happens once per bot
     * instance.
     */
    private boolean first = true;

    /**
     * Turns off auto-tracing on the first call, then runs the usual logic.
     */
    @Override
    protected void doLogic() {
        if(first){
            // Done before super.doLogic() so even the first logic step runs without auto-tracing.
            getBody().configureAutoTrace(false);
            first = false;
        }
        super.doLogic();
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
     * JVM entry point; does nothing.
     *
     * @param args command line arguments
     */
    public static void main(String args[]) {

    }
}
