// Stand-in for the Hytale server (stubs/): opens and closes a player's custom pages.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zenmerix.standin.StandInClient;

public class PageManager {
    private final StandInClient client;

    public PageManager(StandInClient client) {
        this.client = client;
    }

    /**
     * Builds the page and sends it whole to the client, in place of any open page.
     */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        client.openPage(page, ref, store, commands, events);
    }

    /**
     * Page.None closes the open custom page, which is dismissed as when the player closes it.
     */
    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page page) {
        if (page == Page.None) {
            client.closePage();
        }
    }
}
