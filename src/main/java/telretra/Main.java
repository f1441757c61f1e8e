/*
 * A Pogamut bot agent whose doLogic step picks one goal per call, in priority order. First it
 * looks for a weapon or ammo when its loaded-ammo level is too low, then health or armor when
 * those are low, then it fights or chases an enemy, and otherwise it collects the best-scoring
 * item. The listeners for death, kills and pickups run alongside doLogic and clear or update the
 * shared targetItem and targetPlayer fields under logicMutex. postPrepareAgent must run before
 * doLogic, because it creates the path maker and starts the ray traces that movement and dodging
 * rely on.
 */
package telretra;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.Client.RcvMsgEvent;
import cz.cuni.pogamut.Client.RcvMsgListener;
import cz.cuni.pogamut.MessageObjects.AddItem;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.AutoTraceRay;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.pogamut.exceptions.PogamutException;
import cz.cuni.pogamut.introspection.PogProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Main extends Agent {

    /**
     * doFireLogicByAggerivity fires only for states up to this value, so with 3 the states 1, 2
     * and 3 from doLogic and both minimum-resource branches all shoot.
     */
    public static final int BOT_SKILL = 3;
    public static final double BOT_ACCURACY = 1.0;
    public static final int BOT_AGRESIVITY = 3;
    /**
     * Compared with the sum of currentAmmo/maxAmmo over the held weapons, excluding the shield gun
     * and assault rifle; one rocket launcher holding 9 of 30 gives 0.3 and passes.
     */
    private static final double MinLoadedWeapon = 0.22;
    private static final int MinAgentHealthCriticalValue = 10;
    /**
     * Used with MinArmoCoeficient as health + armor * 0.3 > 25; health 20 with armor 20 gives 26
     * and passes, while health 20 with no armor fails.
     */
    private static final int MinAgentHealthAndArmo = 25;
    private static final double MinArmoCoeficient = 0.3;
    private static final double visibledItemBonus = 0.96;
    private static final double ReachableItemBonus = 0.8;
    /**
     * Added to an item's score when the bot cannot use the item; with plain distances this usually
     * pushes the item behind any useful one.
     */
    private static final double MaxNegativeBonus = 3800;
    private static final double MaxHealthBonus = 100;
    private static final double MaxArmorBonus = 30;
    /**
     * Added to a weapon's score when a weapon of that type is already held, and subtracted
     * otherwise, so new weapon types win out over nearer duplicates.
     */
    private static final double MaxHasWeaponNegative = 1230;
    private static final double SelectItemDistance = 780;
    private MyPathMaker myPathMaker = null;
    /**
     * Filled once in postPrepareAgent with the known weapons and healths, and used as the last
     * fallback list when no visible item is chosen.
     */
    private ArrayList<Item> knowItems = new ArrayList<Item>();

    /**
     * Being within this distance of targetItem counts as having reached it; targetItemIsNegative
     * then drops the item.
     */
    static private final int OnSamePlace = 60;
    /**
     * Height gap above or below the bot's z coordinate at which the enemy counts as higher or
     * lower for weapon choice and firing mode.
     */
    static private final int OnSameZPlace = 150;
    /**
     * A chased player closer than this is dropped from targetPlayer in doLogic.
     */
    static private final int OnSameFightPlace = 150;

    /**
     * Shared by doLogic and the message listeners; it is read and written only while holding
     * logicMutex.
     */
    private Item targetItem = null;
    private Player targetPlayer = null;
    private PickedItemsUpMemory pickedItems = new PickedItemsUpMemory();
    private Object logicMutex = new Object();

    /**
     * Registers itself when the field is initialised during agent construction, and clears both
     * targets when the bot is killed.
     */
    private class DiedListener implements RcvMsgListener {

        public DiedListener() {
            body.addTypedRcvMsgListener(this, MessageType.BOT_KILLED);
        }

        public void receiveMessage(RcvMsgEvent e) {
            synchronized (logicMutex) {
                targetItem = null;
                targetPlayer = null;
                my_info("I has died!");
            }
        }
    }
    private DiedListener diedListener = new DiedListener();

    private class KilledListener implements RcvMsgListener {

        public KilledListener() {
            body.addTypedRcvMsgListener(this, MessageType.PLAYER_KILLED);
        }

        public void receiveMessage(RcvMsgEvent e) {
            synchronized (logicMutex) {
                targetPlayer = null;
                targetItem = null;
            }
        }
    }
    private KilledListener killedListener = new KilledListener();

    private class PickUpListener implements RcvMsgListener {

        public PickUpListener() {
            body.addTypedRcvMsgListener(this, MessageType.ADD_WEAPON);
            body.addTypedRcvMsgListener(this, MessageType.ADD_HEALTH);
            body.addTypedRcvMsgListener(this, MessageType.ADD_AMMO);
            body.addTypedRcvMsgListener(this, MessageType.ADD_ARMOR);
            body.addTypedRcvMsgListener(this, MessageType.ADD_EXTRA);
        }

        /**
         * Pickups with ID 0 are ignored; any other picked item is recorded in pickedItems, and the
         * current target is cleared if it was the item picked up.
         */
        public void receiveMessage(RcvMsgEvent e) {
            synchronized (logicMutex) {
                AddItem item = e.getMessage();
                if (item.ID != 0) {
                    pickedItems.addFull(item.ID);
                    my_info("I has picked up: " + item.ID);
                    if (targetItem != null && targetItem.ID == item.ID) {
                        my_info("I has picked up target! " + targetItem.ID);
                        targetItem = null;
                    }
                }

            }
        }
    }
    private PickUpListener pickUpListener = new PickUpListener();
    /**
     * Each id serves both as the auto-trace ray id sent to body and as the key in
     * RayTraces.traces, so ids must stay unique; every ray is 300 units long.
     */
    public enum Ray {
        STRAIGHT_AHEAD(1, new Triple(1, 0, 0), 300),
        BACK(2, new Triple(-1, 0, 0), 300),
        LEFT(3, new Triple(0, 1, 0), 300),
        RIGHT(4, new Triple(0, -1, 0), 300);
        private int id;
        private Triple vector;
        private double length;

        Ray(int id, Triple vector, double length) {
            this.id = id;
            this.vector = vector;
            this.length = length;
        }

        public int getId() {
            return id;
        }

        public Triple getVector() {
            return vector;
        }

        public double getLength() {
            return length;
        }
    }
    private class RayTraces implements RcvMsgListener {

        /**
         * Filled in botInit with an empty AutoTraceRay for each Ray, so doFightMove's lookups find
         * an entry before any trace message arrives.
         */
        private Map<Integer, AutoTraceRay> traces = new HashMap<Integer, AutoTraceRay>();

        public RayTraces() {
        }

        /**
         * Starts auto-tracing, replaces any old rays with the Ray set, and subscribes to trace
         * messages, then moves, switches the trace off and back on after a 200 ms pause. The pause
         * blocks the calling thread, and an interrupt during it is swallowed.
         */
        public void botInit() {
            log.info("RayTraces.botInit(): called");
            body.startAutoTrace();
            body.removeAllRaysFromAutoTrace();

            for (Ray ray : Ray.values()) {
                body.addRayToAutoTrace(ray.getId(), ray.getVector(), ray.getLength(), false, false);
                traces.put(ray.getId(), new AutoTraceRay());
            }

            body.addTypedRcvMsgListener(this, MessageType.AUTO_TRACE_RAY);
            body.moveInch();
            body.configureAutoTrace(false);
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
            }
            body.configureAutoTrace(true);
        }

        /**
         * UnrealID is parsed as an integer to match a Ray id; a message whose ID does not parse is
         * logged and dropped, and the previous trace stays in place.
         */
        public void receiveMessage(RcvMsgEvent e) {
            AutoTraceRay ray = e.getMessage();
            try {
                synchronized (traces) {
                    traces.put(Integer.parseInt(ray.UnrealID), ray);
                }
            } catch (Exception ex) {
                log.severe(ex.getMessage());
            }
        }

        public AutoTraceRay getTrace(Ray ray) {
            synchronized (traces) {
                return traces.get(ray.getId());
            }
        }

        /**
         * Returns a copy made under the lock, so the caller can read all four rays without holding
         * the lock while new messages arrive.
         */
        public Map<Integer, AutoTraceRay> getTraceSnapshot() {
            synchronized (traces) {
                return new HashMap<Integer, AutoTraceRay>(traces);
            }
        }
    }
    private RayTraces traces = new RayTraces();

    /**
     * Sends the text to the game as a global chat message and writes it to the log.
     */
    private void my_info(String text) {
        body.sendGlobalMessage(text);
        log.info(text);
    }
    @PogProp
    public double score = 0.0;

    /**
     * Reads the score outside the lock; all target decisions below happen under logicMutex so the
     * listeners cannot clear targets mid-step.
     */
    protected void doLogic() {
        score = memory.getAgentScore();
        synchronized (logicMutex) {
            pickedItems.doForgetItems();
            // A target that was reached or has vanished is recorded with addHalf and dropped
            // before any new choice is made.
            if (targetItemIsNegative()) {
                pickedItems.addHalf(targetItem.ID);
                targetItem = null;
            }
            // The && short-circuits, so the health/armor branch runs only when the weapon branch
            // returned false. Each branch returns true only when it is running to its item, which
            // skips combat and item collection for this step.
            if (doMinimumWeaponLogic() == false && doMinimumHealthAndArmoLogic() == false) {
                Player enemy = selectEnemy();
                if (enemy != null)
                    targetPlayer = enemy;
                if (targetPlayer != null && (Triple.distanceInSpace(targetPlayer.location, memory.getAgentLocation()) < OnSameFightPlace)) {
                    targetPlayer = null;
                }
                if (targetPlayer != null) {
                    targetItem = null;
                    if (memory.getSeeAnyEnemy()) {
                        doFightMove();
                    } else {
                        // If the last known enemy location cannot be reached, the bot turns 90
                        // degrees and gives up the chase.
                        if (myPathMaker.runToTarget(targetPlayer.location) != true) {
                            my_info("I can't get to last target player location!");

                            body.turnHorizontal(90);
                            targetPlayer = null;
                        }
                    }
                } else {
                    if (targetItem == null) {
                        // Evaluated innermost first, over weapons, healths, armors and then ammos;
                        // each call's best score becomes the limit for the next, so a later list
                        // replaces targetItem only with a strictly better score.
                        selectItemFromList(memory.getSeeAmmos(),
                                selectItemFromList(memory.getSeeArmors(),
                                selectItemFromList(memory.getSeeHealths(),
                                selectItemFromList(memory.getSeeWeapons(), Double.MAX_VALUE))));
                        if (targetItem == null)
                            selectItemFromList(knowItems, Double.MAX_VALUE);
                        if (targetItem == null) {
                            my_info("There is no any  usedfull ITEM !!!");

                        } else
                            my_info("I choose this ITEM: " + targetItem.toString());
                    }
                    if (targetItem != null) {
                        if (myPathMaker.runToTarget(targetItem.location) != true) {
                            my_info("I can't get to ITEM location! " + targetItem.ID);
                            // Unreachable items are recorded with addTwice, so selectItemFromList
                            // skips them while they stay in pickedItems.
                            pickedItems.addTwice(targetItem.ID);
                            targetItem = null;
                        }
                    }
                }
                // Uses the lowest aggressiveness state, so the bot shoots a visible target while
                // chasing or collecting items.
                doFireLogicByAggerivity(1);
            }
        }
    }

    /**
     * Returns true when the bot is within OnSamePlace of the item, or when the item's nav point is
     * visible but the item itself is not seen there; an item without a nav point can only end by
     * being reached.
     */
    private boolean targetItemIsNegative() {
        if (targetItem == null)
            return false;
        if (Triple.distanceInSpace(memory.getAgentLocation(), targetItem.location) <= OnSamePlace)
            return true;
        if (targetItem.navPoint == null)
            return false;
        NavPoint np = memory.getSeeNavPoint(targetItem.navPoint.ID);
        if (np != null && np.visible && memory.getSeeItem(targetItem.ID) == null) {
            my_info("I see target nav point but i don't see the item: " + targetItem.ID);
            return true;
        }
        return false;
    }

    private boolean doMinimumWeaponLogic() {
        if (!hasMinimumWeaponAndAmmo()) {
            if (targetItem == null) {
                // A visible weapon is taken directly without scoring; if there is none, ammo is
                // scored first and known weapons must beat that score to be chosen.
                targetItem = memory.getSeeWeapon();
                if (targetItem == null)
                    selectItemFromList(memory.getKnownWeapons(),
                            selectItemFromList(memory.getSeeAmmos(), Double.MAX_VALUE));
                if (targetItem == null) {
                    my_info("There is no any  usedfull WEAPON/AMMO !!!");
                    return false;
                } else
                    my_info("I choose this WEAPON/AMMO: " + targetItem.toString());
            }
            if (targetItem != null) {
                // Returns true only while a path to the item exists; otherwise the item is
                // recorded as unreachable and false lets doLogic carry on with health logic.
                if (myPathMaker.runToTarget(targetItem.location) == true) {
                    doFireLogicByAggerivity(3);
                    return true;
                }
                else {
                    my_info("I can't get to WEAPON/AMMO location! " + targetItem.ID);
                    pickedItems.addTwice(targetItem.ID);
                    targetItem = null;
                }
            }
        }
        return false;
    }

    private boolean hasMinimumWeaponAndAmmo() {
        double loadedSum = 0;
        for (AddWeapon weapon : memory.getCopyOfAllWeapons()) {
            if (weapon.getWeaponType() != ItemType.SHIELD_GUN && weapon.getWeaponType() != ItemType.ASSAULT_RIFLE) {
                loadedSum += (double) weapon.currentAmmo / weapon.maxAmmo;
            }
        }
        return loadedSum >= MinLoadedWeapon;
    }

    // Scores each not yet picked item (distance adjusted by bonuses, lower is better),
    // sets targetItem to the best one below the given limit and returns the best score.
    private double selectItemFromList(ArrayList<? extends Item> items, double distance) {
        // Items found in pickedItems are skipped whatever their score.
        for (Item item : items) {
            if (pickedItems.contains(item.ID) == false) {
                double d = Triple.distanceInSpace(memory.getAgentLocation(), item.location);
                if (item.isVisible())
                    d *= visibledItemBonus;
                if (item.isReachable())
                    d *= ReachableItemBonus;
                if (item instanceof Weapon) {
                    Weapon weapon = (Weapon) item;
                    if (weapon.getWeaponType() == ItemType.SHIELD_GUN || weapon.getWeaponType() == ItemType.ASSAULT_RIFLE) {
                        d += MaxNegativeBonus;
                    }
                    // For example, a new weapon 2000 units away scores 2000 - 1230 = 770, while a
                    // held type at 500 units scores 500 + 1230 = 1730.
                    d += memory.hasWeaponOfType(weapon.getWeaponType()) ? MaxHasWeaponNegative : -MaxHasWeaponNegative;
                }
                if (item instanceof Ammo) {
                    if (memory.hasWeaponOfType(((Ammo) item).getAmmoType())) {
                        AddWeapon playerWeapon = getPlayerWeapon(((Ammo) item).getAmmoType());
                        // The penalty shrinks as the held weapon's missing ammo approaches the
                        // pack size. With maxAmmo 50 and a pack of 10, currentAmmo 40 gives max(0,
                        // 1 - 10/10) = 0, so no penalty, while currentAmmo 45 gives 1 - 5/10 = 0.5
                        // and adds 1900.
                        d += Math.max(0, 1 - ((double) playerWeapon.maxAmmo - playerWeapon.currentAmmo) / ((Ammo) item).ammoAmount) * MaxNegativeBonus;
                    } else {
                        d += MaxNegativeBonus;
                    }
                }
                if (item instanceof Health) {
                    Health healt = (Health) item;
                    // Boostable health can raise health to 199, other health only to 100. For
                    // example, health 60 and strength 25 subtract sqrt(min(40, 25)) * 100 = 500.
                    double maxHealt = healt.boostable ? 199 : 100;
                    if (memory.getAgentHealth() >= maxHealt) {
                        d += MaxNegativeBonus;
                    } else {
                        d -= Math.sqrt(Math.min(maxHealt - memory.getAgentHealth(), healt.strength)) * MaxHealthBonus;
                    }
                }
                if (item instanceof Armor) {
                    Armor armor = (Armor) item;
                    // Armor of strength 100 is capped at 150 and other armor at 50. With no armor
                    // and strength 50, the item subtracts sqrt(50) * 30, about 212.
                    double maxArmor = (armor.strenght == 100) ? 150 : 50;
                    if (memory.getAgentArmor() >= maxArmor) {
                        d += MaxNegativeBonus;
                    } else {
                        d -= Math.sqrt(Math.min(maxArmor - memory.getAgentArmor(), armor.strenght)) * MaxArmorBonus;
                    }
                }
                // The strict comparison keeps the earlier item on ties. targetItem changes only
                // when some item beats the limit, so callers set it to null before calling.
                if (d < distance) {
                    targetItem = item;
                    distance = d;
                }
            }
        }
        return distance;
    }

    /**
     * Returns the first held weapon of the given type, or null if none is held.
     */
    private AddWeapon getPlayerWeapon(ItemType weaponType) {
        for (AddWeapon weapon : memory.getCopyOfAllWeapons()) {
            if (weapon.getWeaponType() == weaponType) {
                return weapon;
            }
        }
        return null;
    }

    private boolean doMinimumHealthAndArmoLogic() {
        // Scores every visible item of any kind, then falls back to known healths; the bonuses in
        // selectItemFromList favour health and armor when they are low.
        if (!hasMinimumHealthAndArmo()) {
            if (targetItem == null) {

                targetItem = null;
                selectItemFromList(memory.getSeeItems(), Double.MAX_VALUE);

                if (targetItem == null)
                    selectItemFromList(memory.getKnownHealths(), Double.MAX_VALUE);
                if (targetItem == null) {
                    my_info("There is no any  usedfull HEALTH !!!");
                    return false;
                } else
                    my_info("I choose this HEALTH: " + targetItem.toString());


            }

            if (targetItem != null) {
                if (myPathMaker.runToTarget(targetItem.location) == true) {
                    doFireLogicByAggerivity(2);
                    return true;
                } else {
                    my_info("I can't get to HEALTH location! " + targetItem.ID);
                    pickedItems.addTwice(targetItem.ID);
                    targetItem = null;
                }
            }
        }
        return false;
    }

    /**
     * Health below 10 fails the check whatever the armor.
     */
    private boolean hasMinimumHealthAndArmo() {

        if (memory.getAgentHealth() < MinAgentHealthCriticalValue)
            return false;
        return memory.getAgentHealth() + memory.getAgentArmor() * MinArmoCoeficient > MinAgentHealthAndArmo;
    }

    private void doFireLogicByAggerivity(int aggresivityState) {
        if (aggresivityState > BOT_AGRESIVITY) {
            return;
        }
        doSwitchToTheBestCurrentWeapon();
        doFireToTargetPlayer();
    }

    /**
     * Prefers splash weapons when the enemy is more than OnSameZPlace above, and flak or bio rifle
     * when the enemy is that far below. Without a usable preferred weapon, it lets body pick the
     * best weapon.
     */
    private void doSwitchToTheBestCurrentWeapon() {
        if (targetPlayer != null) {
            ArrayList<ItemType> perferedWeapons = new ArrayList<ItemType>();
            if (targetPlayer.location.z > memory.getAgentLocation().z + OnSameZPlace) {
                perferedWeapons.add(ItemType.ROCKET_LAUNCHER);
                perferedWeapons.add(ItemType.FLAK_CANNON);
                perferedWeapons.add(ItemType.BIO_RIFLE);
            }

            if (doSwitchWeaponByPrefered(perferedWeapons)) {
                return;
            }

            if (targetPlayer.location.z < memory.getAgentLocation().z - OnSameZPlace) {
                perferedWeapons.clear();
                perferedWeapons.add(ItemType.FLAK_CANNON);
                perferedWeapons.add(ItemType.BIO_RIFLE);
            }
            if (doSwitchWeaponByPrefered(perferedWeapons)) {
                return;
            }
            body.changeToBestWeapon();
        }
    }

    /**
     * Tries the types in list order and switches to the first held one with ammo left; an empty
     * list returns false.
     */
    private boolean doSwitchWeaponByPrefered(ArrayList<ItemType> perferedWeapons) {
        for (ItemType weaponType : perferedWeapons) {
            if (memory.hasWeaponOfType(weaponType)) {
                AddWeapon weapon = getPlayerWeapon(weaponType);
                if ((weapon != null)&&(weapon.currentAmmo > 0)) {
                    body.changeWeapon(weapon);
                    return true;
                }
            }
        }
        return false;
    }

    private void doFireToTargetPlayer() {
        if (targetPlayer != null && memory.getSeeAnyEnemy()) {
            // Against an enemy at least OnSameZPlace below, the rocket launcher aims 60 units
            // above the enemy's location and the flak cannon uses alternate fire; any other case
            // fires normally at the player.
            if ((memory.getCurrentWeapon().getWeaponType() == ItemType.FLAK_CANNON || memory.getCurrentWeapon().getWeaponType() == ItemType.ROCKET_LAUNCHER) && targetPlayer.location.z <= memory.getAgentLocation().z - OnSameZPlace) {
                if (memory.getCurrentWeapon().getWeaponType() == ItemType.ROCKET_LAUNCHER) {
                    Triple trip = (Triple) targetPlayer.location.clone();
                    trip.z += 60;
                    body.shoot(trip);
                } else {
                    body.shootAlternate(targetPlayer);
                }
            } else {
             body.shoot(targetPlayer);
            }
        }
    }

    /**
     * Keeps the current target while it is still seen, otherwise takes any visible enemy, which
     * may be null.
     */
    private Player selectEnemy() {
        if (targetPlayer != null && memory.getSeePlayer(targetPlayer.ID) != null)
            return targetPlayer;
        else
            return memory.getSeeEnemy();
    }

    /**
     * Dodges at random along one of the ray directions whose trace reports no hit. If all four
     * report a hit, it tries safeRunToPlayer and only turns toward the enemy if that call returns
     * false.
     */
    private void doFightMove() {
        if (targetPlayer != null && memory.getSeeAnyEnemy()) {

            Map<Integer, AutoTraceRay> rays = traces.getTraceSnapshot();

            ArrayList<Triple> dodges = new ArrayList<Triple>();
            if (!rays.get(Ray.STRAIGHT_AHEAD.getId()).result) {
                dodges.add(Ray.STRAIGHT_AHEAD.getVector());
            }
            if (!rays.get(Ray.BACK.getId()).result) {
                dodges.add(Ray.BACK.getVector());
            }
            if (!rays.get(Ray.LEFT.getId()).result) {
                dodges.add(Ray.LEFT.getVector());
            }
            if (!rays.get(Ray.RIGHT.getId()).result) {
                dodges.add(Ray.RIGHT.getVector());
            }
            if (dodges.size() > 0) {
                body.dodge(dodges.get((int) (Math.random() * dodges.size())));
            } else {
                if (gameMap.safeRunToPlayer(targetPlayer) == false) {
                    body.turnToLocation(targetPlayer.location);
                }
            }
        }
    }

    protected void prePrepareAgent() throws PogamutException {
    }

    /**
     * Sets skill and accuracy, creates the path maker that every doLogic branch uses, starts the
     * ray traces, and copies the known weapons and healths into knowItems once.
     */
    protected void postPrepareAgent() throws PogamutException {

        body.initializer.setBotSkillLevel(BOT_SKILL);
        body.initializer.setAccuracy(BOT_ACCURACY);

        myPathMaker = new MyPathMaker(gameMap, memory, body);
        traces.botInit();
        for (Weapon weapon : memory.getKnownWeapons()) {
            knowItems.add(weapon);
        }
        for (Health health : memory.getKnownHealths()) {
            knowItems.add(health);
        }


    }

    protected void shutdownAgent() throws PogamutException {
    }

    public static void main(String args[]) {
    }
}
