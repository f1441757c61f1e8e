/*
 * Tests the plan engine by writing small plans to a temporary file and loading each into a bot
 * whose behaviour records every sense and action it calls. The plan is then fired one step at a
 * time. Each step returns that step's calls in order, so a test sees which senses were read and
 * which element fired.
 */
package cz.cuni.sposhBot.java;

import static org.junit.jupiter.api.Assertions.*;

import cz.cuni.pogamut.exceptions.PogamutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The plan engine's rules, run through SPoshBot as a plan bot runs it. */
class SPoshBotTest {

    @TempDir
    Path dir;

    /** Senses and actions that record their calls. */
    public static class Probe extends JavaBehaviour {
        public final List<String> calls = new ArrayList<>();
        public int health = 30;
        public boolean enemy;
        public Probe(SPoshBot bot) { super("Probe", bot.log, bot); }
        /**
         * A plan names senses and actions without their sense_ and action_ prefixes, so enemy in a
         * plan is this method.
         */
        public boolean sense_enemy() { calls.add("enemy"); return enemy; }
        public int sense_health() { calls.add("health"); return health; }
        public boolean action_heal() { calls.add("heal"); health += 20; return true; }
        public boolean action_a() { calls.add("a"); return true; }
        public boolean action_b() { calls.add("b"); return false; }
        public boolean action_c() { calls.add("c"); return true; }
        /**
         * Returns nothing, and in an action pattern it does not move the pattern on to its next
         * step.
         */
        public void action_idle() { calls.add("idle"); }
        public boolean action_boom() { throw new IllegalStateException("boom"); }
    }

    static class Bot extends SPoshBot {
        String planFile;
        Bot() throws Exception { }
        protected JavaBehaviour getBehaviour() { return new Probe(this); }
        protected String getPlanFile() { return planFile; }
        Probe probe() { return (Probe) behaviour; }

        /** Fires the plan once; returns the senses and actions it called. */
        String step() {
            probe().calls.clear();
            doLogic();
            return String.join(" ", probe().calls);
        }
    }

    /**
     * Writes the plan into the test's temporary directory and loads it through postPrepareAgent,
     * which throws PogamutException for a plan naming a sense or action the behaviour lacks.
     */
    private Bot bot(String plan) throws Exception {
        Bot bot = new Bot();
        bot.planFile = Files.writeString(dir.resolve("plan.lap"), plan).toString();
        bot.postPrepareAgent();
        return bot;
    }

    /** A plan of the definitions and a drive collection of the drive groups. */
    private static String plan(String definitions, String drives) {
        // The comment after the definitions means every plan built here must also parse a line
        // comment; the drive collection is called life and has an empty goal.
        return "(" + definitions + " ; a comment\n (DC life (goal ()) (drives " + drives + ")))";
    }

    @Test
    void unknownNamesAreErrorsWhenThePlanIsBuilt() {
        assertTrue(assertThrows(PogamutException.class, () -> bot(plan("", "((d (trigger ((seen))) a))")))
                .getMessage().contains("unknown sense 'seen'"));
        assertTrue(assertThrows(PogamutException.class, () -> bot(plan("", "((d (trigger ()) jump))")))
                .getMessage().contains("'jump'"));
        // A plan made of an action pattern alone, with no drive collection, is rejected as well.
        assertThrows(PogamutException.class, () -> bot("((AP p (a c)))"));
    }

    @Test
    void highestReadyDriveFires() throws Exception {
        // once runs at 0.01 Hz, so after it fires it must wait 100 s and the next step falls
        // through to rest; fight outranks both as soon as enemy is true.
        Bot bot = bot(plan("", "((fight (trigger ((enemy))) a)) ((once (trigger ()) c (hz 0.01))) ((rest (trigger ()) idle))"));
        assertEquals("enemy c", bot.step());
        assertEquals("enemy idle", bot.step());
        bot.probe().enemy = true;
        assertEquals("enemy a", bot.step());
        // A drive collection whose goal already holds (health is 30) fires no drive, so only the
        // goal's sense is read.
        bot = bot("((DC life (goal ((health 30 =))) (drives ((rest (trigger ()) idle)))))");
        assertEquals("health", bot.step());
    }

    @Test
    void competenceFiresByPriorityUntilItsGoal() throws Exception {
        Bot bot = bot(plan("(C fix (goal ((health 70 >=))) (elements ((h (trigger ((health 50 <))) heal 1)) ((w (trigger ()) idle))))",
                "((d (trigger ()) fix))"));
        // The goal reads health (30, below 70), h's trigger reads it again (30 < 50), then heal
        // raises it to 50.
        assertEquals("health health heal", bot.step());
        bot.probe().health = 30;
        assertEquals("health idle", bot.step()); // h has used its one retry
        bot.probe().health = 70;
        assertEquals("health", bot.step());
        bot.probe().health = 30;
        // Having met its goal on the previous step, the competence lets h fire again.
        assertEquals("health health heal", bot.step());
    }

    @Test
    void actionPatternFiresInOrderAndStopsAtAFailure() throws Exception {
        // Each step takes one step of the pattern, and a sense test inside it counts as a step.
        Bot bot = bot(plan("(AP p (a (health 30 =) b c))", "((d (trigger ()) p))"));
        assertEquals("a", bot.step());
        assertEquals("health", bot.step());
        assertEquals("b", bot.step());
        // b's failure sends the pattern back to its first element rather than on to c.
        assertEquals("a", bot.step());
        bot = bot(plan("(AP p (idle a))", "((d (trigger ()) p))"));
        assertEquals("idle", bot.step());
        assertEquals("idle", bot.step());
    }

    @ParameterizedTest
    @CsvSource({"30 =,a", "31 =,idle", "31 <,a", "30 <,idle", "29 >,a", "30 >,idle", "30 <=,a", "29 <=,idle",
            "30 >=,a", "31 >=,idle", "31 !=,a", "30 !=,idle"})
    void sensesCompareTheirValue(String test, String fired) throws Exception {
        // health is 30, so a fires when 30 passes the test and otherwise rest fires idle; for
        // example, 29 > holds and 30 > does not.
        Bot bot = bot(plan("", "((d (trigger ((health " + test + "))) a)) ((rest (trigger ()) idle))"));
        assertEquals("health " + fired, bot.step());
    }

    @Test
    void errorsAreLoggedWithTheElementsName() throws Exception {
        Bot bot = bot(plan("", "((d (trigger ()) boom))"));
        List<String> logged = new ArrayList<>();
        bot.log.addHandler(new Handler() {
            public void publish(LogRecord r) { logged.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        bot.step();
        assertTrue(logged.contains("Plan element Probe.boom failed: java.lang.IllegalStateException: boom"), logged.toString());
    }
}
