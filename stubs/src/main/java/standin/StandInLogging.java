// Stand-in host: loggers for the server and its plug-ins, printing "[time LEVEL]: [Name] message" to System.out.
package standin;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class StandInLogging {
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private StandInLogging() {
    }

    /** A logger whose lines carry "[prefix] "; the empty prefix is the server's own logger. */
    public static Logger logger(String prefix) {
        return LOGGERS.computeIfAbsent(prefix, StandInLogging::create);
    }

    private static Logger create(String prefix) {
        Logger logger = Logger.getAnonymousLogger();
        // Lines go only to System.out; a real server also writes them to its log file.
        logger.setUseParentHandlers(false);
        Formatter text = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                System.out.println("[" + LocalTime.now().format(TIME) + " " + record.getLevel().getName() + "]: "
                        + (prefix.isEmpty() ? "" : "[" + prefix + "] ") + text.formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
