/*
 * Sets up a scripted bot: the constructor installs a MyGameMap as its navigation map, getBehaviour
 * supplies the MyBehaviour whose senses and actions are driven by the plan file from getPlanFile,
 * and postPrepareAgent sets skill level 3 and refills the behaviour's item lists. On the first
 * logic tick, auto-tracing is switched off before the inherited logic runs.
 */
package allero;

import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.exceptions.ScriptedAgentException;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;
import cz.cuni.utils.Config;

import java.io.File;

/**
 * Bot whose behaviour is a IXLARA plan file driven by the senses and actions of MyBehaviour.
 */
public class Main extends SPoshBot {

	/**
	 * modified reference to navigation controller
	 */
	protected MyGameMap gameMap = null;

	public Main() throws ScriptedAgentException {
		super();
		InitNavMap();
	}

	protected JavaBehaviour getBehaviour() {
		return new MyBehaviour("MyBehaviour", log, this);
	}

	protected String getPlanFile() {
		return Config.getProjectsPath() + File.separator
				+ "SampleBot-DM-IXLARA" + File.separator + "src"
				+ File.separator + "allero" + File.separator + "ixlaraPlan"+".lap";
	}

	protected void prePrepareAgent() throws PogamutException {
		super.prePrepareAgent();
	}

	protected void postPrepareAgent() throws PogamutException {
		super.postPrepareAgent();

		body.initializer.setBotSkillLevel(3);
		((MyBehaviour) behaviour).InitItemsMemory();
	}

	private boolean first = true;

	protected void doLogic() {
		// The first flag makes this switch happen only on the first tick.
		if (first) {
			this.getBody().configureAutoTrace(false);
			first = false;
		}
		super.doLogic();

	}

	protected void shutdownAgent() throws PogamutException {
		super.shutdownAgent();
	}

	public static void main(String[] args) {

	}

	/**
	 * Method for initalization of GameMap
	 */
	protected void InitNavMap() {
		gameMap = new MyGameMap(platformLog, body, this.memory);
		// The inherited field gets the same map so the base bot navigates with it, while this
		// field keeps the MyGameMap type.
		super.gameMap = gameMap;
	}

	/**
	 * @return the gameMap
	 */
	protected MyGameMap getGameMap() {
		return gameMap;
	}

}
