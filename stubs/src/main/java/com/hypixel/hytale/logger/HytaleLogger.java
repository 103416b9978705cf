// Stand-in for the Hytale server (stubs/): a plugin's logger, printing to the console.
package com.hypixel.hytale.logger;

import java.io.PrintStream;
import java.util.logging.Level;

/**
 * Prints INFO and above as "log [LEVEL] name: message"; finer levels are dropped.
 */
public class HytaleLogger {
    private final String name;
    private final PrintStream out;

    public HytaleLogger(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    public Api at(Level level) {
        return new Api(level);
    }

    public final class Api {
        private final Level level;
        private Throwable cause;

        private Api(Level level) {
            this.level = level;
        }

        public Api withCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public void log(String message) {
            if (level.intValue() < Level.INFO.intValue()) {
                return;
            }
            out.println("log [" + level + "] " + name + ": " + message + (cause == null ? "" : " (" + cause + ")"));
        }
    }
}
