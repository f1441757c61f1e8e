/*
 * Keeps the agent's record of other players, built from the PLAYER and DELETE_FROM_BATCH messages
 * that its inner listener receives from the body. Each record sits in up to three map pairs (all
 * players, visible players, visible enemies), and each pair is keyed by both numeric ID and
 * UnrealID. A PLAYER message adds or refreshes a record and moves it into or out of the visible
 * and enemy sets, based on its visible flag and memory.isEnemy. A DELETE_FROM_BATCH for a player
 * removes it only from the visible sets. Readers get clones, so callers cannot change the stored
 * records.
 */
package elveren.memory;

import cz.cuni.pogamut.Client.AgentBody;
import cz.cuni.pogamut.MessageObjects.DeleteFromBatch;
import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import elveren.Main;
import elveren.util.LoqueListener;

public class LoquePlayers
{
	/**
	 * Looks up the last record received for this ID, whether visible or not; returns null if none
	 * was ever received.
	 */
	public synchronized Player getPlayer(int ID) {
		Player player = allPlayersIDs.get(ID);
		return player == null ? null : (Player)player.clone();
	}

	public synchronized Player getPlayer(String UnrealID) {
		Player player = allPlayersUnrealIDs.get(UnrealID);
		return player == null ? null : (Player)player.clone();
	}

	/**
	 * Finds only players currently in the visible map; returns null once the player was reported
	 * invisible or deleted from the batch.
	 */
	public synchronized Player getVisiblePlayer(int ID) {
		Player player = visiblePlayersIDs.get(ID);
		return player == null ? null : (Player)player.clone();
	}

	public synchronized Player getVisiblePlayer(String UnrealID) {
		Player player = visiblePlayersUnrealIDs.get(UnrealID);
		return player == null ? null : (Player)player.clone();
	}

	public synchronized boolean hasVisiblePlayers() {
		return visiblePlayersIDs.size() > 0;
	}

	public synchronized boolean hasVisibleEnemies() {
		return visibleEnemiesIDs.size() > 0;
	}

	/**
	 * Builds a fresh list of clones in HashMap iteration order, which is unspecified; the list is
	 * empty when nothing is visible.
	 */
	public synchronized ArrayList<Player> getVisiblePlayers() {
		ArrayList<Player> result = new ArrayList<Player>(visiblePlayersIDs.size());
		for (Player p : visiblePlayersIDs.values())
			result.add((Player)p.clone());
		return result;
	}

	public synchronized ArrayList<Player> getVisibleEnemies() {
		ArrayList<Player> result = new ArrayList<Player>(visibleEnemiesIDs.size());
		for (Player p : visibleEnemiesIDs.values())
			result.add((Player)p.clone());
		return result;
	}

	/**
	 * Each pair holds the same Player object under two keys, so every put and remove must touch
	 * both maps, or lookups by ID and by UnrealID will disagree.
	 */
	private HashMap<Integer, Player> allPlayersIDs = new HashMap<Integer, Player>();
	private HashMap<String, Player> allPlayersUnrealIDs  = new HashMap<String, Player>();
	
	private HashMap<Integer, Player> visiblePlayersIDs = new HashMap<Integer, Player>();
	private HashMap<String, Player> visiblePlayersUnrealIDs  = new HashMap<String, Player>();
	
	private HashMap<Integer, Player> visibleEnemiesIDs = new HashMap<Integer, Player>();
	private HashMap<String, Player> visibleEnemiesUnrealIDs  = new HashMap<String, Player>();

	/**
	 * Adds or replaces the record. A player who is not visible is still stored in the all-players
	 * maps, and leaves the visible and enemy maps, as a visible player who is no enemy leaves the
	 * enemy maps.
	 */
	private synchronized void addPlayer(Player player) {
		// The check uses the visible map, so the log fires both for a known player coming back
		// into view and for each update of a player who is not visible.
		if (null == visiblePlayersIDs.get(player.ID))
			log.config("Memory.Player.addPlayer(): see new player " + player.UnrealID);
		
		allPlayersIDs.put(player.ID, player);
		allPlayersUnrealIDs.put(player.UnrealID, player);

		if (player.visible) {
			visiblePlayersIDs.put(player.ID, player);
			visiblePlayersUnrealIDs.put(player.UnrealID, player);
			
			// A visible enemy returns early so that the removals below do not undo the puts just
			// made.
			if (memory.isEnemy(player)) {
				visibleEnemiesIDs.put(player.ID, player);
				visibleEnemiesUnrealIDs.put(player.UnrealID, player);
				return;
			}
		} else {
			visiblePlayersIDs.remove(player.ID);
			visiblePlayersUnrealIDs.remove(player.UnrealID);
		}
		// Reached by invisible players and by visible non-enemies, for example a teammate who was
		// an enemy under an earlier record.
		visibleEnemiesIDs.remove(player.ID);
		visibleEnemiesUnrealIDs.remove(player.UnrealID);
	}

	private synchronized void removePlayer(DeleteFromBatch msg) {
		if (msg.msgType != MessageType.PLAYER)
			return;

		// The UnrealID for the twin maps comes from the stored record, so a deletion for an ID
		// never seen in a PLAYER message does nothing.
		Player player = allPlayersIDs.get(msg.ID);

		// remove returns null when the player was not visible, so only a visible player gets the
		// twin removals and the log; the all-players entry always stays.
		if (player == null || null == visiblePlayersIDs.remove(player.ID))
			return;
		
		visiblePlayersUnrealIDs.remove(player.UnrealID);
		
		if (null != visibleEnemiesIDs.remove(player.ID))
			visibleEnemiesUnrealIDs.remove(player.UnrealID);

		log.config("Memory.Player.removePlayer(): lost seen player " + player.UnrealID);
	}
	
	private LoqueListener listener;
	protected Main main;
	protected LoqueMemory memory;
	protected AgentBody body; 
	protected Logger log;
	private class Listener extends LoqueListener {

		private Listener() {
			body.addTypedRcvMsgListener(this, MessageType.PLAYER); // e.g. msgPlayer()
			body.addTypedRcvMsgListener(this, MessageType.DELETE_FROM_BATCH); // e.g. msgDeleteFromBatch()
		}

		private void msgPlayer(Player msg) {
			addPlayer(msg); // add or update
		}

		private void msgDeleteFromBatch(DeleteFromBatch msg) {
			removePlayer(msg);
		}

		/**
		 * Messages of any other type fall through the switch and are ignored.
		 */
		protected void processMessage(MessageObject msg) {
			switch(msg.type) {
				case PLAYER :
					msgPlayer((Player)msg);
					return;
				case DELETE_FROM_BATCH :
					msgDeleteFromBatch((DeleteFromBatch)msg);
					return;
			}
		}
	}

	public LoquePlayers(Main main, LoqueMemory memory) {
		this.main = main;
		this.memory = memory;
		this.body = main.getBody();
		this.log = main.getLogger();
		// Created last because the listener's constructor reads body, which must already be set.
		listener = new Listener();
	}
}
