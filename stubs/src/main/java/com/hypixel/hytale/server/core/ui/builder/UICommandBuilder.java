// Stand-in for the Hytale server (stubs/): the commands that build or change a page on the client.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    private final List<Command> commands = new ArrayList<>();

    /**
     * Adds a .ui document, a path under the asset pack's Common/UI/Custom.
     */
    public UICommandBuilder append(String document) {
        commands.add(new Command(null, document));
        return this;
    }

    public UICommandBuilder set(String selector, String value) {
        commands.add(new Command(selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, boolean value) {
        commands.add(new Command(selector, value));
        return this;
    }

    public UICommandBuilder set(String selector, DropdownEntryInfo[] entries) {
        commands.add(new Command(selector, entries));
        return this;
    }

    public List<Command> getCommands() {
        return commands;
    }

    /**
     * An append when the selector is null, else a set of "#Id.Property".
     */
    public record Command(String selector, Object value) {
    }
}
