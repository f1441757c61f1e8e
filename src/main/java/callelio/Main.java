/*
 * Sets up a scripted bot that takes its behaviour from a MyBehaviour instance and its plan from a
 * .lap file under the configured projects path. After the base preparation it sets the bot skill
 * level to 3. On the first logic step it turns auto trace off, then leaves each step to the
 * superclass; the other overrides only delegate, and main is empty.
 */
package callelio;

import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;
import cz.cuni.utils.Config;

import java.io.File;

import melnevel.MyBehaviour;

public class Main extends SPoshBot {

    public Main() throws ScriptedAgentException {
    }

    protected JavaBehaviour getBehaviour() {
        return new MyBehaviour("MyBehaviour", log, this);
    }
    
    protected String getPlanFile() {
        // The path is the configured projects directory plus fixed folder names joined with the
        // platform separator, ending in src, callelio and ixlaraPlan.lap.
        return Config.getProjectsPath() + File.separator +
                 "JaneDoe-DM-IXLARA" + File.separator + "src" + File.separator +
                 "callelio" + File.separator + "ixlaraPlan.lap";
    }
    
    @Override
    protected void prePrepareAgent() throws PogamutException {
        super.prePrepareAgent();
    }
    
    @Override
    protected void postPrepareAgent() throws PogamutException {
        super.postPrepareAgent();
        // This runs after the inherited preparation step, so it sees the body in whatever state
        // that step left it.
        getBody().initializer.setBotSkillLevel(3);
    }
    
    /**
     * Starts true and is cleared on the first doLogic call, so the auto trace setting is applied
     * only once per instance.
     */
    private boolean first = true;
    
    @Override
    protected void doLogic() {
        // auto trace is switched off once, on the first logic iteration
        if (first) {
            getBody().configureAutoTrace(false);
            first = false;
        }
        super.doLogic();
    }
    
    @Override
    protected void shutdownAgent() throws PogamutException {
        super.shutdownAgent();
    }
    
    public static void main(String args[]) {
    }
}
