package elveren;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.exceptions.PogamutException;

import java.util.logging.Logger;

import elveren.memory.LoqueMemory;

/**
 * The bot "AlexTester-DM-ElveRen": keeps its Loque memory of itself, the players and its senses.
 */
public class Main extends Agent
{
	/**
	 * On, so the name set on each spawn shows the kill ratio and the kills/suicides/combats.
	 */
	public boolean optionInfoInName = true;

	/**
	 * Created once the body exists (Agent's constructor made it), so its listeners hear the
	 * first messages.
	 */
	protected LoqueMemory loqueMemory = new LoqueMemory(this);

	public Logger getLogger() {
		return log;
	}

	/**
	 * Each logic tick the senses age by one frame.
	 */
	protected void doLogic() {
		loqueMemory.fadeAllOut();
	}

	protected void prePrepareAgent() throws PogamutException {
	}

	protected void postPrepareAgent() throws PogamutException {
	}

	protected void shutdownAgent() throws PogamutException {
	}
}
