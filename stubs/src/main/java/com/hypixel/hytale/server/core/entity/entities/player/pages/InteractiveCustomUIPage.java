// Stand-in for the Hytale server (stubs/): a custom page whose client events come back as data.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

public abstract class InteractiveCustomUIPage<T> {
    private final PlayerRef playerRef;
    private final BuilderCodec<T> codec;

    /**
     * Every page the plugin makes may be dismissed, so the stand-in keeps no lifetime.
     */
    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef;
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events,
                               Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    /**
     * Sends commands that change the open page without rebuilding it.
     */
    protected void sendUpdate(UICommandBuilder commands) {
        playerRef.getPacketHandler().updatePage(commands);
    }

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
    }

    /**
     * Host side: decodes the data of a fired binding with the page's codec and hands it on.
     */
    public void handleEvent(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        handleDataEvent(ref, store, codec.decode(data));
    }
}
