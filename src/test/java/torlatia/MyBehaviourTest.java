/*
 * Tests torlatia's MyBehaviour senses and actions by calling them directly, with no plan or
 * server. newBot makes a fresh Main and MyBehaviour and feeds a Self at the origin. The helpers
 * feed nav points, items and weapons, each with a new id. Parameterized cases pin each limit from
 * both sides. The stateful tests call senses and actions in the order a plan tick would.
 */
package torlatia;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.AddWeapon;
import cz.cuni.pogamut.MessageObjects.Ammo;
import cz.cuni.pogamut.MessageObjects.BotKilled;
import cz.cuni.pogamut.MessageObjects.Health;
import cz.cuni.pogamut.MessageObjects.Item;
import cz.cuni.pogamut.MessageObjects.ItemType;
import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import cz.cuni.pogamut.MessageObjects.WallCollision;
import cz.cuni.pogamut.MessageObjects.Weapon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** torlatia's rules, fed through the memory of a bot that is not connected (it stands at the origin). */
class MyBehaviourTest {

    private Main bot;
    private MyBehaviour behaviour;
    /**
     * Shared counter, so every fed message gets a distinct ID and an UnrealID built from its type
     * and that ID.
     */
    private int lastID;

    private void newBot(int health) throws Exception {
        bot = new Main();
        behaviour = new MyBehaviour("MyBehaviour", bot.log, bot);
        // A fresh bot per case, because the senses keep state between calls, as the later tests
        // show.
        at(0, health);
    }

    /**
     * Feeding a new Self moves the bot; the unstuck test uses it to step 400 away.
     */
    private void at(double x, int health) {
        Self self = new Self();
        self.type = MessageType.SELF;
        self.ID = 1;
        self.location = new Triple(x, 0, 0);
        self.rotation = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = health;
        Feed.receive(bot, self);
    }

    private <T extends MessageObject> T feed(T msg, MessageType type) {
        msg.type = type;
        msg.ID = ++lastID;
        msg.UnrealID = type + String.valueOf(msg.ID);
        Feed.receive(bot, msg);
        return msg;
    }

    /** A nav point at x, in sight and reachable when seen, with edges to the next ones. */
    private NavPoint nav(double x, boolean seen, NavPoint... next) {
        NavPoint n = new NavPoint();
        n.location = new Triple(x, 0, 0);
        // One flag sets both visibility and reachability, so unseen points are neither in sight
        // nor reachable.
        n.visible = n.reachable = seen;
        // Edges can only point to nav points already built, so chains are fed from the far end
        // back.
        for (NavPoint to : next) {
            NeighNav edge = new NeighNav();
            edge.neighbour = to;
            n.neighbours.add(edge);
        }
        return feed(n, MessageType.NAV);
    }

    /** The item lying at the nav point, in sight. */
    private <T extends Item> T sees(T item, MessageType type, NavPoint at) {
        item.location = at.location;
        item.navPoint = at;
        item.visible = true;
        item.reachable = true;
        return feed(item, type);
    }

    private Health health(ItemType kind, NavPoint at) {
        Health h = new Health();
        h.typeOfHealth = kind;
        // Mini packs give 5 and other packs 25.
        h.strength = kind == ItemType.MINI_HEALTH_PACK ? 5 : 25;
        return sees(h, MessageType.HEALTH, at);
    }

    private void holds(ItemType type, int ammo) {
        AddWeapon w = new AddWeapon();
        w.weaponType = type;
        w.currentAmmo = ammo;
        // With a maximum of 100, the ammo counts in the cases below read as percentages of it.
        w.maxAmmo = 100;
        feed(w, MessageType.ADD_WEAPON);
    }

    @ParameterizedTest
    @CsvSource({"194, MINI_HEALTH_PACK, true", "195, MINI_HEALTH_PACK, false",
            "89, HEALTH_PACK, true", "90, HEALTH_PACK, false"})
    void nearHealthIsWantedUnder195IfMiniElseUnder90(int level, ItemType kind, boolean wanted) throws Exception {
        newBot(level);
        health(kind, nav(500, true));
        // Each pair of cases sits on both sides of a limit: 194 and 195 for a mini pack, 89 and 90
        // for a normal pack.
        assertEquals(wanted, behaviour.sense_near_wanted_health());
    }

    @ParameterizedTest
    @CsvSource({"-1, true", "23, true", "24, false"})
    void nearWeaponIsWantedUnlessHeldWithAQuarterOfItsAmmo(int held, boolean wanted) throws Exception {
        newBot(100);
        // A held value of -1 means no flak cannon is held at all.
        if (held >= 0) {
            holds(ItemType.FLAK_CANNON, held);
        }
        Weapon w = new Weapon();
        w.weaponType = ItemType.FLAK_CANNON;
        sees(w, MessageType.WEAPON, nav(500, true));
        // A weapon pickup is judged by sense_near_wanted_ammo, the same sense that judges ammo.
        assertEquals(wanted, behaviour.sense_near_wanted_ammo());
    }

