/*
 * Plugin entry point that builds one FursuitService in setup and shares it with both editor
 * commands and a player-ready listener that reapplies a player's stored selection. The service
 * must exist before start runs, because start uses it to reapply selections to everyone already
 * online.
 */
package com.zenmerix.fursuit;

import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.zenmerix.fursuit.command.FurCodeCommand;
import com.zenmerix.fursuit.command.FursuitCommand;
import com.zenmerix.fursuit.service.FursuitService;

import java.nio.file.Path;
import java.nio.file.Paths;

public class HyFursuitPlugin extends JavaPlugin {
    private FursuitService fursuitService;

    public HyFursuitPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // The working directory in absolute form, passed to the service as the server root.
        Path serverRoot = Paths.get("").toAbsolutePath();
        Path dataDirectory = getDataDirectory();
        // The editor directory sits next to the plugin's data directory. For a data directory of
        // mods/X it becomes mods/CustomizableFursuitEditor, and with no data directory it falls
        // back to that name under the working directory.
        Path customDirectory = dataDirectory == null ? null : dataDirectory.getParent();
        if (customDirectory != null) {
            customDirectory = customDirectory.resolve("CustomizableFursuitEditor");
        } else {
            customDirectory = Paths.get("CustomizableFursuitEditor").toAbsolutePath();
        }
        fursuitService = new FursuitService(customDirectory, serverRoot, getLogger());

        getCommandRegistry().registerCommand(new FursuitCommand(fursuitService));
        getCommandRegistry().registerCommand(new FurCodeCommand(fursuitService));

        getEventRegistry().registerGlobal(PlayerReadyEvent.class,
                event -> fursuitService.applySelection(event.getPlayer()));
    }

    /**
     * Players already online when the plugin is loaded again get their stored suits back.
     */
    @Override
    protected void start() {
        fursuitService.applyToOnlinePlayers();
    }
}
