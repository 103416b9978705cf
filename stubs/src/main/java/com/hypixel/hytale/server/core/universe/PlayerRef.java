// Stand-in for the Hytale server (stubs/): a connected player, as a component of his entity.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zenmerix.standin.StandInClient;

import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>(null);
    private final UUID uuid;
    private final World world;
    private final Ref<EntityStore> reference;
    private final StandInClient packetHandler;

    public PlayerRef(UUID uuid, World world, Ref<EntityStore> reference, StandInClient packetHandler) {
        this.uuid = uuid;
        this.world = world;
        this.reference = reference;
        this.packetHandler = packetHandler;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public UUID getWorldUuid() {
        return world.getUuid();
    }

    /**
     * A component of the player's entity, or null.
     */
    public <T> T getComponent(ComponentType<EntityStore, T> type) {
        return world.getEntityStore().getStore().getComponent(reference, type);
    }

    /**
     * The connection to the player's client; packets are written to it.
     */
    public StandInClient getPacketHandler() {
        return packetHandler;
    }
}
