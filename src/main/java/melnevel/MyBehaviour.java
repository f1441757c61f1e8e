/*
 * Drives a bot through action_ and sense_ methods that read and steer its memory, body and map.
 * Sensors report health, visible enemies and items, attacks and weapon-collection progress, while
 * actions collect weapons, fetch a chosen item, tour item and medkit lists, and fight. State that
 * lasts between calls lives in fields: the weapon being run to, the chosen item and the last
 * unreachable one, the cached medkit list, the all-weapons flag and the tracked enemy. Four inner
 * listeners, registered as the object is built, react to weapon pickups, kills, damage and the
 * bot's own death by updating that state or starting a fight.
 */
package melnevel;

import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.sposhBot.java.JavaBehaviour;
import cz.cuni.sposhBot.java.SPoshBot;

import java.util.ArrayList;
import java.util.logging.Logger;

public class MyBehaviour extends JavaBehaviour {

    /**
     * Set by seeAnyReachableItemAndWantIt; previousChoosenItem keeps the last item
     * action_runToItem could not reach, so the same item is not chosen again straight away.
     */
    protected Item choosenItem = null;
    protected Item previousChoosenItem = null;
    public ArrayList<Item> itemsToRunAround = new ArrayList<Item>();
    /**
     * Filled by sense_knowMedkits from nearby health items and discarded whenever medsRestart is
     * true.
     */
    public ArrayList<Item> medkitsToRunAround = null;
    protected ArrayList<Weapon> weaponsToCollect = null;

    protected boolean jumped = true;
    protected boolean medsRestart = true;

    public MyBehaviour(String name, Logger log, SPoshBot bot) {
        super(name, log, bot);
        // Fills the three directions action_jump dodges in; the array is sized 3 by its field
        // initialiser, which runs before this body.
        dodgeDirs[0] = new Triple(0, 1, 0);
        dodgeDirs[1] = new Triple(0, -1, 0);
        dodgeDirs[2] = new Triple(1, 0, 0);
    }

    /**
     * Fetches the known weapon list from memory on the first call only and returns that same
     * cached list afterwards.
     */
    ArrayList<Weapon> getWeapons() {
        if (weaponsToCollect == null) {
            weaponsToCollect = bot.getMemory().getKnownWeapons();
        }

        return weaponsToCollect;
    }

    public boolean action_chooseWeaponToCollect() {
        log.info("Action ChooseWeaponToCollect.");

        ArrayList<Weapon> knownWeapons = getWeapons();

        // The first pass takes the first weapon not yet owned but skips each candidate with
        // probability 0.25, which varies the pick; with three unowned weapons all three are
        // skipped only 0.25^3, about 1.6%, of the time.
        for (Weapon w : knownWeapons) {
            if (bot.getMemory().hasWeaponOfType(w.weaponType)) {
                continue;
            }

            if (Math.random() < 0.25) {
                continue;
            }

            runToWeap = w;
            return true;
        }

        // The second pass makes a pick certain: the first unowned weapon wins, so false is reached
        // only when every known weapon is owned.
        for (Weapon w : knownWeapons) {
            if (bot.getMemory().hasWeaponOfType(w.weaponType)) {
                continue;
            }

            runToWeap = w;
            return true;
        }

        // Every known weapon is owned here; the flag turns sense_collectWeapons off until
        // DeathListener clears it.
        bot.getBody().sendGlobalMessage("I've found all weapons");
        hasAllWeapons = true;
        return false;
    }

    /**
     * Target of the current weapon run; it is cleared on arrival, on a failed path, on a weapon
     * pickup with ID 0 and on death.
     */
    Weapon runToWeap = null;

    /**
     * Returns true while the bot is still on its way; a missing target, a failed path or arriving
     * within 100 units ends the run, and the last two also clear the target so sense_isCollecting
     * turns false.
     */
    public boolean action_runToWeapon() {
        log.info("Action RunToWeapon");

        if (runToWeap == null) {
            log.severe("runToWeapon is null");
            return false;
        }

        if (!bot.getMap().safeRunToLocation(runToWeap.location)) {
            runToWeap = null;
            return false;
        }

        if (Triple.distanceInSpace(bot.getMemory().getAgentLocation(), runToWeap.location) < 100) {
            runToWeap = null;
            return false;
        }

        return true;
    }

