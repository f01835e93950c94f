/*
 * Writes trace records through one java.util.logging logger. Every call first checks the level and
 * returns at once when it is off, so no message is built. The message is made of all the arguments
 * except the last two, each followed by a space.
 */
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace facade over java.util.logging, logger "com.ibm.CORBA". The last two arguments of each
 * trace call are the class and the location; the ones before them make up the message.
 */
public final class Trc {
    public static final int FINE = 1;
    public static final int FINEST = 3;
    /**
     * Indexed by the level argument: 0 INFO, FINE 1, 2 FINER, FINEST 3; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = { Level.INFO, Level.FINE, Level.FINER, Level.FINEST };
    private static final Logger LOG = Logger.getLogger("com.ibm.CORBA");

    private Trc() {
    }

    public static boolean enabled() {
        // Checks FINE, whatever level a later trace call uses.
        return LOG.isLoggable(Level.FINE);
    }

    public static boolean enabled(int level) {
        return LOG.isLoggable(LEVELS[level]);
    }

    public static void warn(Object... args) {
        log(Level.WARNING, "", args);
    }

    public static void info(int level, Object... args) {
        log(LEVELS[level], "", args);
    }

    public static void begin(int level, Object... args) {
        log(LEVELS[level], "ENTRY ", args);
    }

    public static void begin1(int level, Object... args) {
        begin(level, args);
    }

    public static void begin2(int level, Object... args) {
        begin(level, args);
    }

    public static void complete(int level, Object... args) {
        log(LEVELS[level], "RETURN ", args);
    }

    /** First failure data capture: records the throwable with where it was caught. */
    public static void ffdc(Throwable t, String cls, String location) {
        LOG.logp(Level.FINE, cls, location, "FFDC", t);
    }

    private static void log(Level level, String prefix, Object[] args) {
        if (!LOG.isLoggable(level))
            return;
        StringBuilder msg = new StringBuilder(prefix);
        // Needs at least two arguments. For begin(FINE, "id", 5, "C", "m"), the record is "ENTRY
        // id 5 " at FINE, with source class C and method m.
        for (int i = 0; i < args.length - 2; i++)
            msg.append(args[i]).append(' ');
        LOG.logp(level, String.valueOf(args[args.length - 2]), String.valueOf(args[args.length - 1]),
                msg.toString());
    }
}
