package elveren;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.server.Launch;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;

class MainTest {

    /** The memories log at CONFIG what they see; kept here so the level stays set. */
    private static final Logger BOT_LOG = Logger.getLogger("elveren.Main");

    @Test
    void theMemorySeesTheOpponentAndTheNameShowsTheTallies() throws Exception {
        BOT_LOG.setLevel(Level.CONFIG);
        String log = Launch.run(Main.class, 30).log;
        assertTrue(log.contains("elveren.Main: Memory.Player.addPlayer(): see new player DM-Flux2.xPawn"), log);
        assertTrue(log.contains("UTServer: AlexTester-DM-ElveRen, 0/0/0 "), log);
        assertFalse(log.contains(" failed on "), log);
    }
}
