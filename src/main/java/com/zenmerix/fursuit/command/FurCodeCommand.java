/*
 * Player command "furcode", gated by the cfe.furcode node, that opens the preset import/export
 * page for the sender. It does no page work itself and forwards the sender's entity reference,
 * store, player reference and the shared service to FurCodePage.open.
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
import com.zenmerix.fursuit.ui.FurCodePage;

public class FurCodeCommand extends AbstractPlayerCommand {
    private static final String PERMISSION = "cfe.furcode";
    private final FursuitService service;

    public FurCodeCommand(FursuitService service) {
        super("furcode", "Open the fursuit preset import/export");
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
        // Opening is handed to world.execute rather than done inline. open re-checks the reference
        // itself and returns quietly if the entity is gone or lacks player components.
        world.execute(() -> FurCodePage.open(ref, store, playerRef, service));
    }
}