    @ParameterizedTest
    @CsvSource({"-1, false", "94, true", "95, false"})
    void nearAmmoIsWantedForAHeldWeaponUnder95Percent(int held, boolean wanted) throws Exception {
        newBot(100);
        if (held >= 0) {
            holds(ItemType.ROCKET_LAUNCHER, held);
        }
        Ammo a = new Ammo();
        a.typeOfWeapon = ItemType.ROCKET_LAUNCHER;
        a.ammoAmount = 9;
        sees(a, MessageType.AMMO, nav(500, true));
        // With no rocket launcher held (-1), rocket ammo is not wanted.
        assertEquals(wanted, behaviour.sense_near_wanted_ammo());
    }

    /** A* from the bot through the reachable nav points in sight is given 3 iterations: two steps. */
    @ParameterizedTest
    @CsvSource({"1, true", "2, false"})
    void nearItemsAreThoseTwoAStarStepsAway(int hopsBehindTheSeenNavPoint, boolean near) throws Exception {
        newBot(50);
        NavPoint far = nav(1500, false);
        NavPoint middle = nav(1000, false, far);
        nav(500, true, middle);
        // The seen point at 500 leads to middle, and middle to far. Two steps reach middle but not
        // far, so only a pack on middle is near.
        health(ItemType.MINI_HEALTH_PACK, hopsBehindTheSeenNavPoint == 1 ? middle : far);
        assertEquals(near, behaviour.sense_near_wanted_health());
    }

    private void onlySees(List<Health> packs, int which) {
        for (int i = 0; i < packs.size(); i++) {
            // Only the pack at the given index is fed as visible; the rest are fed as not in
            // sight.
            packs.get(i).visible = i == which;
            Feed.receive(bot, packs.get(i));
        }
    }

    @Test
    void aRunTargetIsNotWantedAgainUntil11OthersWereVisited() throws Exception {
        newBot(50);
        List<Health> packs = new ArrayList<Health>();
        for (int i = 0; i < 12; i++) {
            packs.add(health(ItemType.MINI_HEALTH_PACK, nav(100 * (i + 1), true)));
        }
        // Each of the first 11 packs in turn is wanted and then let go with action_cancel_collect.
        for (int i = 0; i < 11; i++) {
            onlySees(packs, i);
            assertTrue(behaviour.sense_near_wanted_health());
            behaviour.action_cancel_collect();
        }
        // Pack 0 has only 10 others visited after it so far, so it is still not wanted; pack 11
        // has never been a target.
        onlySees(packs, 0);
        assertFalse(behaviour.sense_near_wanted_health());
        onlySees(packs, 11);
        assertTrue(behaviour.sense_near_wanted_health());
        behaviour.action_cancel_collect();
        // After pack 11, pack 1 has just 10 others behind it and stays blocked, while pack 0 now
        // has 11 and is wanted again.
        onlySees(packs, 1);
        assertFalse(behaviour.sense_near_wanted_health());
        onlySees(packs, 0);
        assertTrue(behaviour.sense_near_wanted_health());
    }

    /** Ticks of the plan's run_to competence while stuck, until cant_unstuck gives up. */
    private int ticksUntilCantUnstuck() {
        // Capped at 100 ticks, so a sense that never gives up ends the loop instead of hanging it.
        int ticks = 0;
        while (!behaviour.sense_cant_unstuck() && ticks < 100) {
            // Every tick must still read as stuck before unstuck acts.
            assertTrue(behaviour.sense_is_stuck());
            behaviour.action_unstuck();
            ticks++;
        }
        return ticks;
    }

    @Test
    void unstuckJumpsThriceThenGivesUpAndStartsAgainOnceFree() throws Exception {
        newBot(100);
        behaviour.action_initialzie();
        // standing still reads as circling: jump, 7 ticks later the second, 1 tick later the third
        assertEquals(9, ticksUntilCantUnstuck());
        // free again after two ticks away from the place
        at(400, 100);
        assertTrue(behaviour.sense_is_stuck());
        assertFalse(behaviour.sense_is_stuck());
        // Once the bot is free, the give-up state is cleared and cant_unstuck reads false again.
        assertFalse(behaviour.sense_cant_unstuck());
        // a fresh collision holds the first jump back until 18 ticks after the last jump (2 ticks ago now)
        feed(new WallCollision(), MessageType.WALL_COLLISION);
        // The first jump waits 18 - 2 = 16 ticks, then come the usual 7 and 1.
        assertEquals(16 + 7 + 1, ticksUntilCantUnstuck());
    }

    @Test
    void aDeathCallsForAnotherInitialization() throws Exception {
        newBot(100);
        // The sense reads true while an initialization is due: before the first one, and again
        // after a BotKilled message.
        assertTrue(behaviour.sense_is_initialized());
        behaviour.action_initialzie();
        assertFalse(behaviour.sense_is_initialized());
        feed(new BotKilled(), MessageType.BOT_KILLED);
        assertTrue(behaviour.sense_is_initialized());
    }
}