    private class WeaponListener implements RcvMsgListener {
        public WeaponListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.ADD_WEAPON);
        }

        public void receiveMessage(RcvMsgEvent e) {
            AddWeapon weapon = e.getMessage();

            // The switch happens only when the added weapon's ID is 0, and that also ends any
            // weapon run in progress.
            if (weapon.ID == 0) {
                bot.getBody().changeWeapon(weapon);
                runToWeap = null;
            }
        }
    }

    private class KillListener implements RcvMsgListener {
        public KillListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.PLAYER_KILLED);
        }

        public void receiveMessage(RcvMsgEvent e) {
            // Only a kill of the enemy currently tracked clears the target and stops fire; kills
            // of anyone else leave the engagement running. Seeking and engaging hold the same
            // lock, so the target does not vanish while they use it.
            synchronized (MyBehaviour.this) {
                if (lastSeenEnemy == null || lastSeenEnemy.ID != ((PlayerKilled) e.getMessage()).playerID) {
                    return;
                }

                log.severe("KILLED PLAYER: " + e.getMessage().toString());
                lastSeenEnemy = null;
                bot.getBody().stopShoot();
            }
        }
    }


    /**
     * Creating each listener registers it with the body in its constructor, so these field
     * initialisers are what subscribe the behaviour to weapon, kill, damage and death messages.
     */
    WeaponListener weaponListener = new WeaponListener();
    KillListener killListener = new KillListener();

    private class AttackListener implements RcvMsgListener {
        public AttackListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.BOT_DAMAGED);
            bot.getBody().addTypedRcvMsgListener(this, MessageType.INCOMMING_PROJECTILE);
        }

        public void receiveMessage(RcvMsgEvent e) {
            // Damage or an incoming projectile starts search-and-fire straight from the listener
            // rather than from the plan; action_seekEnemy is synchronized so this call cannot
            // interleave with action_engageEnemy.
            action_seekEnemy();
        }
    }

    private class DeathListener implements RcvMsgListener {
        public DeathListener() {
            bot.getBody().addTypedRcvMsgListener(this, MessageType.BOT_KILLED);
        }

        public void receiveMessage(RcvMsgEvent e) {
            // After death, weapon collection starts again, the medkit list is marked for
            // rebuilding and any pending weapon run is dropped.
            hasAllWeapons = false;
            medsRestart = true;
            runToWeap = null;
            log.severe("I AM DEAD");
        }
    }

    AttackListener attackListener = new AttackListener();
    DeathListener deathListener = new DeathListener();

    public synchronized boolean action_seekEnemy() {
        // With a tracked enemy the bot heads to its last location; otherwise it makes up to three
        // turns of 120, checking for an enemy before each turn.
        if (lastSeenEnemy != null) {
            bot.getBody().runToLocation(lastSeenEnemy.location);
        } else {
            for (int i = 0; i < 3; i++) {
                if (bot.getMemory().getSeeAnyEnemy()) {
                    break;
                }

                bot.getBody().turnHorizontal(120);
            }
        }

        // Seeking succeeds only if an enemy is visible after moving or turning; it then switches
        // to the best weapon, jumps and fires.
        if (!bot.getMemory().getSeeAnyEnemy()) {
            return false;
        }

        Player enemy = bot.getMemory().getSeeEnemy();

        bot.getBody().changeToBestWeapon();

        action_dodgeJump();
        bot.getBody().shoot(enemy);

        return true;
    }

    public boolean action_rearm() {
        log.info("Action REARM.");

        // Returns true even without a visible enemy, so this action never fails; with one, it
        // switches to the weapon memory offers for the enemy's and bot's positions.
        Player enemy = bot.getMemory().getSeeEnemy();

        if (enemy == null) {
            return true;
        }

        AddWeapon weapon = bot.getMemory().getBetterWeapon(enemy.location,bot.getMemory().getAgentLocation());
        bot.getBody().changeWeapon(weapon);

        action_dodgeJump();

        return true;
    }

    public synchronized boolean action_engageEnemy() {
        log.info("Action ENGAGE_ENEMY.");

        // Engaging fails at once without a loaded weapon; otherwise the medkit list is marked for
        // rebuilding.
        if (!bot.getMemory().hasAnyLoadedWeapon()) {
            return false;
        }

        medsRestart = true;

        Player enemy = null;

        // A tracked enemy is looked up again by its UnrealID so the bot keeps to the same player;
        // only when none is tracked does it take any visible enemy.
        if (lastSeenEnemy != null) {
            enemy = bot.getMemory().getSeePlayer(lastSeenEnemy.UnrealID);
        } else {
            enemy = bot.getMemory().getSeeEnemy();
        }

        // With the target out of sight the bot stops firing, faces its last location, fires if the
        // target is visible after that, and chases it; a failed path forgets the target, and the
        // method still returns true.
        if (enemy == null) {
            bot.getBody().stopShoot();

            if (lastSeenEnemy == null) {
                return false;
            }

            bot.getBody().turnToLocation(lastSeenEnemy.location);

            if (bot.getMemory().getSeePlayer(lastSeenEnemy.UnrealID) != null) {
                bot.getBody().shoot(lastSeenEnemy);
            }

            if (!bot.getMap().safeRunToLocation(lastSeenEnemy.location)) {
                lastSeenEnemy = null;
            }

            return true;
        }

        lastSeenEnemy = enemy;

        // close in until within half of the current weapon's effective distance
        if (bot.getMemory().getCurrentWeapon().effectiveDist / 2 < Triple.distanceInSpace(bot.getMemory().getAgentLocation(), enemy.location)) {
            // With effectiveDist 1000 the threshold is 500: at 700 units the bot runs toward the
            // enemy, and at 400 it stops and fires from where it stands.
            bot.getMap().safeRunToLocation(enemy.location);
        } else {
            bot.getBody().stop();
        }

        bot.getBody().shoot(enemy);
        bot.getBody().turnToTarget(enemy);

        return true;
    }

    public boolean action_runAroundCloseMeds() {
        log.info("Action RUN_AROUND_CLOSE_MEDS.");

        // Tours the list sense_knowMedkits built; both tours pass false as the second argument.
        bot.getMap().runAroundItemsInTheMap(medkitsToRunAround, false);

        return true;
    }

    public void action_runAroundItems() {
        log.info("Action RUN_AROUND_ITEMS.");

        bot.getMap().runAroundItemsInTheMap(itemsToRunAround, false);
    }

    public boolean action_runToItem() {
        log.info("Action RUN_TO_ITEM.");

        // choosenItem must be non-null here, as left by sense_seeItemAndWantIt returning true; an
        // unreachable item moves to previousChoosenItem so it is not picked again.
        if (!bot.getMap().safeRunToLocation(choosenItem.location)) {
            log.info("unable to REACH the choosen item");
            previousChoosenItem = choosenItem;
            choosenItem = null;
        }

        return true;
    }

    public boolean action_dodgeJump() {
        log.info("Action DODGE_JUMP.");

        bot.getBody().jump();

        return true;
    }

    public boolean action_stopShooting() {
        log.info("Action STOP_SHOOTING.");
        bot.getBody().stopShoot();
        return true;
    }

    public boolean action_jump() {
        log.info("Action JUMP.");
        // About one call in ten dodges in a random one of the three dodgeDirs; the rest jump in
        // place.
        if (Math.random() < 0.1) {
            // Math.random() times the number of dodge directions truncates to one of them.
            bot.getBody().dodge(dodgeDirs[(int) (Math.random() * dodgeDirs.length)]);
        } else {
            bot.getBody().jump();
        }

        return true;
    }

    // Sensors
    public boolean sense_fail() {
        return false;
    }

    public boolean sense_succeed() {
        return true;
    }

    public boolean sense_stucked() {
        // A speed below 100 counts as stuck, so standing still also reports true.
        boolean ret = (bot.getMemory().getAgentVelocity().vectorSize() < 100) ? true : false;

        if (ret == true) {
            log.info("STUCKED");
        }

        return ret;
    }

    public boolean sense_isShooting() {
        return bot.getMemory().isShooting();
    }

    public boolean sense_isCollecting() {
        return (runToWeap != null);
    }

    /**
     * Set by action_chooseWeaponToCollect once nothing is left to collect and cleared by
     * DeathListener; sense_collectWeapons and sense_hasAllWeapons read it in opposite senses.
     */
    boolean hasAllWeapons = false;

    Triple dodgeDirs[] = new Triple[3];

    public boolean sense_collectWeapons() {
        return !hasAllWeapons;
    }

    public boolean sense_hasAllWeapons() {
        return hasAllWeapons;
    }

    public boolean sense_hasBetterWeapon() {
        Triple botLoc = bot.getMemory().getAgentLocation();
        Player enemy = bot.getMemory().getSeeEnemy();

        if (enemy == null || enemy.location == null) {
            return false;
        }

        // True when memory offers a better weapon for the bot's and the enemy's positions; no
        // visible enemy, or one without a location, gives false.
        AddWeapon candidate = bot.getMemory().getBetterWeapon(botLoc, enemy.location);
        if (candidate != null) {
            return true;
        }

        return false;
    }

    public int sense_health() {
        return bot.getMemory().getAgentHealth();
    }

    public boolean sense_knowMedkits() {
        // While medsRestart is set, the cached list is dropped and nearestHealth is asked again;
        // fewer than two results leave no list, and the sensor returns false.
        if (medsRestart) {
            medkitsToRunAround = null;
        }

        if (medkitsToRunAround != null) {
            return true;
        }

        ArrayList<Item> healths = bot.getMap().nearestHealth(15, 4);

        if (healths != null && healths.size() >= 2) {
            medkitsToRunAround = healths;
            return true;
        }

        return false;
    }

    public boolean sense_beingAttacked() {
        return bot.getMemory().isBeingDamaged() || bot.getMemory().isProjectileComming();
    }

    public boolean sense_armed() {
        return bot.getMemory().hasAnyLoadedWeapon();
    }

    public boolean sense_seeEnemy() {
        return bot.getMemory().getSeeAnyEnemy();
    }

    public boolean sense_seeItemAndWantIt() {
        return seeAnyReachableItemAndWantIt();
    }

    private Weapon chooseWeapon() {
        ArrayList<Weapon> weapons = bot.getMemory().getSeeReachableWeapons();

        // Takes the first reachable weapon that is not owned and differs in kind from the current
        // one: a bot holding a melee weapon takes an unowned ranged one, and the reverse; with no
        // current weapon the first is taken.
        for (Weapon weapon : weapons) {

            if (bot.getMemory().getCurrentWeapon() == null) {
                return weapon;
            }

            if (bot.getMemory().getCurrentWeapon().melee) {
                if (!weapon.isMelee() && !bot.getMemory().hasWeaponOfType(weapon.weaponType)) {
                    return weapon;
                }
            }

            if (!bot.getMemory().getCurrentWeapon().melee) {
                if (weapon.isMelee() && !bot.getMemory().hasWeaponOfType(weapon.weaponType)) {
                    return weapon;
                }
            }

        }

        // Fallback to memory's single reachable weapon, used only if it is not owned; null lets
        // chooseItem go on to armor.
        Weapon chosen = bot.getMemory().getSeeReachableWeapon();

        if (!bot.getMemory().hasWeaponOfType(chosen.weaponType)) {
            return chosen;
        }

        return null;
    }

    private Item chooseItem() {
        // The order is weapon, armor, health, then ammo; health is wanted below 100 or when
        // boostable, ammo only when memory finds it suitable, and null means nothing is wanted.
        if (bot.getMemory().getSeeAnyReachableWeapon()) {
            Item weapon = chooseWeapon();
            if (weapon != null) {
                return weapon;
            }
        }

        if (bot.getMemory().getSeeAnyReachableArmor()) {
            return bot.getMemory().getSeeReachableArmor();
        }

        if (bot.getMemory().getSeeAnyReachableHealth()) {
            Health health = bot.getMemory().getSeeReachableHealth();

            if (bot.getMemory().getAgentHealth() < 100) {
                return health;
            }

            if (health.boostable) {
                return health;
            }
        }

        if (bot.getMemory().getSeeAnyReachableAmmo()) {
            if (bot.getMemory().isAmmoSuitable(bot.getMemory().getSeeReachableAmmo())) {
                return bot.getMemory().getSeeReachableAmmo();
            }
        }

        return null;
    }

    private boolean seeAnyReachableItemAndWantIt() {
        if (bot.getMemory().getSeeAnyReachableItem()) {
            choosenItem = chooseItem();

            if (choosenItem != null) {
                log.info("NEW ITEM CHOSEN: " + choosenItem);
                log.info("LAST CHOOSEN ITEM: " + previousChoosenItem);
            }
        } else {
            choosenItem = null;
        }

        // An item equal to the one last found unreachable is not wanted, so the bot does not retry
        // it, though choosenItem still holds it.
        if (choosenItem == null || choosenItem.equals(previousChoosenItem)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Enemy being fought: set by action_engageEnemy, followed by action_seekEnemy, and cleared by
     * KillListener or a failed chase, always under the object's lock.
     */
    private Player lastSeenEnemy;
}
