/*
 * Tests MyPathManager on an unconnected Agent whose lifecycle hooks do nothing. The GameMap
 * subclass records each game-server path request's id and location instead of sending it, so a
 * test can answer with a Path built by reply. The bot stands at (10, 0, 0), beside nav point a at
 * the origin, with b 1000 units along x. The step helper copies the caller's cycle: prepare the
 * path only while it is not ready, then report whether it is ready.
 */
package allero;

import cz.cuni.pogamut.Client.Agent;
import cz.cuni.pogamut.Client.GameMap;
import cz.cuni.pogamut.Client.Feed;
import cz.cuni.pogamut.Client.PathTypes;
import cz.cuni.pogamut.MessageObjects.MessageType;
import cz.cuni.pogamut.MessageObjects.NavPoint;
import cz.cuni.pogamut.MessageObjects.NeighNav;
import cz.cuni.pogamut.MessageObjects.Path;
import cz.cuni.pogamut.MessageObjects.Player;
import cz.cuni.pogamut.MessageObjects.Self;
import cz.cuni.pogamut.MessageObjects.Triple;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** MyPathManager's rules, on the map of a bot that is not connected; the map records the game-server path requests. */
class MyPathManagerTest {

    private final Agent bot = new Agent() {
        protected void doLogic() {
        }

        protected void prePrepareAgent() {
        }

        protected void postPrepareAgent() {
        }

        protected void shutdownAgent() {
        }
    };

    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<Triple> requests = new ArrayList<Triple>();
    /**
     * ids and requests grow together, one entry per request. ids.get(n) is the id that a reply to
     * the nth request must carry as its pongID.
     */
    private final GameMap map = new GameMap(bot.getPlatformLog(), bot.getBody(), bot.getMemory()) {
        public void sendGetPathToLocation(int id, Triple location) {
            ids.add(id);
            requests.add(location);
        }
    };
    private final MyPathManager manager = new MyPathManager(map);

    private final NavPoint a = nav(1, 0, 0);
    private final NavPoint b = nav(2, 1000, 0);

    MyPathManagerTest() {
        Self self = new Self();
        self.type = MessageType.SELF;
        self.ID = 100;
        self.location = new Triple(10, 0, 0);
        self.rotation = new Triple(0, 0, 0);
        self.velocity = new Triple(0, 0, 0);
        self.health = 100;
        Feed.receive(bot, self);
    }

    private NavPoint nav(int id, double x, double y) {
        NavPoint n = new NavPoint();
        n.type = MessageType.NAV;
        n.ID = id;
        n.UnrealID = "DM-Test.PathNode" + id;
        n.location = new Triple(x, y, 0);
        Feed.receive(bot, n);
        // Nav points are fed in id order, so id minus one indexes the memory's list. The memory's
        // own object is returned, so edges added to it later are seen by the manager.
        return bot.getMemory().getKnownNavPoints().get(id - 1);
    }

    private Path reply(int pongID) {
        Path p = new Path();
        p.type = MessageType.PATH;
        p.pongID = pongID;
        p.nodes = new ArrayList<NavPoint>(Arrays.asList(a, b));
        return p;
    }

    private boolean step(PathTypes type, Object target, boolean useAStar) {
        return step(manager, type, target, useAStar);
    }

    /** One step of a caller: prepare the path unless ready; whether it is ready now. */
    private static boolean step(MyPathManager manager, PathTypes type, Object target, boolean useAStar) {
        if (!manager.checkPath(type, target)) {
            manager.preparePath(type, target, useAStar);
        }
        return manager.checkPath(type, target);
    }

    @Test
    void aGameServerPathIsRequestedOnceAndReadWhenItsReplyArrives() {
        Triple target = new Triple(1000, 0, 0);
        assertFalse(step(PathTypes.LOCATION, target, false));
        // A new Triple with the same coordinates counts as the same target. No second request is
        // sent while the first is still unanswered.
        assertFalse(step(PathTypes.LOCATION, new Triple(1000, 0, 0), false)); // an equal target: still waiting
        assertEquals(Arrays.asList(target), requests);

        // A reply whose pongID matches no pending request leaves the path not ready.
        manager.newGBPathReceived(reply(ids.get(0) + 1)); // a reply to another request is not read
        assertFalse(step(PathTypes.LOCATION, target, false));

        manager.newGBPathReceived(reply(ids.get(0)));
        assertTrue(step(PathTypes.LOCATION, target, false));
        assertEquals(Arrays.asList(a, b), manager.pathToRunAlong);
        assertEquals(a, manager.getCurrentNavPointOfPath());
        assertEquals(b, manager.getNextNavPointOfPath());
        // Once the reply is read, later steps use the stored path and send nothing more.
        assertEquals(1, requests.size());
    }

    @Test
    void aNewTargetOrPathTypeRestartsThePath() {
        Triple first = new Triple(1000, 0, 0);
        step(PathTypes.LOCATION, first, false);
        manager.newGBPathReceived(reply(ids.get(0)));
        assertTrue(step(PathTypes.LOCATION, first, false));
        // The index is moved forward here so the next assertion can show that a new target resets
        // it to 0 and clears the path.
        manager.nextNavPointIndex = 1;

        Triple second = new Triple(0, 1000, 0);
        assertFalse(step(PathTypes.LOCATION, second, false));
        assertEquals(Arrays.asList(first, second), requests);
        assertNull(manager.pathToRunAlong);
        assertEquals(0, manager.nextNavPointIndex);

        Player player = new Player();
        player.location = second;
        // The same location under the PLAYER type still counts as a new target and sends a third
        // request. ids.get(2) is that request's id.
        assertFalse(step(PathTypes.PLAYER, player, false)); // same place, another path type
        assertEquals(Arrays.asList(first, second, second), requests);
        manager.newGBPathReceived(reply(ids.get(2)));
        assertTrue(step(PathTypes.PLAYER, player, false));
        // The ready path belongs to the PLAYER type, so asking for a LOCATION path to the same
        // place is not ready.
        assertFalse(step(PathTypes.LOCATION, second, false));
    }

    @Test
    void aFailedAStarSearchFallsBackToTheGameServer() {
        // A* from a cannot reach b without an edge, so the manager falls back to asking the server
        // for b's location.
        assertFalse(step(PathTypes.NAVPOINT, b, true)); // a and b are not joined
        assertEquals(Arrays.asList(b.location), requests);

        NeighNav edge = new NeighNav();
        edge.neighbour = b;
        a.neighbours.add(edge);
        // After a gets an edge to b, a fresh manager with no earlier state finds the path by A* at
        // once.
        MyPathManager joined = new MyPathManager(map);
        assertTrue(step(joined, PathTypes.NAVPOINT, b, true));
        assertEquals(Arrays.asList(a, b), joined.pathToRunAlong);
        // The path came from A*, so no further server request was added.
        assertEquals(1, requests.size());
    }
}
