// Stand-in for the Hytale server (stubs/): a command that only players send.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand {
    private final String name;

    /**
     * The description is for a help listing, which the stand-in does not have.
     */
    public AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Asked before the command runs; a false answer refuses it.
     */
    public boolean hasPermission(CommandSender sender) {
        return true;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /**
     * Host side: runs the command for the sending player.
     */
    public final void run(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                          PlayerRef playerRef, World world) {
        execute(context, store, ref, playerRef, world);
    }
}
