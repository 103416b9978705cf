/*
 * Player command "fursuit", gated by the cfe.fursuit node, that opens the attachment editor page
 * for the sender. Like the furcode command, it does no work itself and forwards the sender's
 * entity reference, store, player reference and the shared service to FursuitPage.open.
 */
package com.zenmerix.fursuit.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zenmerix.fursuit.service.FursuitService;
import com.zenmerix.fursuit.ui.FursuitPage;

public class FursuitCommand extends AbstractPlayerCommand {
    /**
     * This node is separate from the furcode command's node, so a player can be granted one page
     * without the other.
     */
    private static final String PERMISSION = "cfe.fursuit";
    private final FursuitService service;

    public FursuitCommand(FursuitService service) {
        super("fursuit", "Open the fursuit attachment editor");
        this.service = service;
    }

    @Override
    public boolean hasPermission(CommandSender sender) {
        return sender.hasPermission(PERMISSION, true);
    }

    @Override
    protected void execute(
            CommandContext context,
            Store<EntityStore> store,
            Ref<EntityStore> ref,
            PlayerRef playerRef,
            World world
    ) {
        // The page is opened from a task given to world.execute, not directly in this callback,
        // and the lambda captures the arguments as received.
        world.execute(() -> FursuitPage.open(ref, store, playerRef, service));
    }
}
