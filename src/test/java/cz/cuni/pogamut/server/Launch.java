package cz.cuni.pogamut.server;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Test helper: runs a bot (or an experiment) as the launcher does, on the stand-in's map with seed 1, without
 * exiting, and keeps every line logged meanwhile as "logger: message".
 */
public final class Launch {

    public final Object bot;
    public final String log;

    private Launch(Object bot, String log) {
        this.bot = bot;
        this.log = log;
    }

    public static Launch run(Class<?> botClass, double seconds) throws Exception {
        StringBuffer lines = new StringBuffer();
        SimpleFormatter formatter = new SimpleFormatter();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                lines.append(r.getLoggerName()).append(": ").append(formatter.formatMessage(r)).append('\n');
            }

            public void flush() {
            }

            public void close() {
            }
        };
        handler.setLevel(Level.ALL);
        Logger root = Logger.getLogger("");
        root.addHandler(handler);
        try {
            Object bot = UTServer.launch(botClass, (long) (seconds * 1000), "stubs/maps/DM-Stub.txt", 1);
            return new Launch(bot, lines.toString());
        } finally {
            root.removeHandler(handler);
        }
    }
}
