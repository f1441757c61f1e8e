// Stand-in for the bot platform's class AgentMemory: the bot's world model, built only from the messages received
// from the game server: the map (nav points, items) from the handshake, what the bot sees now, its own state from
// SELF, its inventory from ADD_WEAPON/ADD_AMMO, and recent events. There is one object per nav point and per item,
// updated in place; every list returned is a new list.
package cz.cuni.pogamut.Client;

import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.AutoTraceRay;
import cz.cuni.pogamut.MessageObjects.DeleteFromBatch;
import cz.cuni.pogamut.MessageObjects.Extra;
import cz.cuni.pogamut.MessageObjects.GameInfo;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Mover;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Path;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Special;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AgentMemory {

    /** How long an event (damage, projectile, collision, noise) counts as happening now, in milliseconds. */
    private static final long RECENT = 1000;

    private GameInfo gameInfo;
    private final Map<Integer, NavPoint> navPoints = new TreeMap<Integer, NavPoint>();
    private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
    private final Map<String, Item> itemsByUnrealID = new HashMap<String, Item>();
    private final Map<Integer, Player> seePlayers = new LinkedHashMap<Integer, Player>();
    private final Map<Integer, AutoTraceRay> traces = new HashMap<Integer, AutoTraceRay>();
    private final Map<ItemType, AddWeapon> weapons = new LinkedHashMap<ItemType, AddWeapon>();
    private Self self;
    private final Flag health = new Flag(0);
    private final Flag location = new Flag(null);
    private int score;
    private long lastDamaged, lastProjectile, lastCollision, lastNoise;

    AgentMemory() {
    }

    // ---------------------------------------------------------------- receiving

    /** A handshake object: the game info, a nav point (with its neighbours) or an item. */
    synchronized void handshake(Object o) {
        if (o instanceof GameInfo) {
            gameInfo = (GameInfo) o;
        } else {
            receive((MessageObject) o);
        }
    }

    synchronized void receive(MessageObject msg) {
        long now = System.currentTimeMillis();
        switch (msg.type) {
            case NAV:
                updateNavPoint((NavPoint) msg);
                break;
            case WEAPON:
            case AMMO:
            case HEALTH:
            case ARMOR:
            case SPECIAL:
                updateItem((Item) msg);
                break;
            case SELF:
                self = (Self) msg;
                health.setFlag(self.health);
                location.setFlag(self.location);
                AddWeapon current = getCurrentWeapon();
                if (current != null) {
                    current.currentAmmo = self.currentAmmo;
                }
                break;
            case PLAYER:
                seePlayers.put(msg.ID, (Player) msg);
                break;
            case DELETE_FROM_BATCH:
                if (((DeleteFromBatch) msg).msgType == MessageType.PLAYER) {
                    seePlayers.remove(msg.ID);
                }
                break;
            case ADD_WEAPON:
                AddWeapon weapon = (AddWeapon) msg.clone();
                weapons.put(weapon.weaponType, weapon);
                break;
            case ADD_AMMO:
                // A pickup comes with ID 0 and again with the item's ID: the ammo is counted once.
                Item picked = msg.ID == 0 ? itemsByUnrealID.get(msg.UnrealID) : null;
                if (picked instanceof Ammo) {
                    Ammo ammo = (Ammo) picked;
                    AddWeapon held = weapons.get(ammo.typeOfWeapon);
                    if (held != null) {
                        held.currentAmmo = Math.min(held.maxAmmo, held.currentAmmo + ammo.ammoAmount);
                    }
                }
                break;
            case BOT_KILLED:
                weapons.clear();
                seePlayers.clear();
                break;
            case PLAYER_KILLED:
                if (self != null && ((PlayerKilled) msg).killerID == self.ID) {
                    score++;
                }
                break;
            case BOT_DAMAGED:
                lastDamaged = now;
                break;
            case INCOMMING_PROJECTILE:
                lastProjectile = now;
                break;
            case WALL_COLLISION:
            case BUMPED:
                lastCollision = now;
                break;
            case HEAR_NOISE:
            case HEAR_PICKUP:
                lastNoise = now;
                break;
            case AUTO_TRACE_RAY:
                traces.put(msg.ID, (AutoTraceRay) msg);
                break;
            case PATH:
                ((Path) msg).nodes.replaceAll(n -> navPoint(n.ID));
                break;
            default:
                break;
        }
    }

    /** The one NavPoint object of this ID (created empty when first named, filled by its NAV message). */
    private NavPoint navPoint(int id) {
        NavPoint n = navPoints.get(id);
        if (n == null) {
            n = new NavPoint();
            n.type = MessageType.NAV;
            n.ID = id;
            navPoints.put(id, n);
        }
        return n;
    }

    private void updateNavPoint(NavPoint msg) {
        NavPoint n = navPoint(msg.ID);
        n.UnrealID = msg.UnrealID;
        if (n.location == null) {
            n.location = msg.location;
        }
        n.visible = msg.visible;
        n.reachable = msg.reachable;
        for (NeighNav edge : msg.neighbours) {
            NeighNav own = new NeighNav();
            own.neighbour = navPoint(edge.neighbour.ID);
            own.flags = edge.flags;
            n.neighbours.add(own);
        }
    }

    private void updateItem(Item msg) {
        Item item = items.get(msg.ID);
        if (item == null) {
            item = msg;
            if (item.navPoint != null) {
                item.navPoint = navPoint(item.navPoint.ID);
                item.navPoint.item = item;
            }
            items.put(item.ID, item);
            itemsByUnrealID.put(item.UnrealID, item);
        } else {
            item.visible = msg.visible;
            item.reachable = msg.reachable;
        }
    }

    private static boolean recent(long time) {
        return System.currentTimeMillis() - time < RECENT;
    }

    synchronized int getKnownItemsCount() {
        return items.size();
    }

    // ---------------------------------------------------------------- own state

    public synchronized int getAgentHealth() {
        return self == null ? 0 : self.health;
    }

    public synchronized int getAgentArmor() {
        return self == null ? 0 : self.armor;
    }

    /** Ammo of the current weapon. */
    public synchronized int getAgentAmmo() {
        return self == null ? 0 : self.currentAmmo;
    }

    public synchronized int getAgentAlternativeAmmo() {
        return self == null ? 0 : self.currentAltAmmo;
    }

    public synchronized int getAgentID() {
        return self == null ? 0 : self.ID;
    }

    /** Kills made by the bot. */
    public synchronized int getAgentScore() {
        return score;
    }

    public synchronized boolean getAgentIsMoving() {
        return self != null && Math.hypot(self.velocity.x, self.velocity.y) > 1;
    }

    public synchronized Triple getAgentLocation() {
        return self == null ? null : self.location;
    }

    public synchronized Triple getAgentRotation() {
        return self == null ? null : self.rotation;
    }

    public synchronized Triple getAgentVelocity() {
        return self == null ? null : self.velocity;
    }

    /** Holds the bot's health as an Integer. */
    public Flag getHealth() {
        return health;
    }

    /** Holds the bot's location as a Triple. */
    public Flag getLocation() {
        return location;
    }

    public synchronized boolean isShooting() {
        return self != null && self.shooting;
    }

    public synchronized boolean isBeingDamaged() {
        return recent(lastDamaged);
    }

    public synchronized boolean isProjectileComming() {
        return recent(lastProjectile);
    }

    public synchronized boolean isColliding() {
        return recent(lastCollision);
    }

    public synchronized boolean isFalling() {
        return self != null && self.velocity.z < 0;
    }

    public synchronized boolean getHearNoise() {
        return recent(lastNoise);
    }

    public synchronized GameInfo getGameInfo() {
        return gameInfo;
    }

    public synchronized AutoTraceRay getAutoTraceByID(int id) {
        return traces.get(id);
    }

    /** Forgets what the bot sees and the recent events; the map and the inventory stay. */
    public synchronized void restartMemory() {
        for (NavPoint n : navPoints.values()) {
            n.visible = false;
            n.reachable = false;
        }
        for (Item i : items.values()) {
            i.visible = false;
            i.reachable = false;
        }
        seePlayers.clear();
        lastDamaged = lastProjectile = lastCollision = lastNoise = 0;
    }

    // ---------------------------------------------------------------- inventory

    private static final String[][] WEAPON_CLASSES = {
        {"XWeapons.ShieldGun", "SHIELD_GUN"},
        {"XWeapons.AssaultRifle", "ASSAULT_RIFLE"},
        {"XWeapons.BioRifle", "BIO_RIFLE"},
        {"XWeapons.FlakCannon", "FLAK_CANNON"},
        {"XWeapons.RocketLauncher", "ROCKET_LAUNCHER"},
    };

    /** The weapon the bot holds now (SELF names its class). */
    public synchronized AddWeapon getCurrentWeapon() {
        if (self == null) {
            return null;
        }
        for (String[] c : WEAPON_CLASSES) {
            if (c[0].equals(self.weapon)) {
                return weapons.get(ItemType.valueOf(c[1]));
            }
        }
        return null;
    }

    public synchronized AddWeapon getWeapon(ItemType type) {
        return weapons.get(type);
    }

    public synchronized AddWeapon getMeleeWeapon() {
        for (AddWeapon w : weapons.values()) {
            if (w.melee) {
                return w;
            }
        }
        return null;
    }

    /**
     * The loaded ranged weapon suited best to shoot from one place at the other: of those whose effective distance
     * covers the distance, the one with the shortest; when none covers it, the one with the longest. The melee weapon
     * when no ranged weapon is loaded.
     */
    public synchronized AddWeapon getBetterWeapon(Triple from, Triple to) {
        double distance = Triple.distanceInSpace(from, to);
        AddWeapon covering = null;
        AddWeapon longest = null;
        for (AddWeapon w : weapons.values()) {
            if (w.melee || !w.isLoaded()) {
                continue;
            }
            if (w.effectiveDist >= distance && (covering == null || w.effectiveDist < covering.effectiveDist)) {
                covering = w;
            }
            if (longest == null || w.effectiveDist > longest.effectiveDist) {
                longest = w;
            }
        }
        if (covering != null) {
            return covering;
        }
        return longest != null ? longest : getMeleeWeapon();
    }

    public synchronized ArrayList<AddWeapon> getAllWeapons() {
        return new ArrayList<AddWeapon>(weapons.values());
    }

    public synchronized ArrayList<AddWeapon> getCopyOfAllWeapons() {
        ArrayList<AddWeapon> copy = new ArrayList<AddWeapon>();
        for (AddWeapon w : weapons.values()) {
            copy.add((AddWeapon) w.clone());
        }
        return copy;
    }

    public synchronized boolean hasWeaponOfType(ItemType type) {
        return weapons.containsKey(type);
    }

    /** Whether some ranged weapon has ammo. */
    public synchronized boolean hasAnyLoadedWeapon() {
        return numberOfLoadedWeapons() > 0;
    }

    /** Whether the current weapon is a ranged weapon with ammo. */
    public synchronized boolean hasLoadedWeapon() {
        AddWeapon w = getCurrentWeapon();
        return w != null && !w.melee && w.isLoaded();
    }

    public synchronized int numberOfWeapons() {
        return weapons.size();
    }

    /** Ranged weapons with ammo. */
    public synchronized int numberOfLoadedWeapons() {
        int n = 0;
        for (AddWeapon w : weapons.values()) {
            if (!w.melee && w.isLoaded()) {
                n++;
            }
        }
        return n;
    }

    /** Whether the bot holds the ammo's weapon and is not full. */
    public synchronized boolean isAmmoSuitable(Ammo ammo) {
        if (ammo == null) {
            return false;
        }
        AddWeapon w = weapons.get(ammo.typeOfWeapon);
        return w != null && w.currentAmmo < w.maxAmmo;
    }

    // ---------------------------------------------------------------- known objects

    public synchronized ArrayList<NavPoint> getKnownNavPoints() {
        ArrayList<NavPoint> list = new ArrayList<NavPoint>();
        for (NavPoint n : navPoints.values()) {
            if (n.UnrealID != null) {
                list.add(n);
            }
        }
        return list;
    }

    private <T extends Item> ArrayList<T> known(Class<T> kind) {
        ArrayList<T> list = new ArrayList<T>();
        for (Item i : items.values()) {
            if (kind.isInstance(i)) {
                list.add(kind.cast(i));
            }
        }
        return list;
    }

    public synchronized ArrayList<Weapon> getKnownWeapons() {
        return known(Weapon.class);
    }

    public synchronized ArrayList<Ammo> getKnownAmmos() {
        return known(Ammo.class);
    }

    public synchronized ArrayList<Armor> getKnownArmors() {
        return known(Armor.class);
    }

    public synchronized ArrayList<Health> getKnownHealths() {
        return known(Health.class);
    }

    public synchronized ArrayList<Special> getKnownSpecials() {
        return known(Special.class);
    }

    public synchronized ArrayList<Item> getKnownItemsOfType(MessageType type) {
        ArrayList<Item> list = new ArrayList<Item>();
        for (Item i : items.values()) {
            if (i.type == type) {
                list.add(i);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- seen nav points and players

    public synchronized ArrayList<NavPoint> getSeeNavPoints() {
        ArrayList<NavPoint> list = new ArrayList<NavPoint>();
        for (NavPoint n : navPoints.values()) {
            if (n.visible) {
                list.add(n);
            }
        }
        return list;
    }

    public synchronized ArrayList<NavPoint> seeAllNavPoints() {
        return getSeeNavPoints();
    }

    /** The nearest nav point in sight. */
    public synchronized NavPoint getSeeNavPoint() {
        return nearest(getSeeNavPoints());
    }

    public synchronized NavPoint getSeeNavPoint(int id) {
        NavPoint n = navPoints.get(id);
        return n != null && n.visible ? n : null;
    }

    public synchronized NavPoint getSeeNavPoint(String unrealID) {
        for (NavPoint n : navPoints.values()) {
            if (n.visible && n.UnrealID.equals(unrealID)) {
                return n;
            }
        }
        return null;
    }

    public synchronized ArrayList<Player> getSeePlayers() {
        return new ArrayList<Player>(seePlayers.values());
    }

    public synchronized Player getSeePlayer(int id) {
        return seePlayers.get(id);
    }

    public synchronized Player getSeePlayer(String unrealID) {
        for (Player p : seePlayers.values()) {
            if (p.UnrealID.equals(unrealID)) {
                return p;
            }
        }
        return null;
    }

    /** Every other player is an enemy (deathmatch). */
    public synchronized boolean getSeeAnyEnemy() {
        return !seePlayers.isEmpty();
    }

    /** The nearest enemy in sight. */
    public synchronized Player getSeeEnemy() {
        return nearest(new ArrayList<Player>(seePlayers.values()));
    }

    /** The element nearest to the bot (nav points, items and players all have a location). */
    private <T extends MessageObject> T nearest(List<T> list) {
        if (self == null) {
            return list.isEmpty() ? null : list.get(0);
        }
        T best = null;
        double bestDistance = Double.MAX_VALUE;
        for (T o : list) {
            double d = Triple.distanceInSpace(self.location, locationOf(o));
            if (d < bestDistance) {
                best = o;
                bestDistance = d;
            }
        }
        return best;
    }

    private static Triple locationOf(MessageObject o) {
        if (o instanceof NavPoint) {
            return ((NavPoint) o).location;
        }
        if (o instanceof Player) {
            return ((Player) o).location;
        }
        return ((Item) o).location;
    }

    // ---------------------------------------------------------------- seen items

    private <T extends Item> ArrayList<T> see(Class<T> kind, boolean reachableOnly) {
        ArrayList<T> list = new ArrayList<T>();
        for (Item i : items.values()) {
            if (kind.isInstance(i) && i.visible && (i.reachable || !reachableOnly)) {
                list.add(kind.cast(i));
            }
        }
        return list;
    }

    /** Items of a kind in sight and not farther than the distance. */
    private <T extends Item> List<T> seen(Class<T> kind, int distance) {
        List<T> list = see(kind, false);
        if (self == null) {
            return list;
        }
        list.removeIf(i -> Triple.distanceInSpace(self.location, i.location) > distance);
        return list;
    }

    public synchronized ArrayList<Item> getSeeItems() {
        return see(Item.class, false);
    }

    public synchronized Item getSeeItem(int id) {
        Item i = items.get(id);
        return i != null && i.visible ? i : null;
    }

    public synchronized boolean getSeeAnyReachableItem() {
        return !see(Item.class, true).isEmpty();
    }

    public synchronized ArrayList<Weapon> getSeeWeapons() {
        return see(Weapon.class, false);
    }

    public synchronized Weapon getSeeWeapon() {
        return nearest(see(Weapon.class, false));
    }

    public synchronized ArrayList<Weapon> getSeeReachableWeapons() {
        return see(Weapon.class, true);
    }

    public synchronized Weapon getSeeReachableWeapon() {
        return nearest(see(Weapon.class, true));
    }

    public synchronized boolean getSeeAnyReachableWeapon() {
        return !see(Weapon.class, true).isEmpty();
    }

    public synchronized ArrayList<Ammo> getSeeAmmos() {
        return see(Ammo.class, false);
    }

    public synchronized ArrayList<Ammo> getSeeReachableAmmos() {
        return see(Ammo.class, true);
    }

    public synchronized Ammo getSeeReachableAmmo() {
        return nearest(see(Ammo.class, true));
    }

    public synchronized boolean getSeeAnyReachableAmmo() {
        return !see(Ammo.class, true).isEmpty();
    }

    public synchronized ArrayList<Armor> getSeeArmors() {
        return see(Armor.class, false);
    }

    public synchronized Armor getSeeReachableArmor() {
        return nearest(see(Armor.class, true));
    }

    public synchronized boolean getSeeAnyReachableArmor() {
        return !see(Armor.class, true).isEmpty();
    }

    public synchronized ArrayList<Health> getSeeHealths() {
        return see(Health.class, false);
    }

    public synchronized Health getSeeHealth() {
        return nearest(see(Health.class, false));
    }

    public synchronized Health getSeeHealth(String unrealID) {
        for (Health h : see(Health.class, false)) {
            if (h.UnrealID.equals(unrealID)) {
                return h;
            }
        }
        return null;
    }

    public synchronized boolean getSeeAnyHealth() {
        return !see(Health.class, false).isEmpty();
    }

    public synchronized Health getSeeReachableHealth() {
        return nearest(see(Health.class, true));
    }

    public synchronized boolean getSeeAnyReachableHealth() {
        return !see(Health.class, true).isEmpty();
    }

    public synchronized Extra getSeeExtra() {
        return nearest(see(Extra.class, false));
    }

    public synchronized boolean getSeeAnyExtra() {
        return !see(Extra.class, false).isEmpty();
    }

    /** The game server sends no movers (the map has no lifts), so there is never one in sight. */
    public synchronized Mover getSeeMover() {
        return null;
    }

    public synchronized boolean getSeeAnyMover() {
        // Always false in this stub, unlike the platform's memory, which answers from the movers
        // in sight.
        return false;
    }

    public synchronized List<Health> seenHealths(int distance) {
        return seen(Health.class, distance);
    }

    public synchronized List<Weapon> seenWeapons(int distance) {
        return seen(Weapon.class, distance);
    }

    public synchronized List<Ammo> seenAmmos(int distance) {
        return seen(Ammo.class, distance);
    }
}
