package telretra;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.Armor;
import cz.cuni.pogamut.MessageObjects.AutoTraceRay;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.Weapon;
import cz.cuni.pogamut.server.Launch;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    @Test
    void telretraChoosesItemsPicksThemUpAndFightsTheOpponent() throws Exception {
        String log = Launch.run(Main.class, 25).log;
        assertTrue(log.contains("telretra.Main: I choose this WEAPON/AMMO: "), log);
        assertTrue(log.contains("telretra.Main: I choose this ITEM: "), log);
        assertTrue(log.contains("Bot picked up"), log);
        assertTrue(log.contains("telretra.Main: I has picked up target! "), log);
        assertTrue(log.contains("Bot hits Opponent"), log);
    }

    // The item scoring, seen through the choices of a bot that is not connected: it stands at the origin with a
    // half loaded flak cannon (armed enough), and every item lies in sight on the x axis.

    private final Main bot = new Main();
    /**
     * Kept as a field so tests can change health, armor or weapon and feed it again.
     */
    private final Self self = new Self();

    MainTest() throws Exception {
        bot.postPrepareAgent();
        holds(ItemType.FLAK_CANNON, 25, 50);
        self.type = MessageType.SELF;
        self.location = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = 100;
        Feed.receive(bot, self);
    }

    private void holds(ItemType type, int ammo, int maxAmmo) {
        AddWeapon w = new AddWeapon();
        w.type = MessageType.ADD_WEAPON;
        w.weaponType = type;
        w.currentAmmo = ammo;
        w.maxAmmo = maxAmmo;
        Feed.receive(bot, w);
    }

    /**
     * The counter is static, so ids keep growing across tests and no two items ever share one.
     */
    private static int ids = 100;

    /**
     * Every item is in sight on the x axis, at distance x from the bot at the origin; only
     * reachability varies between items.
     */
    private static <T extends Item> T item(T item, MessageType type, double x, boolean reachable) {
        item.type = type;
        item.ID = ids++;
        item.UnrealID = "Item" + item.ID;
        item.location = new Triple(x, 0, 0);
        item.visible = true;
        item.reachable = reachable;
        return item;
    }

    private static Weapon weapon(ItemType type, double x) {
        Weapon w = item(new Weapon(), MessageType.WEAPON, x, true);
        w.weaponType = type;
        return w;
    }

    private static Ammo ammo(ItemType type, int amount, double x, boolean reachable) {
        Ammo a = item(new Ammo(), MessageType.AMMO, x, reachable);
        a.typeOfWeapon = type;
        a.ammoAmount = amount;
        return a;
    }

    private static Health health(int strength, boolean boostable, double x) {
        Health h = item(new Health(), MessageType.HEALTH, x, true);
        h.strength = strength;
        h.boostable = boostable;
        return h;
    }

    private static Armor armor(int strength, double x) {
        Armor a = item(new Armor(), MessageType.ARMOR, x, true);
        a.strenght = strength;
        return a;
    }

    /** Shows the items to the bot, runs one logic iteration and answers the item it chose. */
    private Item choice(Item... items) {
        // Items are fed before the handler is attached, so only messages logged during doLogic are
        // collected.
        for (Item i : items) {
            Feed.receive(bot, i);
        }
        List<String> said = new ArrayList<String>();
        Handler h = new Handler() {
            public void publish(LogRecord r) {
                said.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger log = Logger.getLogger(Main.class.getName());
        log.addHandler(h);
        try {
            bot.doLogic();
        } finally {
            log.removeHandler(h);
        }
        // The choice is found by matching each item's string form against the captured messages;
        // null means no item in sight was chosen.
        for (Item i : bot.getMemory().getSeeItems()) {
            if (said.contains("I choose this ITEM: " + i)) {
                return i;
            }
        }
        return null;
    }

    @Test
    void aReachableItemCountsAsNearer() {
        Ammo near = ammo(ItemType.BIO_RIFLE, 20, 900, false);
        Ammo reachable = ammo(ItemType.BIO_RIFLE, 20, 1000, true); // 1000 * 0.8 against 900
        // Lower totals win throughout these tests, here 800 for the farther reachable item.
        assertEquals(reachable, choice(near, reachable));
    }

    @Test
    void aNewWeaponTypeIsPreferredAndTheShieldGunAndAssaultRiflePutBack() {
        Weapon held = weapon(ItemType.FLAK_CANNON, 300); // 230 + 1230
        Weapon rifle = weapon(ItemType.ASSAULT_RIFLE, 100); // 77 + 3800 - 1230
        Weapon rockets = weapon(ItemType.ROCKET_LAUNCHER, 2000); // 1536 - 1230
        // Totals: held flak 1460, rifle 2647, rockets 306, so the farthest weapon wins.
        assertEquals(rockets, choice(held, rifle, rockets));
    }

    @Test
    void ammoIsWorthWhatTheHeldWeaponCanTake() {
        // Feeding the flak cannon again sets it to 40 of 50, leaving room for 10 of the 20 shells
        // offered.
        holds(ItemType.FLAK_CANNON, 40, 50);
        holds(ItemType.ROCKET_LAUNCHER, 0, 30);
        Ammo flak = ammo(ItemType.FLAK_CANNON, 20, 100, true); // 77 + (1 - 10 / 20) * 3800
        Ammo bio = ammo(ItemType.BIO_RIFLE, 20, 50, true); // 38 + 3800: no bio rifle held
        Ammo rockets = ammo(ItemType.ROCKET_LAUNCHER, 9, 2000, true); // 1536: all 9 fit
        // Totals: flak ammo 1977, bio 3838, rockets 1536.
        assertEquals(rockets, choice(flak, bio, rockets));
    }

    @Test
    void healthIsWorthTheRootOfWhatItCanGiveUpTo100Or199() {
        self.health = 90;
        Feed.receive(bot, self);
        Health pack = health(25, false, 500); // 384 - sqrt(10) * 100
        Health superPack = health(100, true, 1300); // 998 - sqrt(100) * 100
        // Totals: pack 384 - 316 = 68, super pack 998 - 1000 = -2, so the farther, boostable one
        // wins.
        assertEquals(superPack, choice(pack, superPack));
    }

    @Test
    void armorIsWorthTheRootOfWhatItCanGiveUpTo50Or150() {
        self.armor = 50;
        Feed.receive(bot, self);
        Armor shield = armor(50, 100); // 77 + 3800: no more than 50
        Armor superShield = armor(100, 3000); // 2304 - sqrt(100) * 30
        // Totals: shield 3877, super shield 2004.
        assertEquals(superShield, choice(shield, superShield));
    }

    @Test
    void aReachedItemIsSkippedForAWhile() {
        Ammo reached = ammo(ItemType.BIO_RIFLE, 20, 40, true);
        Ammo far = ammo(ItemType.BIO_RIFLE, 20, 1000, true);
        // The item 40 away is chosen first. The next iteration, fed nothing new, passes over it
        // and takes the far one still in sight.
        assertEquals(reached, choice(reached, far));
        assertEquals(far, choice());
    }

    @Test
    void aFightDodgesOnlyAlongARayThatHitsNothing() {
        self.weapon = "XWeapons.FlakCannon";
        self.currentAmmo = 25;
        Feed.receive(bot, self);
        Player enemy = new Player();
        enemy.type = MessageType.PLAYER;
        enemy.ID = 2;
        enemy.location = new Triple(1000, 0, 0);
        enemy.visible = true;
        Feed.receive(bot, enemy);
        // Every ray reports a hit except BACK; the expected dodge is straight back along -x, away
        // from the enemy at +x.
        for (Main.Ray ray : Main.Ray.values()) {
            AutoTraceRay r = new AutoTraceRay();
            // Each ray's message is matched to it by its id, carried in UnrealID.
            r.UnrealID = String.valueOf(ray.getId());
            r.result = ray != Main.Ray.BACK; // a wall ahead and on both sides
            Feed.receive(bot, r);
        }
        List<Object[]> sent = new ArrayList<Object[]>();
        // Collects the commands the bot sends; each is an array whose first element is the command
        // name.
        Feed.commandsTo(bot, sent);
        bot.doLogic();
        // orElseThrow fails the test if no DODGE command was sent.
        Object[] dodge = sent.stream().filter(c -> c[0].equals("DODGE")).findFirst().orElseThrow();
        assertEquals(new Triple(-1, 0, 0), dodge[1]);
    }
}
