// Stand-in host: loggers for the server and its plug-ins, printing "[time LEVEL]: [Name] message" to System.out.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter formatter = new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder line = new StringBuilder();
                line.append('[').append(LocalTime.now().format(TIME)).append(' ').append(record.getLevel().getName()).append("]: ");
                if (!prefix.isEmpty()) {
                    line.append('[').append(prefix).append("] ");
                }
                line.append(formatMessage(record)).append(System.lineSeparator());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(trace);
                }
                return line.toString();
            }
        };
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    System.out.print(formatter.format(record));
                    System.out.flush();
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
