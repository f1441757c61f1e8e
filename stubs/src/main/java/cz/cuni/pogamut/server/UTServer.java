// Stand-in for the UT2004 game server with its bot-protocol mod (UTServer is the platform's handle on a server),
// and the launcher that connects a bot to it. A plain simulated deathmatch in real time: one arena from a map file
// (setting "map", default stubs/maps/DM-Stub.txt), the connected bot, and one opponent that wanders between nav
// points (at times toward the bot), fights back, is heard, dies and respawns. Game events (pickups, hits, kills, deaths) are logged at INFO.
package cz.cuni.pogamut.server;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.MessageObjects.AddAmmo;
import cz.cuni.pogamut.MessageObjects.AddHealth;
import cz.cuni.pogamut.MessageObjects.AddItem;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.AutoTraceRay;
import cz.cuni.pogamut.MessageObjects.BotDamaged;
import cz.cuni.pogamut.MessageObjects.BotKilled;
import cz.cuni.pogamut.MessageObjects.DeleteFromBatch;
import cz.cuni.pogamut.MessageObjects.Extra;
import cz.cuni.pogamut.MessageObjects.GameInfo;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.HearNoise;
import cz.cuni.pogamut.MessageObjects.HearPickup;
import cz.cuni.pogamut.MessageObjects.IncommingProjectile;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Path;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Spawn;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.WallCollision;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.pogamut.experiments.Experiment;
import cz.cuni.pogamut.experiments.ExperimentDescriptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class UTServer {

    private static final Logger log = Logger.getLogger(UTServer.class.getName());

    private static final double TICK = 0.05;
    private static final double RUN_SPEED = 440;
    private static final double OPPONENT_SPEED = 300;
    private static final double GRAVITY = 950;
    private static final double JUMP_SPEED = 340;
    private static final double DOUBLE_JUMP_SPEED = 490;
    /** Highest rise the bot walks up without jumping. */
    private static final double STEP = 20;
    private static final double DODGE_SPEED = 750;
    private static final double DODGE_TIME = 0.35;
    private static final double INCH = 30;
    private static final double PICKUP_DISTANCE = 50;
    private static final double ITEM_RESPAWN = 27.5;
    /** A nav point or item in sight is reachable when no wall stands between and it is at most this much higher. */
    private static final double REACH_RISE = 64;
    private static final double HEARING = 2000;
    private static final double OPPONENT_REFIRE = 1.0;
    private static final double OPPONENT_HIT_CHANCE = 0.35;
    /** How often the opponent, at a nav point, heads for the neighbour nearest the bot rather than a random one. */
    private static final double OPPONENT_HUNTING = 0.5;
    private static final WeaponKind[] OPPONENT_WEAPONS = {
        WeaponKind.ASSAULT_RIFLE, WeaponKind.BIO_RIFLE, WeaponKind.FLAK_CANNON, WeaponKind.ROCKET_LAUNCHER
    };

    /** A player in the game: the connected bot or the opponent. */
    private static final class Pawn {
        int id;
        String unrealID;
        String name;
        Triple location = new Triple();
        Triple velocity = new Triple();
        /** Facing, in UT units (65536 = full turn). */
        double yaw;
        double vz;
        int health;
        int armor;
        double adrenaline;
        boolean alive;
        double respawnAt = Double.MAX_VALUE;
        WeaponKind weapon;
    }

    private final StubMap map;
    private final Random random;
    private volatile boolean running;
    private Consumer<Object> client;
    private double now;

    private final Pawn bot = new Pawn();
    private final Pawn opponent = new Pawn();
    private final EnumSet<WeaponKind> held = EnumSet.noneOf(WeaponKind.class);
    private final EnumMap<WeaponKind, Integer> ammo = new EnumMap<WeaponKind, Integer>(WeaponKind.class);
    private final int inventoryID;

    // the bot's orders
    private Triple moveTarget;
    private final Deque<Triple> moveQueue = new ArrayDeque<Triple>();
    private int chaseID;
    private boolean contMove;
    private double speed = 1;
    private Triple focus;
    private boolean shooting;
    private boolean altFire;
    private int shootID;
    private Triple shootAt;
    private double nextShot;
    private Triple dodgeVelocity;
    private double dodgeUntil;
    private final Map<Integer, double[]> rays = new LinkedHashMap<Integer, double[]>();
    private boolean autoTrace = true;
    private double visionTime = 0.1;
    private double nextVision;
    private int skill = 3;
    private double accuracy;
    private boolean opponentSeen;
    private double nextBump;
    private double nextNoise;

    // the opponent's way
    private StubMap.Node opponentTo;
    private double opponentNextShot;

    private UTServer(StubMap map, long seed) {
        this.map = map;
        this.random = new Random(seed);
        int id = map.nodes.size() + map.spots.size() + 1;
        bot.id = id++;
        bot.unrealID = map.level + ".xPawn" + bot.id;
        bot.name = "Bot";
        opponent.id = id++;
        opponent.unrealID = map.level + ".xPawn" + opponent.id;
        opponent.name = "Opponent";
        inventoryID = id;
        spawnOpponent();
    }

    // ---------------------------------------------------------------- connection (used by the client library)

    /**
     * Plumbing for the client library, not a platform member: sends the handshake (game info, every nav point with
     * its edges, every item) to the client, then every later message.
     */
    public synchronized void connect(Consumer<Object> client) {
        GameInfo info = new GameInfo();
        info.level = map.level;
        info.gameType = map.gameType;
        client.accept(info);
        for (StubMap.Node n : map.nodes) {
            NavPoint m = navPoint(n);
            for (StubMap.Edge e : n.edges) {
                NeighNav edge = new NeighNav();
                edge.neighbour = navPoint(e.to);
                edge.flags = e.flags;
                m.neighbours.add(edge);
            }
            client.accept(m);
        }
        for (StubMap.Spot s : map.spots) {
            client.accept(item(s, false, false));
        }
        this.client = client;
        log.info("Bot connected to " + map.level + ".");
    }

    /** Plumbing for the client library, not a platform member: one command of the bot (see AgentBody). */
    public synchronized void command(String name, Object... a) {
        switch (name) {
            case "SPAWN":
                StubMap.Node start = randomSpawn();
                spawnBot(start.location, random.nextInt(65536));
                break;
            case "DISCONNECT":
                client = null;
                bot.alive = false;
                bot.respawnAt = Double.MAX_VALUE;
                log.info(bot.name + " disconnected.");
                break;
            case "SKILL":
                skill = (Integer) a[0];
                break;
            case "ACCURACY":
                accuracy = (Double) a[0];
                break;
            case "NAME":
                bot.name = (String) a[0];
                break;
            case "VISIONTIME":
                visionTime = (Double) a[0];
                break;
            case "AUTOTRACE":
                autoTrace = (Boolean) a[0];
                break;
            case "ADDRAY":
                Triple d = (Triple) a[1];
                rays.put((Integer) a[0], new double[] {d.x, d.y, d.z, (Double) a[2]});
                break;
            case "REMOVERAYS":
                rays.clear();
                break;
            case "CHANGEWEAPON":
                changeWeapon(a.length > 0 ? (ItemType) a[0] : null);
                break;
            case "SHOOT":
                shooting = true;
                shootID = a[0] instanceof Integer ? (Integer) a[0] : 0;
                shootAt = a[0] instanceof Triple ? (Triple) a[0] : null;
                altFire = (Boolean) a[1];
                break;
            case "STOPSHOOT":
                shooting = false;
                break;
            case "RUNTO":
                move((Triple) a[0], null, 1);
                break;
            case "STRAFE":
                move((Triple) a[0], (Triple) a[1], 1);
                break;
            case "MOVEALONG":
                move((Triple) a[1], null, (Double) a[0]);
                moveQueue.add((Triple) a[2]);
                break;
            case "RUNTOPLAYER":
                move(null, null, 1);
                chaseID = (Integer) a[0];
                break;
            case "CONTMOVE":
                move(null, null, Math.max(0, Math.min(1, (Double) a[0])));
                contMove = true;
                break;
            case "INCH":
                move(ahead(INCH), null, 1);
                break;
            case "STOP":
                move(null, focus, 1);
                break;
            case "JUMP":
                if (onGround()) {
                    bot.vz = JUMP_SPEED;
                }
                break;
            case "DOUBLEJUMP":
                // A double jump here is one higher jump taken from the ground, whereas in UT2004
                // it is a second jump made in mid-air during the first.
                if (onGround()) {
                    bot.vz = DOUBLE_JUMP_SPEED;
                }
                break;
            case "DODGE":
                // also right after a jump ordered in the same tick: the bot has not left the ground yet
                if (bot.alive && bot.location.z <= map.ground(bot.location.x, bot.location.y) + 0.01) {
                    Triple dir = relative((Triple) a[0]);
                    dir.z = 0;
                    dodgeVelocity = Triple.multiplyByNumber(dir.normalize(), DODGE_SPEED);
                    dodgeUntil = now + DODGE_TIME;
                    bot.vz = JUMP_SPEED / 2;
                }
                break;
            case "TURN":
                bot.yaw += (Integer) a[0] * 65536.0 / 360;
                focus = null;
                break;
            case "TURNTO":
                focus = (Triple) a[0];
                break;
            case "RESPAWN":
                if (a.length == 0) {
                    spawnBot(randomSpawn().location, random.nextInt(65536));
                } else {
                    spawnBot((Triple) a[0], ((Triple) a[1]).y);
                }
                break;
            case "SAY":
                log.info(bot.name + " says: " + a[0]);
                break;
            case "GETPATH":
                sendPath((Integer) a[0], (Triple) a[1]);
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + name);
        }
    }

    private void send(Object message) {
        if (client != null) {
            client.accept(message);
        }
    }

    // ---------------------------------------------------------------- the game

    private void start() {
        running = true;
        Thread ticker = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                tick();
                next += (long) (TICK * 1e9);
                long pause = (next - System.nanoTime()) / 1000000;
                if (pause > 0) {
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "game server");
        ticker.setDaemon(true);
        ticker.start();
    }

    private synchronized void tick() {
        now += TICK;
        for (StubMap.Spot s : map.spots) {
            if (!s.present && now >= s.respawnAt) {
                s.present = true;
                log.fine(s.unrealID + " is back.");
            }
        }
        updateOpponent();
        if (client == null) {
            return;
        }
        if (!bot.alive) {
            if (now < bot.respawnAt) {
                return;
            }
            spawnBot(randomSpawn().location, random.nextInt(65536));
        }
        moveBot();
        fire();
        pickUp();
        // A bump is reported here whenever the two pawns are close in the plane, at most once a
        // second, rather than when they actually touch as in UT2004.
        if (opponent.alive && now >= nextBump
                && Triple.distanceInPlane(bot.location, opponent.location) < 60) {
            nextBump = now + 1;
            MessageObject bump = new MessageObject();
            bump.type = MessageType.BUMPED;
            bump.ID = opponent.id;
            bump.UnrealID = opponent.unrealID;
            send(bump);
        }
        sendSelf();
        if (now >= nextVision) {
            nextVision = now + visionTime;
            vision();
        }
        if (autoTrace) {
            traceRays();
        }
    }

    /** Puts the bot at a place at once; a bot coming back from death (or the first time) starts afresh. */
    private void spawnBot(Triple location, double yaw) {
        boolean fresh = !bot.alive;
        bot.alive = true;
        bot.health = 100;
        bot.location = new Triple(location);
        bot.velocity = new Triple();
        bot.vz = 0;
        bot.yaw = yaw;
        move(null, null, 1);
        shooting = false;
        if (fresh) {
            bot.armor = 0;
            bot.adrenaline = 0;
            held.clear();
            ammo.clear();
            held.add(WeaponKind.SHIELD_GUN);
            held.add(WeaponKind.ASSAULT_RIFLE);
            ammo.put(WeaponKind.SHIELD_GUN, WeaponKind.SHIELD_GUN.pickupAmmo);
            ammo.put(WeaponKind.ASSAULT_RIFLE, WeaponKind.ASSAULT_RIFLE.pickupAmmo);
            bot.weapon = WeaponKind.ASSAULT_RIFLE;
            send(addWeapon(WeaponKind.SHIELD_GUN, map.level + ".ShieldGun" + inventoryID, inventoryID));
            send(addWeapon(WeaponKind.ASSAULT_RIFLE, map.level + ".AssaultRifle" + (inventoryID + 1),
                    inventoryID + 1));
        }
        sendSelf();
        Spawn spawn = new Spawn();
        spawn.type = MessageType.SPAWN;
        spawn.ID = bot.id;
        spawn.UnrealID = bot.unrealID;
        send(spawn);
        log.info(bot.name + " spawned at " + bot.location + ".");
    }

    private StubMap.Node randomSpawn() {
        return map.spawns.get(random.nextInt(map.spawns.size()));
    }

    /** New movement orders: run to the target (none: stand), look at the focus (none: where it runs). */
    private void move(Triple target, Triple look, double fraction) {
        moveTarget = target;
        moveQueue.clear();
        chaseID = 0;
        contMove = false;
        speed = fraction;
        focus = look;
        dodgeUntil = 0;
    }

    private boolean onGround() {
        return bot.alive && bot.vz == 0 && bot.location.z <= map.ground(bot.location.x, bot.location.y) + 0.01;
    }

    /** A direction given relative to the bot's facing (x ahead, y right, z up), in the world. */
    private Triple relative(Triple r) {
        double a = bot.yaw * Math.PI / 32768;
        return new Triple(r.x * Math.cos(a) - r.y * Math.sin(a), r.x * Math.sin(a) + r.y * Math.cos(a), r.z);
    }

    private Triple ahead(double distance) {
        return Triple.add(bot.location, Triple.multiplyByNumber(relative(new Triple(1, 0, 0)), distance));
    }

    private void moveBot() {
        double x = bot.location.x, y = bot.location.y, z = bot.location.z;
        double vx = 0, vy = 0;
        if (now < dodgeUntil) {
            vx = dodgeVelocity.x;
            vy = dodgeVelocity.y;
        } else {
            Triple target = moveTarget;
            if (chaseID != 0) {
                target = opponent.alive && chaseID == opponent.id ? opponent.location : null;
            } else if (contMove) {
                target = ahead(1000);
            }
            if (target != null) {
                // The bot is at full speed at once and stops dead on arrival here, with none of
                // the acceleration a UT2004 pawn has.
                double dx = target.x - x, dy = target.y - y, d = Math.hypot(dx, dy), v = RUN_SPEED * speed;
                if (d <= v * TICK) {
                    vx = dx / TICK;
                    vy = dy / TICK;
                    if (chaseID == 0 && !contMove) {
                        moveTarget = moveQueue.poll();
                    }
                } else {
                    vx = dx / d * v;
                    vy = dy / d * v;
                }
            }
        }
        double nx = x + vx * TICK, ny = y + vy * TICK;
        if (vx != 0 || vy != 0) {
            double[] wall = map.crossing(x, y, nx, ny);
            // On meeting a wall or a rise higher than STEP, the bot stops in place here and its
            // orders are dropped, whereas a UT2004 pawn slides along the wall and keeps moving.
            if (wall != null || map.ground(nx, ny) > z + STEP) {
                WallCollision hit = new WallCollision();
                hit.type = MessageType.WALL_COLLISION;
                hit.location = new Triple(x, y, z);
                hit.normal = wall != null ? map.normal((int) wall[1], x, y) : new Triple(-vx, -vy, 0).normalize();
                send(hit);
                log.fine(bot.name + " ran into a wall at " + hit.location + ".");
                move(null, focus, 1);
                nx = x;
                ny = y;
                vx = 0;
                vy = 0;
            }
        }
        double ground = map.ground(nx, ny);
        if (bot.vz != 0 || z > ground) {
            bot.vz -= GRAVITY * TICK;
            z += bot.vz * TICK;
            if (z <= ground) {
                z = ground;
                bot.vz = 0;
            }
        } else {
            z = ground;
        }
        bot.location = new Triple(nx, ny, z);
        bot.velocity = new Triple(vx, vy, bot.vz);
        Triple look = null;
        if (shooting && shootID == opponent.id && opponent.alive) {
            look = opponent.location;
        } else if (shooting && shootAt != null) {
            look = shootAt;
        } else if (focus != null) {
            look = focus;
        } else if (vx != 0 || vy != 0) {
            look = new Triple(nx + vx, ny + vy, z);
        }
        if (look != null && (look.x != nx || look.y != ny)) {
            bot.yaw = Math.atan2(look.y - ny, look.x - nx) * 32768 / Math.PI;
        }
    }

    private int ammoOf(WeaponKind k) {
        Integer n = ammo.get(k);
        return n == null ? 0 : n;
    }

    private void changeWeapon(ItemType type) {
        WeaponKind choice = null;
        if (type != null) {
            choice = WeaponKind.of(type);
        } else {
            // the best loaded weapon: the later in WeaponKind, the stronger
            for (WeaponKind k : held) {
                if (k.melee || ammoOf(k) > 0) {
                    choice = k;
                }
            }
        }
        if (choice != null && held.contains(choice) && choice != bot.weapon) {
            bot.weapon = choice;
            log.fine(bot.name + " switched to " + choice.className + ".");
        }
    }

    private double hitChance() {
        return Math.max(0.05, Math.min(0.95, 0.3 + 0.05 * skill + 0.1 * accuracy));
    }

    /**
     * The bot's shooting: a shot hits the opponent in sight and in range with a fixed chance. The shield gun's shield
     * (its alternate fire) spends an ammo a tick; the gun recharges as fast when it is not firing.
     */
    private void fire() {
        WeaponKind k = bot.weapon;
        WeaponKind shield = WeaponKind.SHIELD_GUN;
        if (k == shield && shooting) {
            if (altFire) {
                ammo.put(shield, Math.max(0, ammoOf(shield) - 1));
            }
        } else if (held.contains(shield)) {
            ammo.put(shield, Math.min(shield.maxAmmo, ammoOf(shield) + 1));
        }
        if (!shooting || now < nextShot || (!k.melee && ammoOf(k) <= 0)) {
            return;
        }
        nextShot = now + k.refire;
        if (!k.melee) {
            ammo.put(k, ammoOf(k) - 1);
        }
        if (!opponent.alive) {
            return;
        }
        // No shot flies or traces here: a shot in range hits or misses by one random draw, with no
        // travel time, spread or splash damage, whereas UT2004 weapons fire traces or projectiles
        // through the level.
        double d = Triple.distanceInSpace(bot.location, opponent.location);
        boolean aimed = shootID == opponent.id
                || (shootAt != null && Triple.distanceInSpace(shootAt, opponent.location) < 150);
        // Range and sight are checked only as distances here, so a wall between the bot and the
        // opponent does not stop the shot as it would in UT2004.
        if (!aimed || d > map.sight || d > k.range) {
            return;
        }
        if (random.nextDouble() >= hitChance()) {
            log.fine(bot.name + " misses " + opponent.name + ".");
            return;
        }
        opponent.health -= k.damage;
        log.info(bot.name + " hits " + opponent.name + " with " + k.className + " for " + k.damage
                + " (health " + Math.max(0, opponent.health) + ").");
        if (opponent.health <= 0) {
            opponent.alive = false;
            opponent.respawnAt = now + 2;
            log.info(bot.name + " killed " + opponent.name + " with " + k.className + ".");
            PlayerKilled killed = new PlayerKilled();
            killed.type = MessageType.PLAYER_KILLED;
            killed.ID = opponent.id;
            killed.UnrealID = opponent.unrealID;
            killed.killerID = bot.id;
            killed.playerID = opponent.id;
            killed.damageType = k.className;
            send(killed);
        }
    }

    private void pickUp() {
        for (StubMap.Spot s : map.spots) {
            if (s.present && Triple.distanceInPlane(bot.location, s.node.location) <= PICKUP_DISTANCE
                    && Math.abs(bot.location.z - s.node.location.z) < 60 && take(s)) {
                s.present = false;
                // Every item returns after the same ITEM_RESPAWN here, whereas UT2004 gives items
                // different respawn times and makes the strongest pickups wait longer.
                s.respawnAt = now + ITEM_RESPAWN;
                log.info(bot.name + " picked up " + s.unrealID + ".");
            }
        }
    }

    /** Gives the bot what the item holds, unless it is full; sends the pickup messages. */
    private boolean take(StubMap.Spot s) {
        switch (s.kind) {
            case "weapon": {
                WeaponKind k = WeaponKind.of(s.itemType);
                if (held.contains(k) && ammoOf(k) >= k.maxAmmo) {
                    return false;
                }
                held.add(k);
                ammo.put(k, Math.min(k.maxAmmo, ammoOf(k) + k.pickupAmmo));
                sendPickup(addWeapon(k, s.unrealID, 0), s);
                return true;
            }
            case "ammo": {
                WeaponKind k = WeaponKind.of(s.itemType);
                if (ammoOf(k) >= k.maxAmmo) {
                    return false;
                }
                ammo.put(k, Math.min(k.maxAmmo, ammoOf(k) + s.amount));
                sendPickup(pickup(new AddAmmo(), MessageType.ADD_AMMO, s), s);
                return true;
            }
            case "health": {
                int most = s.boostable ? 199 : 100;
                if (bot.health >= most) {
                    return false;
                }
                bot.health = Math.min(most, bot.health + s.amount);
                sendPickup(pickup(new AddHealth(), MessageType.ADD_HEALTH, s), s);
                return true;
            }
            case "armor":
                if (bot.armor >= 150) {
                    return false;
                }
                bot.armor = Math.min(150, bot.armor + s.amount);
                sendPickup(pickup(new AddItem(), MessageType.ADD_ARMOR, s), s);
                return true;
            default:
                if (bot.adrenaline >= 100) {
                    return false;
                }
                bot.adrenaline = Math.min(100, bot.adrenaline + 25);
                sendPickup(pickup(new AddItem(), MessageType.ADD_EXTRA, s), s);
                return true;
        }
    }

    /** Sends a pickup twice, as the bots read it: with ID 0, then with the picked item's ID. */
    private void sendPickup(AddItem m, StubMap.Spot s) {
        send(m);
        AddItem mapped = (AddItem) m.clone();
        mapped.ID = s.id;
        send(mapped);
    }

    private static AddItem pickup(AddItem m, MessageType type, StubMap.Spot s) {
        m.type = type;
        m.UnrealID = s.unrealID;
        m.ID = 0;
        return m;
    }

    private AddWeapon addWeapon(WeaponKind k, String unrealID, int id) {
        AddWeapon m = new AddWeapon();
        m.type = MessageType.ADD_WEAPON;
        m.ID = id;
        m.UnrealID = unrealID;
        m.weaponType = k.type;
        m.effectiveDist = k.range;
        m.melee = k.melee;
        m.currentAmmo = ammoOf(k);
        m.maxAmmo = k.maxAmmo;
        return m;
    }

    // ---------------------------------------------------------------- the opponent

    private void spawnOpponent() {
        List<StubMap.Node> far = new ArrayList<StubMap.Node>();
        for (StubMap.Node n : map.spawns) {
            if (!bot.alive || Triple.distanceInSpace(n.location, bot.location) > map.sight) {
                far.add(n);
            }
        }
        StubMap.Node start = far.isEmpty() ? randomSpawn() : far.get(random.nextInt(far.size()));
        opponent.alive = true;
        opponent.health = 100;
        opponent.location = new Triple(start.location);
        opponent.weapon = OPPONENT_WEAPONS[random.nextInt(OPPONENT_WEAPONS.length)];
        opponentTo = nextNode(start);
        log.fine(opponent.name + " spawned at " + start.unrealID + " with " + opponent.weapon.className + ".");
    }

    /**
     * A neighbour reached by a plain edge (the opponent neither jumps nor takes special ways): at times the one nearest
     * the bot, else a random one.
     */
    private StubMap.Node nextNode(StubMap.Node from) {
        List<StubMap.Node> next = new ArrayList<StubMap.Node>();
        for (StubMap.Edge e : from.edges) {
            if (e.flags == 0) {
                next.add(e.to);
            }
        }
        if (next.isEmpty()) {
            return from;
        }
        if (bot.alive && random.nextDouble() < OPPONENT_HUNTING) {
            StubMap.Node nearest = next.get(0);
            for (StubMap.Node n : next) {
                if (Triple.distanceInSpace(n.location, bot.location)
                        < Triple.distanceInSpace(nearest.location, bot.location)) {
                    nearest = n;
                }
            }
            return nearest;
        }
        return next.get(random.nextInt(next.size()));
    }

    private void updateOpponent() {
        if (!opponent.alive) {
            if (now >= opponent.respawnAt) {
                spawnOpponent();
            }
            return;
        }
        Triple to = opponentTo.location;
        double dx = to.x - opponent.location.x, dy = to.y - opponent.location.y, d = Math.hypot(dx, dy);
        if (d <= OPPONENT_SPEED * TICK) {
            opponent.location = new Triple(to);
            opponent.velocity = new Triple();
            opponentTo = nextNode(opponentTo);
        } else {
            opponent.velocity = new Triple(dx / d * OPPONENT_SPEED, dy / d * OPPONENT_SPEED, 0);
            opponent.location = new Triple(opponent.location.x + opponent.velocity.x * TICK,
                    opponent.location.y + opponent.velocity.y * TICK, to.z);
            opponent.yaw = Math.atan2(dy, dx) * 32768 / Math.PI;
        }
        boolean botPlaying = client != null && bot.alive;
        double distance = Triple.distanceInSpace(bot.location, opponent.location);
        for (StubMap.Spot s : map.spots) {
            if (s.present && Triple.distanceInPlane(opponent.location, s.node.location) <= PICKUP_DISTANCE) {
                s.present = false;
                s.respawnAt = now + ITEM_RESPAWN;
                log.fine(opponent.name + " picked up " + s.unrealID + ".");
                if (botPlaying && distance <= HEARING) {
                    HearPickup heard = new HearPickup();
                    heard.type = MessageType.HEAR_PICKUP;
                    heard.UnrealID = s.unrealID;
                    heard.rotation = rotationTo(opponent.location);
                    send(heard);
                }
            }
        }
        if (!botPlaying) {
            return;
        }
        // Sight is only a distance here, so the opponent sees and shoots the bot through walls,
        // whereas in UT2004 a player needs a clear line of sight.
        if (distance <= map.sight) {
            opponent.yaw = rotationTo(bot.location, opponent.location).y;
            if (now >= opponentNextShot) {
                opponentNextShot = now + OPPONENT_REFIRE;
                opponentFires(distance);
            }
        } else if (distance <= HEARING && now >= nextNoise) {
            // While the opponent is within HEARING but out of sight, the bot hears it every one to
            // two seconds whatever it does, whereas UT2004 reports a noise only when a sound is
            // actually made.
            nextNoise = now + 1 + random.nextDouble();
            HearNoise heard = new HearNoise();
            heard.type = MessageType.HEAR_NOISE;
            heard.UnrealID = opponent.unrealID;
            heard.rotation = rotationTo(opponent.location);
            send(heard);
        }
    }

    /** UT rotation (yaw only) of the direction from the bot to a place. */
    private Triple rotationTo(Triple place) {
        return rotationTo(place, bot.location);
    }

    private static Triple rotationTo(Triple place, Triple from) {
        return new Triple(0, Math.atan2(place.y - from.y, place.x - from.x) * 32768 / Math.PI, 0);
    }

    private void opponentFires(double distance) {
        WeaponKind k = opponent.weapon;
        // The projectile warning is drawn at random for any weapon and no projectile follows it,
        // whereas in UT2004 it warns of a real projectile in flight, and instant-hit fire makes
        // none.
        if (random.nextDouble() < 0.3) {
            IncommingProjectile p = new IncommingProjectile();
            p.type = MessageType.INCOMMING_PROJECTILE;
            p.origin = new Triple(opponent.location);
            p.direction = Triple.subtract(bot.location, opponent.location).normalize();
            p.time = distance / 1000;
            p.damageRadius = k == WeaponKind.ROCKET_LAUNCHER || k == WeaponKind.BIO_RIFLE ? 120 : 0;
            send(p);
        }
        if (random.nextDouble() >= OPPONENT_HIT_CHANCE) {
            log.fine(opponent.name + " misses " + bot.name + ".");
            return;
        }
        int damage = 8 + k.damage / 5;
        int absorbed = Math.min(bot.armor, damage / 2);
        bot.armor -= absorbed;
        bot.health = Math.max(0, bot.health - (damage - absorbed));
        BotDamaged hurt = new BotDamaged();
        hurt.type = MessageType.BOT_DAMAGED;
        hurt.damage = damage;
        hurt.damageType = k.className;
        hurt.idInstigator = opponent.id;
        send(hurt);
        log.info(opponent.name + " hits " + bot.name + " with " + k.className + " for " + damage + " (health "
                + bot.health + ").");
        if (bot.health <= 0) {
            bot.alive = false;
            bot.respawnAt = now + 1.5;
            move(null, null, 1);
            shooting = false;
            log.info(bot.name + " was killed by " + opponent.name + ".");
            BotKilled killed = new BotKilled();
            killed.type = MessageType.BOT_KILLED;
            killed.ID = bot.id;
            killed.killerID = opponent.id;
            killed.damageType = k.className;
            send(killed);
            sendSelf();
            if (opponentSeen) {
                opponentSeen = false;
                send(deleteOpponent());
            }
        }
    }

    // ---------------------------------------------------------------- what the bot perceives

    private void sendSelf() {
        Self s = new Self();
        s.type = MessageType.SELF;
        s.ID = bot.id;
        s.UnrealID = bot.unrealID;
        s.name = bot.name;
        s.team = 255;
        s.location = new Triple(bot.location);
        s.rotation = new Triple(0, bot.yaw, 0);
        s.velocity = new Triple(bot.velocity);
        s.health = bot.health;
        s.armor = bot.armor;
        s.adrenaline = bot.adrenaline;
        s.weapon = bot.weapon.className;
        s.currentAmmo = ammoOf(bot.weapon);
        s.currentAltAmmo = s.currentAmmo;
        s.shooting = shooting;
        s.altFiring = shooting && altFire ? 1 : 0;
        send(s);
    }

    /** Sight is a radius: nav points, items and the opponent closer than it are visible. */
    private void vision() {
        for (StubMap.Node n : map.nodes) {
            // Visibility here ignores walls, so nav points, items and the opponent within sight
            // behind a wall count as visible, whereas UT2004 reports only what the bot has a clear
            // line of sight to.
            boolean visible = Triple.distanceInSpace(bot.location, n.location) <= map.sight;
            if (visible || n.seen) {
                NavPoint m = navPoint(n);
                m.visible = visible;
                // Reachability here is a straight wall test plus the REACH_RISE limit, not a walk
                // over the ground, whereas UT2004 decides it from the pawn's movement through the
                // level.
                m.reachable = visible && n.location.z - bot.location.z <= REACH_RISE
                        && map.crossing(bot.location.x, bot.location.y, n.location.x, n.location.y) == null;
                send(m);
            }
            n.seen = visible;
        }
        for (StubMap.Spot s : map.spots) {
            boolean visible = s.present && Triple.distanceInSpace(bot.location, s.node.location) <= map.sight;
            if (visible || s.seen) {
                Triple at = s.node.location;
                send(item(s, visible, visible && at.z - bot.location.z <= REACH_RISE
                        && map.crossing(bot.location.x, bot.location.y, at.x, at.y) == null));
            }
            s.seen = visible;
        }
        boolean visible = opponent.alive && Triple.distanceInSpace(bot.location, opponent.location) <= map.sight;
        if (visible) {
            Player p = new Player();
            p.type = MessageType.PLAYER;
            p.ID = opponent.id;
            p.UnrealID = opponent.unrealID;
            p.name = opponent.name;
            p.team = 255;
            p.location = new Triple(opponent.location);
            p.rotation = new Triple(0, opponent.yaw, 0);
            p.velocity = new Triple(opponent.velocity);
            p.weapon = opponent.weapon.className;
            p.visible = true;
            send(p);
        } else if (opponentSeen) {
            send(deleteOpponent());
        }
        opponentSeen = visible;
    }

    private DeleteFromBatch deleteOpponent() {
        DeleteFromBatch m = new DeleteFromBatch();
        m.type = MessageType.DELETE_FROM_BATCH;
        m.msgType = MessageType.PLAYER;
        m.ID = opponent.id;
        m.UnrealID = opponent.unrealID;
        return m;
    }

    /** Each registered ray, turned with the bot's facing, traced against the walls. */
    private void traceRays() {
        for (Map.Entry<Integer, double[]> e : rays.entrySet()) {
            double[] r = e.getValue();
            // Rays are traced in the plane against walls only, so floors, platforms and the
            // opponent never stop them, whereas in UT2004 a ray is traced through the level's 3-D
            // geometry.
            Triple dir = relative(new Triple(r[0], r[1], r[2])).normalize();
            Triple end = Triple.add(bot.location, Triple.multiplyByNumber(dir, r[3]));
            double[] wall = map.crossing(bot.location.x, bot.location.y, end.x, end.y);
            AutoTraceRay m = new AutoTraceRay();
            m.ID = e.getKey();
            m.UnrealID = String.valueOf(e.getKey());
            m.result = wall != null;
            m.hitLocation = wall == null ? end
                    : Triple.add(bot.location, Triple.multiplyByNumber(dir, r[3] * wall[0]));
            send(m);
        }
    }

    /**
     * Answers a path request: the shortest way over the nav graph between the nav points nearest the ends (at the bot's
     * end, the nearest one not more than REACH_RISE above the bot, so that no path starts on a ledge out of its reach).
     */
    private void sendPath(int id, Triple target) {
        StubMap.Node from = null, to = map.nearestNode(target);
        for (StubMap.Node n : map.nodes) {
            if (n.location.z - bot.location.z <= REACH_RISE && (from == null || Triple.distanceInSpace(n.location,
                    bot.location) < Triple.distanceInSpace(from.location, bot.location))) {
                from = n;
            }
        }
        Map<StubMap.Node, Double> dist = new HashMap<StubMap.Node, Double>();
        Map<StubMap.Node, StubMap.Node> previous = new HashMap<StubMap.Node, StubMap.Node>();
        List<StubMap.Node> open = new ArrayList<StubMap.Node>();
        dist.put(from, 0.0);
        open.add(from);
        while (!open.isEmpty()) {
            StubMap.Node best = open.get(0);
            for (StubMap.Node n : open) {
                if (dist.get(n) < dist.get(best)) {
                    best = n;
                }
            }
            open.remove(best);
            if (best == to) {
                break;
            }
            // Every edge counts in this search whatever its flags, even PROSCRIBED ones, whereas
            // UT2004's own path search never uses a proscribed path.
            for (StubMap.Edge e : best.edges) {
                double d = dist.get(best) + Triple.distanceInSpace(best.location, e.to.location);
                if (!dist.containsKey(e.to) || d < dist.get(e.to)) {
                    dist.put(e.to, d);
                    previous.put(e.to, best);
                    open.add(e.to);
                }
            }
        }
        Path path = new Path();
        path.type = MessageType.PATH;
        path.ID = id;
        path.pongID = id;
        if (dist.containsKey(to)) {
            for (StubMap.Node n = to; n != null; n = previous.get(n)) {
                path.nodes.add(0, navPoint(n));
            }
        }
        send(path);
    }

    private static NavPoint navPoint(StubMap.Node n) {
        NavPoint m = new NavPoint();
        m.type = MessageType.NAV;
        m.ID = n.id;
        m.UnrealID = n.unrealID;
        m.location = new Triple(n.location);
        return m;
    }

    private static Item item(StubMap.Spot s, boolean visible, boolean reachable) {
        Item m;
        switch (s.kind) {
            case "weapon":
                Weapon w = new Weapon();
                w.type = MessageType.WEAPON;
                w.weaponType = s.itemType;
                m = w;
                break;
            case "ammo":
                Ammo a = new Ammo();
                a.type = MessageType.AMMO;
                a.typeOfWeapon = s.itemType;
                a.ammoAmount = s.amount;
                m = a;
                break;
            case "health":
                Health h = new Health();
                h.type = MessageType.HEALTH;
                h.boostable = s.boostable;
                h.strength = s.amount;
                h.typeOfHealth = s.itemType;
                m = h;
                break;
            case "armor":
                Armor r = new Armor();
                r.type = MessageType.ARMOR;
                r.strenght = s.amount;
                m = r;
                break;
            default:
                m = new Extra();
                m.type = MessageType.SPECIAL;
                break;
        }
        m.ID = s.id;
        m.UnrealID = s.unrealID;
        m.location = new Triple(s.node.location);
        m.navPoint = navPoint(s.node);
        m.visible = visible;
        m.reachable = reachable;
        return m;
    }

    // ---------------------------------------------------------------- the launcher

    /**
     * {@code <bot class> <seconds> [map] [seed]}: starts the game server, creates the bot (or the experiment) and
     * runs it for that many seconds or until it stops itself, then exits. The seed (default: setting "seed", else 1)
     * seeds the game and the bot's {@code random}.
     */
    public static void main(String[] args) throws Exception {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%1$tT %4$s %3$s: %5$s%6$s%n");
        }
        // Setting "logLevel" (default INFO): FINE shows the plans firing, CONFIG the memories' details.
        Level level = Level.parse(System.getProperty("logLevel", "INFO"));
        Logger.getLogger("").setLevel(level);
        for (Handler h : Logger.getLogger("").getHandlers()) {
            if (h instanceof ConsoleHandler) {
                h.setFormatter(new SimpleFormatter());
                h.setLevel(level);
            }
        }
        if (args.length < 2) {
            System.err.println("usage: <bot class> <seconds> [map] [seed]");
            System.exit(2);
        }
        if (args.length > 3) {
            System.setProperty("seed", args[3]);
        }
        launch(Class.forName(args[0]), (long) (Double.parseDouble(args[1]) * 1000),
                args.length > 2 ? args[2] : System.getProperty("map", "stubs/maps/DM-Stub.txt"), Long.getLong("seed", 1));
        System.exit(0);
    }

    /** Runs the bot (or the experiment) of that class on a new server for the given time; returns it when done. */
    static Object launch(Class<?> botClass, long millis, String mapFile, long seed) throws Exception {
        UTServer server = new UTServer(StubMap.load(mapFile), seed);
        server.start();
        if (Experiment.class.isAssignableFrom(botClass)) {
            ExperimentDescriptor descriptor = new ExperimentDescriptor() {
                @Override
                public Experiment createExperiment(UTServer on) {
                    try {
                        return (Experiment) botClass.getConstructor(ExperimentDescriptor.class, UTServer.class)
                                .newInstance(this, on);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            Experiment experiment = descriptor.createExperiment(server);
            experiment.runExperiment(millis);
            server.running = false;
            return experiment;
        } else {
            Agent agent = (Agent) botClass.getDeclaredConstructor().newInstance();
            agent.runOnServer(server, millis);
            server.running = false;
            return agent;
        }
    }
}
