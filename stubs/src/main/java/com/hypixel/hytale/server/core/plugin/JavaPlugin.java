// Stand-in for the Hytale server (stubs/): the base class of a Java plugin.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.logger.HytaleLogger;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    /**
     * Host side: setup, then start.
     */
    public final void load() {
        setup();
        start();
    }

    /**
     * mods/Group_Name under the server's root.
     */
    public Path getDataDirectory() {
        return init.getDataDirectory();
    }

    public HytaleLogger getLogger() {
        return init.getLogger();
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }
}
