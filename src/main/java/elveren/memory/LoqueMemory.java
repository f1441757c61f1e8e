package elveren.memory;

import cz.cuni.pogamut.MessageObjects.Player;

import elveren.Main;

public class LoqueMemory
{
	protected LoqueSelf self;
	protected LoquePlayers players;
	protected LoqueSenses senses;

	/**
	 * Each part registers its listener with the bot's body, so the body must exist.
	 */
	public LoqueMemory(Main main) {
		self = new LoqueSelf(main, this);
		players = new LoquePlayers(main, this);
		senses = new LoqueSenses(main, this);
	}

	/**
	 * Any player not in the bot's team; in a deathmatch (TEAM_NONE) that is every player.
	 */
	public boolean isEnemy(Player player) {
		return !self.hasSameTeam(player.team);
	}

	/**
	 * Ages the senses by one logic frame; the bot calls it once each logic tick.
	 */
	public void fadeAllOut() {
		senses.fadeAllOut();
	}
}
