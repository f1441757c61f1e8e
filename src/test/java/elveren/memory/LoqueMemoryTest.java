/*
 * Feeds messages to an elveren bot that is not connected and checks its Loque memory. It covers
 * which players are visible and which are enemies, how kills, suicides and deaths are counted and
 * logged, the name set on each spawn, how long senses last in logic frames, and which events clear
 * which senses. The Bot subclass exposes the memory and lets a test run one logic step with tick.
 */
package elveren.memory;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.MessageObjects.BotDamaged;
import cz.cuni.pogamut.MessageObjects.BotKilled;
import cz.cuni.pogamut.MessageObjects.DeleteFromBatch;
import cz.cuni.pogamut.MessageObjects.IncommingProjectile;
import cz.cuni.pogamut.MessageObjects.MessageObject;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.PlayerKilled;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Spawn;
import cz.cuni.pogamut.MessageObjects.WallCollision;
import elveren.Main;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;

/** The Loque memory of a bot that is not connected: messages are handed to its body as the receiving thread does. */
class LoqueMemoryTest {

    static class Bot extends Main {
        LoqueMemory memory() {
            return loqueMemory;
        }

        void tick() {
            doLogic();
        }
    }

    final Bot bot = new Bot();
    final LoqueMemory memory = bot.memory();

    void send(MessageObject msg) {
        Feed.receive(bot, msg);
    }

    /**
     * The UnrealID is built from the ID, so the lookups by UnrealID below find the same player as
     * lookups by ID.
     */
    static <T extends MessageObject> T msg(T m, MessageType type, int id) {
        m.type = type;
        m.ID = id;
        m.UnrealID = "DM-Test.xPawn" + id;
        return m;
    }

    static Self self(int id, int team) {
        Self s = msg(new Self(), MessageType.SELF, id);
        s.team = team;
        return s;
    }

    static Player player(int id, String name, int team, boolean visible) {
        Player p = msg(new Player(), MessageType.PLAYER, id);
        p.name = name;
        p.team = team;
        p.visible = visible;
        return p;
    }

    /**
     * msgType says which kind of object is being removed, because the same ID may belong to
     * objects of other kinds.
     */
    static DeleteFromBatch lost(int id, MessageType of) {
        DeleteFromBatch d = msg(new DeleteFromBatch(), MessageType.DELETE_FROM_BATCH, id);
        d.msgType = of;
        return d;
    }

    static PlayerKilled playerKilled(int killer, int victim) {
        // The message's own ID is the victim's, like its playerID.
        PlayerKilled k = msg(new PlayerKilled(), MessageType.PLAYER_KILLED, victim);
        k.killerID = killer;
        k.playerID = victim;
        return k;
    }

    static BotKilled botKilled(int killer) {
        // ID 5 is the bot's own ID throughout these tests; killerID says who killed it.
        BotKilled k = msg(new BotKilled(), MessageType.BOT_KILLED, 5);
        k.killerID = killer;
        return k;
    }

    static Set<Integer> ids(List<Player> players) {
        Set<Integer> ids = new TreeSet<>();
        for (Player p : players) {
            ids.add(p.ID);
        }
        return ids;
    }

    @Test
    void playerMessagesFillTheVisibleAndEnemySetsAndLosingAPlayerEmptiesThem() {
        // Before any SELF has arrived, a player with no team already counts as an enemy.
        send(player(7, "Opponent", LoqueSelf.TEAM_NONE, true)); // before the first SELF
        assertEquals(Set.of(7), ids(memory.players.getVisibleEnemies()));
        send(self(5, 1));
        send(player(8, "Mate", 1, true));
        send(player(9, "Far", LoqueSelf.TEAM_NONE, false));
        assertEquals(Set.of(7, 8), ids(memory.players.getVisiblePlayers()));
        assertEquals(Set.of(7), ids(memory.players.getVisibleEnemies()));
        // Player 9 is known but not visible, so only its remembered record can be fetched.
        assertNull(memory.players.getVisiblePlayer(9));
        assertEquals("Far", memory.players.getPlayer(9).name);

        send(lost(7, MessageType.NAV)); // another kind of object with the same ID
        assertTrue(memory.players.hasVisibleEnemies());
        send(lost(7, MessageType.PLAYER));
        assertFalse(memory.players.hasVisibleEnemies());
        assertEquals(Set.of(8), ids(memory.players.getVisiblePlayers()));
        assertNull(memory.players.getVisiblePlayer("DM-Test.xPawn7"));
        // Losing sight of a player keeps its record, which can still be reached by UnrealID.
        assertEquals("Opponent", memory.players.getPlayer("DM-Test.xPawn7").name);

        send(player(7, "Opponent", LoqueSelf.TEAM_NONE, true));
        send(player(7, "Opponent", 1, true)); // joined the bot's team
        // Once player 7 is on team 1, the bot's own team, it stops being an enemy.
        assertFalse(memory.players.hasVisibleEnemies());
        send(player(8, "Mate", 1, false)); // an update that it is out of sight
        assertEquals(Set.of(7), ids(memory.players.getVisiblePlayers()));
        assertNull(memory.players.getVisiblePlayer("DM-Test.xPawn8"));
    }

    @Test
    void killsSuicidesAndDeathsAreCountedByWhoKilled() {
        StringBuffer log = new StringBuffer();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                log.append(r.getMessage()).append('\n');
            }

            public void flush() {
            }

