// Stand-in for the Hytale server (stubs/): the skin a player joined with.
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PlayerSkinComponent {
    private static final ComponentType<EntityStore, PlayerSkinComponent> TYPE = new ComponentType<>(null);
    private final PlayerSkin playerSkin;

    public PlayerSkinComponent(PlayerSkin playerSkin) {
        this.playerSkin = playerSkin;
    }

    public static ComponentType<EntityStore, PlayerSkinComponent> getComponentType() {
        return TYPE;
    }

    public PlayerSkin getPlayerSkin() {
        return playerSkin;
    }

    /**
     * Marks the skin to be sent to the clients again; the stand-in has no other clients.
     */
    public void setNetworkOutdated() {
    }
}
