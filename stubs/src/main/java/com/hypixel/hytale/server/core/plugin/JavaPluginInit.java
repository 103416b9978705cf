// Stand-in for the Hytale server (stubs/): what the host hands a plugin it creates.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.logger.HytaleLogger;

import java.nio.file.Path;

public class JavaPluginInit {
    private final Path dataDirectory;
    private final HytaleLogger logger;

    public JavaPluginInit(Path dataDirectory, HytaleLogger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    Path getDataDirectory() {
        return dataDirectory;
    }

    HytaleLogger getLogger() {
        return logger;
    }
}
