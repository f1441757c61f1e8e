/*
 * Keeps short-lived sensations as countdown counters: collision, being damaged, enemy seen and
 * incoming projectile. Each matching message "heats" its counter to a number of logic frames. Each
 * fadeAllOut call takes one from every counter, and a sensation holds while its counter is above
 * zero. A SPAWN clears every counter, and a kill by this agent clears the combat ones. The
 * counters and their readers share the object's lock.
 */
package elveren.memory;

import cz.cuni.pogamut.Client.AgentBody;
import cz.cuni.pogamut.MessageObjects.BotDamaged;
import cz.cuni.pogamut.MessageObjects.IncommingProjectile;
import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Spawn;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.WallCollision;

import java.util.logging.Logger;

import elveren.Main;
import elveren.util.LoqueListener;

public class LoqueSenses
{
	private int collision = 0;
	/**
	 * Unlike the other tests, this one consumes the sensation: it resets the counter to zero, so a
	 * second call before the next collision returns false.
	 */
	public synchronized boolean isColliding() {
		boolean result = collision > 0;
		collision = 0;
		return result;
	}
	private synchronized void heatColliding(Triple location, Triple normal) {
		// The location and normal are ignored; only the lifetime is stored.
		collision = 3; // three logic frames
	}

	private int beingDamaged = 0;
	public synchronized boolean isBeingDamaged() {
		return beingDamaged > 0;
	}
	private synchronized void heatBeingDamaged(String type, int instigator) {
		// The lifetime scales with main.logicFrequency; at 10 it is (int)7.0 + 1 = 8 frames. The
		// +1 keeps at least one frame at low rates, since frequency 1 gives (int)0.7 + 1 = 1.
		beingDamaged = (int)(main.logicFrequency * .7) + 1; // ~.7 second long sight
	}

	private int enemiesNearby = 0;
	public synchronized boolean seeEnemiesNearby() {
		return enemiesNearby > 0;
	}	
	private synchronized void heatEnemiesNearby(Player enemy) {
		// Uses the same formula, re-armed by each enemy PLAYER message, so it stays true while
		// enemy updates keep arriving.
		enemiesNearby = (int)(main.logicFrequency * .7) + 1; // ~.7 second long sight
	}

	private int incomingProjectile = 0;
	public synchronized boolean seeIncomingProjectile() {
		return incomingProjectile > 0;
	}	
	private synchronized void heatIncomingProjectile(Triple origin, Triple direction, double time, double splash) {
		incomingProjectile = (int)(main.logicFrequency * .7) + 1; // ~.7 second long sight
	}
	
	/**
	 * Counters are not clamped and keep going below zero while idle; tests treat that as false
	 * because they check for values above zero, and a heat call overwrites the value.
	 */
	protected synchronized void fadeAllOut() {// decrement all lifetimes by one
		collision -= 1;
		beingDamaged -= 1;
		enemiesNearby -= 1;
		incomingProjectile -= 1;
	}

	private synchronized void killAll() {// kills all immediatelly
		collision = 0;
		beingDamaged = 0;
		enemiesNearby = 0;
		incomingProjectile = 0;
	}

	/**
	 * Collision is kept, since it is a movement sensation rather than a combat one.
	 */
	private synchronized void killCombat() {// kills combat immediatelly
		beingDamaged = 0;
		enemiesNearby = 0;
		incomingProjectile = 0;
	}
	
	private LoqueListener listener;
	
	protected Main main;
	protected LoqueMemory memory;
	protected AgentBody body; 
	protected Logger log;

	private class Listener extends LoqueListener {
		private Listener() {
			body.addTypedRcvMsgListener(this, MessageType.SPAWN); // e.g. msgSpawn()
			body.addTypedRcvMsgListener(this, MessageType.PLAYER_KILLED); // e.g. msgPlayerKilled()
			body.addTypedRcvMsgListener(this, MessageType.WALL_COLLISION); // e.g. msgWallCollision()
			body.addTypedRcvMsgListener(this, MessageType.BOT_DAMAGED); // e.g. msgBotDamaged()
			body.addTypedRcvMsgListener(this, MessageType.PLAYER); // e.g. msgPlayer()
			body.addTypedRcvMsgListener(this, MessageType.INCOMMING_PROJECTILE); // e.g. msgIncommingProjectile()
		}

		private void msgSpawn(Spawn msg) {
			killAll();
		}

		private void msgPlayerKilled(PlayerKilled msg) {
			if (memory.self.hasID(msg.killerID)) // we killed someone
				killCombat(); // relax, no more shooting
		}

		private void msgWallCollision(WallCollision msg) {
			heatColliding(msg.location, msg.normal);
		}

		private void msgBotDamaged(BotDamaged msg) {
			heatBeingDamaged(msg.damageType, msg.idInstigator); 
		}

		private void msgPlayer(Player msg) {
			// The player's visible flag is not checked, so any PLAYER message for an enemy heats
			// the counter.
			if (memory.isEnemy(msg))
				heatEnemiesNearby(msg); 
		}
		
		private void msgIncommingProjectile(IncommingProjectile msg) {
			heatIncomingProjectile(msg.origin, msg.direction, msg.time, msg.damageRadius); 
		}

		protected void processMessage(MessageObject msg) {
			switch(msg.type) {
				case SPAWN :
					msgSpawn((Spawn)msg);
					return;
				case PLAYER_KILLED :
					msgPlayerKilled((PlayerKilled)msg);
					return;
				case WALL_COLLISION :
					msgWallCollision((WallCollision)msg);
					return;
				case BOT_DAMAGED :
					msgBotDamaged((BotDamaged)msg);
					return;
				case PLAYER :
					msgPlayer((Player)msg);
					return;
				case INCOMMING_PROJECTILE :
					msgIncommingProjectile((IncommingProjectile)msg);
					return;
			}
		}

	}

	public LoqueSenses(Main main, LoqueMemory memory) {
		this.main = main;
		this.memory = memory;
		this.body = main.getBody();
		this.log = main.getLogger();
		// Created last because the listener's constructor reads body.
		listener = new Listener();		
	}
	
	@Override
	public String toString() {
		// Shows the raw counters, including negative values left by fadeAllOut.
		return "collision " + collision +
			 "\n beingDamaged " + beingDamaged +
			 "\n enemiesNearby " + enemiesNearby +
			 "\n incomingProjectile " + incomingProjectile;
	}
}