            public void close() {
            }
        };
        bot.getLogger().addHandler(handler);
        send(self(5, LoqueSelf.TEAM_NONE));
        send(player(7, "Opponent", LoqueSelf.TEAM_NONE, true));
        // Bot 5 killing 7 is one kill; 7 killing 9 does not involve the bot and changes no tally.
        send(playerKilled(5, 7));
        send(playerKilled(7, 9));
        // A bot death with the bot itself as killer counts as a suicide and not a death. The kills
        // by 7 and by the unknown 8 are the two deaths, and the latter is logged with a null name.
        send(botKilled(5));
        send(botKilled(7));
        send(botKilled(8));
        bot.getLogger().removeHandler(handler);

        assertEquals(1, memory.self.getTotalKills());
        assertEquals(1, memory.self.getTotalSuicides());
        assertEquals(2, memory.self.getTotalDeaths());
        assertTrue(log.indexOf("FRAGED Opponent, id 7, total kills 1") >= 0, log.toString());
        assertTrue(log.indexOf("RIPPED by Opponent, id 7, total deaths 1") >= 0, log.toString());
        assertTrue(log.indexOf("RIPPED by null, id 8, total deaths 2") >= 0, log.toString());
    }

    @Test
    void theNameSetOnEachSpawnShowsKillRatioAndKillsSuicidesCombats() {
        List<String> names = new ArrayList<>();
        // Replaces the body so that each NAME command is kept in names instead of being sent.
        memory.self.body = Feed.namesTo(names);
        send(self(5, LoqueSelf.TEAM_NONE));
        // The first spawn shows all tallies at zero.
        send(msg(new Spawn(), MessageType.SPAWN, 5));
        for (int i = 0; i < 3; i++) {
            memory.self.incTotalCombats();
        }
        send(playerKilled(5, 7));
        send(playerKilled(5, 7));
        send(botKilled(5));
        send(botKilled(7));
        // 2 kills, 1 suicide and 3 combats show as 2/1/3, and the ratio of two thirds shows as
        // 66.66, cut off rather than rounded.
        send(msg(new Spawn(), MessageType.SPAWN, 5));
        // With the option off, the next spawn sets the bare name.
        bot.optionInfoInName = false;
        send(msg(new Spawn(), MessageType.SPAWN, 5));
        assertEquals(List.of("AlexTester-DM-ElveRen, 0/0/0", "AlexTester-DM-ElveRen, 66.66%, 2/1/3",
                "AlexTester-DM-ElveRen"), names);
    }

    @Test
    void aSenseLastsItsLogicFramesAndReadingACollisionClearsIt() {
        bot.logicFrequency = 10; // 0.7 s: 8 frames
        send(self(5, LoqueSelf.TEAM_NONE));
        send(msg(new BotDamaged(), MessageType.BOT_DAMAGED, 5));
        for (int i = 0; i < 7; i++) {
            bot.tick();
        }
        // Seven ticks after the damage the sense still holds, and the eighth ends it.
        assertTrue(memory.senses.isBeingDamaged());
        bot.tick();
        assertFalse(memory.senses.isBeingDamaged());

        send(msg(new WallCollision(), MessageType.WALL_COLLISION, 0)); // 3 frames
        bot.tick();
        bot.tick();
        // Two of the collision's three frames have passed; the first read returns true and clears
        // the sense, so the second returns false.
        assertTrue(memory.senses.isColliding());
        assertFalse(memory.senses.isColliding());
        send(msg(new WallCollision(), MessageType.WALL_COLLISION, 0));
        bot.tick();
        bot.tick();
        bot.tick();
        // With no read in between, the collision sense simply runs out after its three frames.
        assertFalse(memory.senses.isColliding());
    }

    @Test
    void aKillEndsTheCombatSensesAndASpawnEndsThemAll() {
        send(self(5, LoqueSelf.TEAM_NONE));
        send(player(7, "Opponent", LoqueSelf.TEAM_NONE, true));
        send(msg(new IncommingProjectile(), MessageType.INCOMMING_PROJECTILE, 0));
        send(msg(new BotDamaged(), MessageType.BOT_DAMAGED, 5));
        send(msg(new WallCollision(), MessageType.WALL_COLLISION, 0));
        send(playerKilled(7, 8)); // not our kill
        assertTrue(memory.senses.seeEnemiesNearby() && memory.senses.seeIncomingProjectile()
                && memory.senses.isBeingDamaged());
        // The bot's own kill ends enemies nearby, incoming projectile and being damaged, but
        // leaves the collision in place.
        send(playerKilled(5, 7));
        assertFalse(memory.senses.seeEnemiesNearby() || memory.senses.seeIncomingProjectile()
                || memory.senses.isBeingDamaged());
        assertTrue(memory.senses.isColliding());

        send(player(7, "Opponent", LoqueSelf.TEAM_NONE, true));
        send(msg(new IncommingProjectile(), MessageType.INCOMMING_PROJECTILE, 0));
        send(msg(new BotDamaged(), MessageType.BOT_DAMAGED, 5));
        send(msg(new WallCollision(), MessageType.WALL_COLLISION, 0));
        // A spawn clears all four senses, the collision included.
        send(msg(new Spawn(), MessageType.SPAWN, 5));
        assertFalse(memory.senses.seeEnemiesNearby() || memory.senses.seeIncomingProjectile()
                || memory.senses.isBeingDamaged() || memory.senses.isColliding());
    }
}
