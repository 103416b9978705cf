// Stand-in for the Hytale server (stubs/): the commands a plugin registered.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new LinkedHashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.put(command.getName(), command);
    }

    /**
     * Host side: the command of that name, or null.
     */
    public AbstractPlayerCommand find(String name) {
        return commands.get(name);
    }
}
