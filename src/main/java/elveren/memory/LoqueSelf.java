/*
 * Tracks the agent's own state and score. The inner listener stores the latest SELF message, and
 * every state getter reads from it, so those getters throw NullPointerException until the first
 * SELF arrives. Frags are counted from PLAYER_KILLED messages whose killer is this agent, and
 * suicides and deaths from BOT_KILLED messages. On each SPAWN the agent renames itself in the
 * game, optionally adding its kill ratio and counters. totalCombats is raised only by callers
 * through incTotalCombats.
 */
package elveren.memory;

import cz.cuni.pogamut.Client.AgentBody;
import cz.cuni.pogamut.MessageObjects.BotKilled;
import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Spawn;
import cz.cuni.pogamut.MessageObjects.Triple;

import java.util.logging.Logger;

import elveren.Main;
import elveren.util.LoqueListener;

public class LoqueSelf
{		
	private Self selfMsg;

	/**
	 * Team numbers in the form compared against selfMsg.team; TEAM_NONE marks a player with no
	 * team.
	 */
	public static final int TEAM_RED = 0;
	public static final int TEAM_BLUE = 1;
	public static final int TEAM_GREEN = 2;
	public static final int TEAM_GOLD = 3;
	public static final int TEAM_NONE = 255;
	
	public int getID() {
		return selfMsg.ID;
	}
	
	public boolean hasID(int ID) {
		return selfMsg.ID == ID; 
	} 
	
	public String getUnrealID() {
		return selfMsg.UnrealID;
	}
	
	public boolean hasUnrealID(String UnrealID) {
		return selfMsg.UnrealID.equals(UnrealID); 
	} 
	
	public String getName() {
		return selfMsg.name;
	}
	
	public int getTeam() {
		return selfMsg.team;
	}
	
	public boolean hasSameTeam(int team) {
		// A TEAM_NONE argument never matches, even when the agent itself has no team, so teamless
		// players are never treated as teammates.
		return team != TEAM_NONE && team == selfMsg.team;
	}

	public Triple getLocation() {
		return selfMsg.location;
	}
	
	public double getSpaceDistance(Triple location) {
		return Triple.distanceInSpace(location, selfMsg.location);
	}
	
	public double getPlanarDistance(Triple location) {
		return Triple.distanceInPlane(location, selfMsg.location);
	}
	
	public double getVerticalDistance(Triple location) {
		// Gives the absolute height gap; for example, location.z 100 against own z 250 gives 150.
		return location.z >= selfMsg.location.z ? location.z - selfMsg.location.z : selfMsg.location.z - location.z;
	}
	
	// positive when location is higher, negative when lower
	public double getVerticalDifference(Triple location) {
		return location.z - selfMsg.location.z;
	}
	
	public Triple getRotation() {
		return selfMsg.rotation;
	}
	
	public Triple getVelocity() {
		return selfMsg.velocity;
	}
	
	public int getHealth() {
		return selfMsg.health;
	}
	
	public int getArmor() {
		return selfMsg.armor;
	}
	
	public int getAdrenaline() {
		return (int)selfMsg.adrenaline;
	}
	
	public String getWeaponUnrealID() {
		return selfMsg.weapon;
	}
	
	public int getCurrentAmmo() {
		return selfMsg.currentAmmo;
	}
	
	public int getCurrentAltAmmo() {
		return selfMsg.currentAltAmmo;
	}
	
	public boolean isShooting() {
		return selfMsg.shooting;
	}
	
	public boolean isAltShooting() {
		// Alternate fire counts as active whenever altFiring is positive.
		return selfMsg.altFiring > 0;
	}

	/**
	 * Each counter starts at zero per instance and is only ever incremented.
	 */
	private int totalKills = 0;
	public int getTotalKills() { return totalKills; }

	private int totalDeaths = 0;
	public int getTotalDeaths() { return totalDeaths; }

	private int totalSuicides = 0;
	public int getTotalSuicides() { return totalSuicides; }
	
	/**
	 * Used as the divisor in updateAgentName, which is why that method checks it is above zero
	 * first.
	 */
	private int totalCombats = 0;
	public int getTotalCombats() { return totalCombats; }
	public void incTotalCombats() { totalCombats++;}
	
	private int nameNumber = (int)(Math.random()* 9.0 + 1.0);
	
	private void updateAgentName() {
		String agentName = "AlexTester-DM-ElveRen";
		if (main.optionInfoInName) {
			if (totalCombats > 0) {
				// kill ratio in percent, truncated to two decimals
				agentName += ", " + totalKills * 10000 / totalCombats / 100.0 + "%";
			}

			// Appends kills, suicides and combats, for example "3/1/7".
			agentName += ", " + totalKills + "/" + totalSuicides + "/" + totalCombats;
		}

		// Called on each spawn; when optionInfoInName is false, the name is just the fixed string.
		body.configureName(agentName);
	}
	
	private LoqueListener listener;
	
	protected Main main;
	protected LoqueMemory memory;
	protected AgentBody body;
	protected Logger log;
	private class Listener extends LoqueListener {

		private Listener() {
			body.addTypedRcvMsgListener(this, MessageType.SELF); // e.g. msgSelf()
			body.addTypedRcvMsgListener(this, MessageType.SPAWN); // e.g. msgSpawn()
			body.addTypedRcvMsgListener(this, MessageType.PLAYER_KILLED); // e.g. msgPlayerKilled()
			body.addTypedRcvMsgListener(this, MessageType.BOT_KILLED); // e.g. msgBotKilled()
		}

		private void msgSelf(Self msg) {
			// Replaces the reference, so the getters always read the most recent SELF message.
			selfMsg = msg;
		}

		private void msgSpawn(Spawn msg) {
			updateAgentName();
		}

		private void msgPlayerKilled(PlayerKilled msg) {
			// Only kills made by this agent are counted.
			if (hasID(msg.killerID)) {
				totalKills++;
				// The victim's name comes from the players memory, and the log shows "null" when
				// no record exists.
				Player info = memory.players.getPlayer(msg.playerID);
				String name = info == null ? "null" : info.name;
				log.severe("Self.Listener: FRAGED " + name + ", id " + msg.playerID + ", total kills " + totalKills);
			}
		}
		
		private void msgBotKilled(BotKilled msg) {
			// A BOT_KILLED whose killer is this agent counts as a suicide; every other killer ID
			// counts as a death.
			if (hasID(msg.killerID)) {
				totalSuicides++;
				Player info = memory.players.getPlayer(msg.killerID);
				String name = info == null ? "null" : info.name;
				log.severe("Self.Listener: SUICIDE by " + name + ", id " + msg.killerID + ", total suicides " + totalSuicides);
			}
			else {
				totalDeaths++;
				Player info = memory.players.getPlayer(msg.killerID);
				String name = info == null ? "null" : info.name;
				log.severe("Self.Listener: RIPPED by " + name + ", id " + msg.killerID + ", total deaths " + totalDeaths);
			}
		}

		protected void processMessage(MessageObject msg) {
			switch(msg.type) {
				case SELF :
					msgSelf((Self)msg);
					return;
				case SPAWN :
					msgSpawn((Spawn)msg);
					return;
				case PLAYER_KILLED :
					msgPlayerKilled((PlayerKilled)msg);
					return;
				case BOT_KILLED :
					msgBotKilled((BotKilled)msg);
					return;
			}
		}
	}

	public LoqueSelf(Main main, LoqueMemory memory) {
		this.main = main;
		this.memory = memory;
		this.body = main.getBody();
		this.log = main.getLogger();
		// Created last because the listener's constructor reads body.
		listener = new Listener();
	}
}
