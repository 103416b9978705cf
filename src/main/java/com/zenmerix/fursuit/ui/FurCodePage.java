/*
 * Import/export page that shows a player's selection as a text code. build fills the input with
 * the code for the current selection and binds Confirm and Close. Confirm sends the edited text
 * back for the service to parse. On success the selection is enabled, saved and applied to the
 * entity, and the page closes. On failure the page stays open and only the error label is updated.
 */
package com.zenmerix.fursuit.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zenmerix.fursuit.model.FursuitSelection;
import com.zenmerix.fursuit.service.FursuitService;

public class FurCodePage extends InteractiveCustomUIPage<FurCodePage.PageEventData> {
    private static final String UI_PATH = "Pages/FurCodePage.ui";
    private static final String TYPE_CONFIRM = "Confirm";
    private static final String TYPE_CLOSE = "Close";

    private final PlayerRef playerRef;
    private final FursuitService service;
    /**
     * Null until a confirm fails. Once set, it is shown on every later build of this page
     * instance.
     */
    private String errorMessage;

    public FurCodePage(PlayerRef playerRef, FursuitService service) {
        super(playerRef, CustomPageLifetime.CanDismiss, PageEventData.CODEC);
        this.playerRef = playerRef;
        this.service = service;
    }

    public static void open(
            Ref<EntityStore> ref,
            Store<EntityStore> store,
            PlayerRef playerRef,
            FursuitService service
    ) {
        // The passed playerRef is only null-checked; the page is built with the PlayerRef read
        // from the store, so it matches the entity ref.
        if (ref == null || !ref.isValid() || store == null || playerRef == null) {
            return;
        }
        PlayerRef livePlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player livePlayer = store.getComponent(ref, Player.getComponentType());
        if (livePlayerRef == null || livePlayer == null) {
            return;
        }
        livePlayer.getPageManager().openCustomPage(ref, store, new FurCodePage(livePlayerRef, service));
    }

    @Override
    public void build(
            Ref<EntityStore> ref,
            UICommandBuilder commands,
            UIEventBuilder events,
            Store<EntityStore> store
    ) {
        commands.append(UI_PATH);
        // A player with no stored selection still gets a code, built from whatever selection
        // getOrCreateSelection returns.
        FursuitSelection selection = service.getOrCreateSelection(playerRef.getUuid());
        commands.set("#FurCodeInput.Value", service.buildFurCode(selection));
        updateError(commands);
        // The "@Code" entry is paired with the input's value selector, and PageEventData reads it
        // back under the same key. Renaming either side stops the typed code from reaching
        // handleConfirm.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#ConfirmButton",
                new EventData().append("Type", TYPE_CONFIRM).append("@Code", "#FurCodeInput.Value"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseButton",
                new EventData().append("Type", TYPE_CLOSE), false);
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PageEventData data) {
        // Events with no data or no type are dropped, and unknown types fall through to the empty
        // default.
        if (data == null || data.type == null) {
            return;
        }
        switch (data.type) {
            case TYPE_CONFIRM:
                handleConfirm(ref, store, data.code);
                break;
            case TYPE_CLOSE:
                closePage(ref, store);
                break;
            default:
                break;
        }
    }

    private void handleConfirm(Ref<EntityStore> ref, Store<EntityStore> store, String code) {
        FursuitService.FurCodeResult result = service.parseFurCode(code);
        if (!result.isSuccess()) {
            errorMessage = result.getError() == null ? "Invalid FurCode." : result.getError();
            UICommandBuilder commands = new UICommandBuilder();
            updateError(commands);
            // Sends only the error changes as an update instead of rerunning build, so the input
            // is not reset to the stored selection's code.
            sendUpdate(commands);
            return;
        }
        FursuitSelection selection = result.getSelection();
        // Imported selections are always switched on, whatever the code held. The selection is
        // then saved under this page's player UUID before it is applied to the live entity.
        selection.setEnabled(true);
        service.saveSelection(playerRef.getUuid(), selection);
        service.applySelection(store, ref, selection);
        closePage(ref, store);
    }

    private void updateError(UICommandBuilder commands) {
        if (errorMessage == null) {
            commands.set("#Error.Visible", false);
            return;
        }
        commands.set("#Error.Visible", true);
        commands.set("#Error.Text", errorMessage);
    }

    private void closePage(Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        // Setting Page.None closes this page. If the entity has no Player component, nothing
        // happens and the page stays open.
        player.getPageManager().setPage(ref, store, Page.None);
    }

    public static final class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec
                .<PageEventData>builder(PageEventData.class, PageEventData::new)
                .append(new KeyedCodec<>("Type", Codec.STRING),
                        (data, value, extra) -> data.type = value, (data, extra) -> data.type)
                .add()
                .append(new KeyedCodec<>("@Code", Codec.STRING),
                        (data, value, extra) -> data.code = value, (data, extra) -> data.code)
                .add()
                .build();

        private String type;
        private String code;
    }
}
