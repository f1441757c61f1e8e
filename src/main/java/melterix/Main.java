package melterix;

import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;
import cz.cuni.utils.Config;

import java.io.File;

/**
 * Bot entry class that wires MyBehaviour to a IXLARA plan file and sets skill level and ray traces
 * up once the agent is prepared.
 */
public class Main extends SPoshBot {


	public Main() throws ScriptedAgentException {
	}

	@Override
	protected JavaBehaviour getBehaviour(){
		return new MyBehaviour("MyBehaviour",log,this);
	}

	//here you can set the file containing the IXLARA plan
	@Override
	protected String getPlanFile(){
		  // The plan path is built under the configured projects directory, so the .lap file must
		  // exist there at run time.
		  return    Config.getProjectsPath() + File.separator +
				"SampleAuthor-DM-IXLARA" + File.separator + "src" + File.separator +
				"melterix" + File.separator + "ixlaraPlan.lap";
	}

	@Override
	protected void prePrepareAgent() throws PogamutException {
		super.prePrepareAgent();
	}

	@Override
	protected void postPrepareAgent() throws PogamutException {
		super.postPrepareAgent();
		// Ray tracing starts only after the base preparation, because botInit uses the bot body.
		body.initializer.setBotSkillLevel(3);
		((MyBehaviour)behaviour).traces.botInit();
	}

	@Override
	protected void shutdownAgent() throws PogamutException {
		super.shutdownAgent();
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {

	}
}
