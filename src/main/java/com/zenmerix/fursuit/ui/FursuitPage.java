/*
 * Runs a server-side customization page where a player picks skin, face, fur, tail and clothing
 * options for a fursuit model. A list of Selector objects is built once per page from the catalog,
 * and each selector id is routed by getSelectionValue and setSelectionValue to one field of a
 * single FursuitSelection that the page edits in place. build sends the layout, the dropdown
 * entries and the current values, and binds every control to a PageEventData payload.
 * handleDataEvent decodes those payloads, changes the selection, normalizes it with
 * syncSelectionIndices, pushes fresh dropdown values and re-applies the preview through
 * FursuitService. Save and dismiss both persist the selection, then either apply it or restore the
 * plain player model depending on its enabled flag.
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
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zenmerix.fursuit.model.FursuitCatalog;
import com.zenmerix.fursuit.model.FursuitSelection;
import com.zenmerix.fursuit.service.FursuitService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class FursuitPage extends InteractiveCustomUIPage<FursuitPage.PageEventData> {
    /**
     * build appends this layout first, so every element id the page targets ("#<selectorId>",
     * "#<selectorId>Prev", "#<selectorId>Next" and the four button ids) has to exist in it.
     */
    private static final String UI_PATH = "Pages/FursuitPage.ui";

    /**
     * These strings go out as the "Type" entry of each event binding in build and come back in
     * PageEventData.type, where handleDataEvent switches on them, so both sides have to use
     * exactly these constants.
     */
    private static final String TYPE_SELECT = "Select";
    private static final String TYPE_STEP = "Step";
    private static final String TYPE_SAVE = "Save";
    private static final String TYPE_RESET = "Reset";
    private static final String TYPE_DEFAULT = "Default";
    private static final String TYPE_RANDOM = "Random";

    /**
     * Only dress categories whose catalog key is in this set get selectors, and copySelection and
     * randomizeSelection leave every other category untouched. Set.of throws on duplicate entries,
     * and its iteration order is unspecified, so nothing may depend on the order of this set.
     */
    private static final Set<String> UI_DRESS_KEYS = Set.of(
        "capes",
        "face_accessories",
        "gloves",
        "head",
        "overpants",
        "overtops",
        "pants",
        "shoes",
        "undertops",
        "underwears");

    /**
     * Maps each UI key back to its catalog key, for example "FaceAccessories" to
     * "face_accessories", for parseDressSelector. It has to stay declared after UI_DRESS_KEYS,
     * because static fields initialize in textual order and buildUiKeyMap reads that set.
     */
    private static final Map<String, String> UI_KEY_TO_CATEGORY_KEY = buildUiKeyMap();

    private final PlayerRef playerRef;
    private final FursuitService service;
    private final FursuitCatalog catalog;
    /**
     * The page edits this object in place, and that same object is what it later hands to
     * applySelection and saveSelection.
     */
    private final FursuitSelection selection;
    @SuppressWarnings("unused")
    private FursuitSelection savedSelectionSnapshot;
    private final List<Selector> selectors;
    private final Map<String, Integer> selectionIndices;
    /**
     * Starts at the service's default yaw, and open passes it to applyCustomizationCamera before
     * the page is shown.
     */
    private float cameraYaw;

    /**
     * Creates a new instance.
     * @param playerRef the player ref for this invocation
     * @param service the service
     * @param selection the selection
     */
    public FursuitPage(PlayerRef playerRef, FursuitService service, FursuitSelection selection) {
        // CanDismiss lets the player close the page, which leads to onDismiss, and
        // PageEventData.CODEC decodes the payloads that the bindings made in build send back.
        super(playerRef, CustomPageLifetime.CanDismiss, PageEventData.CODEC);
        this.playerRef = playerRef;
        this.service = service;
        this.catalog = service.getCatalog();
        this.selection = selection;
        this.savedSelectionSnapshot = selection.copy();
        // Selectors and their option lists are built from the catalog as it stands when the page
        // is created, and they stay fixed for the page's lifetime.
        this.selectors = buildSelectors(catalog);
        this.selectionIndices = new LinkedHashMap<>();
        this.cameraYaw = service.getDefaultCameraYaw();
        // Has to run after selectors is assigned. Besides filling the index map, it replaces any
        // stored value that is not among a selector's options with that selector's first option,
        // so a saved style that is missing from the catalog is normalized before the first build.
        syncSelectionIndices();
    }

    /**
     * Opens the fursuit customization page for the player.
     * @param ref the ref
     * @param store the store
     * @param playerRef the player ref for this invocation
     * @param service the service
     */
    public static void open(Ref<EntityStore> ref,
        Store<EntityStore> store,
        PlayerRef playerRef,
        FursuitService service) {
        // Missing or invalid input makes the call return without opening anything, and the caller
        // gets no signal of that.
        if (ref == null || !ref.isValid() || store == null || playerRef == null) {
            return;
        }

        // The player and PlayerRef components are read from the store for this entity rather than
        // taken from the passed playerRef. Both are needed, one for the UUID and camera and the
        // other for its page manager.
        PlayerRef livePlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player livePlayer = store.getComponent(ref, Player.getComponentType());
        if (livePlayerRef == null || livePlayer == null) {
            return;
        }

        // The selection is force-enabled on opening, so the preview shows the fursuit even if the
        // player had reset to the normal model before.
        FursuitSelection selection = service.getOrCreateSelection(livePlayerRef.getUuid());
        selection.setEnabled(true);
        FursuitPage page = new FursuitPage(livePlayerRef, service, selection);
        // The selection is applied and the camera is set before the page opens, with the camera
        // using the yaw the new page was initialized with.
        service.applySelection(store, ref, selection);
        service.applyCustomizationCamera(livePlayerRef, page.cameraYaw);
        livePlayer.getPageManager().openCustomPage(ref, store, page);
    }

    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        // The selection is saved on every dismissal, not only through the Save button, so edits
        // made in the page persist even when the player just closes it. Its enabled flag then
        // decides whether the fursuit or the plain model stays on.
        service.resetCustomizationCamera(playerRef);
        service.saveSelection(playerRef.getUuid(), selection);
        if (selection.isEnabled()) {
            service.applySelection(store, ref, selection);
        } else {
            service.resetToPlayerModel(store, ref);
        }
        // The base dismissal runs only after the camera, persistence and model have been handled.
        super.onDismiss(ref, store);
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commands, UIEventBuilder events, Store<EntityStore> store) {
        commands.append(UI_PATH);
        // Entries are set before values, so each value refers to an entry that the dropdown
        // already holds.
        initializeDropdowns(commands);
        updateDropdownValues(commands);

        // Each selector gets a ValueChanged binding that sends Type "Select", its own id and an
        // "@Value" entry pointing at the dropdown's Value property. Only ids ending in "Style"
        // also get Prev/Next buttons, which send Type "Step" with Delta "-1" or "1". Color and
        // texture selectors have only the dropdown.
        for (Selector selector : selectors) {
            events.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                "#" + selector.getId(),
                new EventData()
                    .append("Type", TYPE_SELECT)
                    .append("Selector", selector.getId())
                    .append("@Value", "#" + selector.getId() + ".Value"),
                false);
            if (selector.isStyleSelector()) {
                events.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#" + selector.getId() + "Prev",
                    new EventData()
                        .append("Type", TYPE_STEP)
                        .append("Selector", selector.getId())
                        .append("Delta", "-1"),
                    false);
                events.addEventBinding(
                    CustomUIEventBindingType.Activating,
                    "#" + selector.getId() + "Next",
                    new EventData()
                        .append("Type", TYPE_STEP)
                        .append("Selector", selector.getId())
                        .append("Delta", "1"),
                    false);
            }
        }

        // The four action buttons send only a Type. handleDataEvent needs nothing else for them,
        // because they act on the whole selection.
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#ResetButton",
            new EventData().append("Type", TYPE_RESET),
            false);
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#SaveButton",
            new EventData().append("Type", TYPE_SAVE),
            false);
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#DefaultButton",
            new EventData().append("Type", TYPE_DEFAULT),
            false);
        events.addEventBinding(
            CustomUIEventBindingType.Activating,
            "#RandomButton",
            new EventData().append("Type", TYPE_RANDOM),
            false);
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PageEventData data) {
        // Events without a type are ignored, and so is any type that none of the cases below
        // matches.
        if (data == null || data.type == null) {
            return;
        }
        switch (data.type) {
            case TYPE_SELECT -> {
                // A select event without a selector id or a value changes nothing.
                if (data.selector == null || data.value == null) {
                    return;
                }
                Selector selector = findSelector(data.selector);
                // An unknown selector, or a value outside its options, leaves the selection as it
                // is. The current values are still pushed back, so the client's dropdown returns
                // to the stored choice instead of showing the rejected one.
                if (selector == null || !selector.containsOption(data.value)) {
                    refreshDropdownValues();
                    return;
                }
                setSelectionValue(data.selector, data.value);
                // Changing skin color overwrites the ears, snout, tail, head fur and back fur
                // colors with it, which drops any separate choice made on those five selectors.
                if ("SkinColor".equals(data.selector)) {
                    propagateSkinColor();
                }
                // The order matters: enable first so the preview shows the fursuit, normalize
                // values, send them to the client, then re-apply the model.
                selection.setEnabled(true);
                syncSelectionIndices();
                refreshDropdownValues();
                applyPreview(store, ref);
            }
            case TYPE_STEP -> {
                if (data.selector == null || data.delta == null) {
                    return;
                }
                Selector selector = findSelector(data.selector);
                // A selector with no options has nothing to step through, and the floorMod below
                // would divide by zero.
                if (selector == null || selector.getOptions().isEmpty()) {
                    return;
                }
                int delta;
                // build only ever sends "-1" or "1", and any other text that fails to parse is
                // ignored.
                try {
                    delta = Integer.parseInt(data.delta);
                } catch (NumberFormatException exception) {
                    return;
                }
                String currentValue = getSelectionValue(data.selector);
                // If the stored value is not an option, stepping starts from the first option, so
                // Next lands on index 1.
                int currentIndex = selector.indexOf(currentValue);
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
                // floorMod wraps in both directions. With 5 options, Prev at index 0 gives
                // floorMod(-1, 5) = 4, the last option, and Next at index 4 gives floorMod(5, 5) =
                // 0.
                int nextIndex = Math.floorMod(currentIndex + delta, selector.getOptions().size());
                setSelectionValue(data.selector, selector.getOptions().get(nextIndex).getId());
                selection.setEnabled(true);
                syncSelectionIndices();
                refreshDropdownValues();
                applyPreview(store, ref);
            }
            // Reset only disables the selection and shows the player model, while the individual
            // field values stay as they are. The next select, step, default or random event
            // enables it again with those values, and dismissing in this state saves it as
            // disabled.
            case TYPE_RESET -> {
                selection.setEnabled(false);
                service.resetToPlayerModel(store, ref);
            }
            // Save enables and snapshots the selection, persists it, applies it to the entity and
            // then closes the page by switching the player's page to None.
            case TYPE_SAVE -> {
                selection.setEnabled(true);
                savedSelectionSnapshot = selection.copy();
                service.saveSelection(playerRef.getUuid(), selection);
                if (selection.isEnabled()) {
                    service.applySelection(store, ref, selection);
                } else {
                    service.resetToPlayerModel(store, ref);
                }
                closePage(ref, store);
            }
            case TYPE_DEFAULT -> {
                // The selection field is final and shared with the service calls, so the defaults
                // are copied into it field by field instead of replacing the reference.
                FursuitSelection defaultSelection = service.getCatalog().createDefaultSelection();
                copySelection(defaultSelection);
                selection.setEnabled(true);
                syncSelectionIndices();
                refreshDropdownValues();
                applyPreview(store, ref);
            }
            case TYPE_RANDOM -> {
                randomizeSelection();
                selection.setEnabled(true);
                syncSelectionIndices();
                refreshDropdownValues();
                applyPreview(store, ref);
            }
            default -> {
            }
        }
    }

    /**
     * Shows the fursuit when the selection is enabled and the plain player model otherwise. It is
     * the same rule onDismiss and Save use.
     */
    private void applyPreview(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (selection.isEnabled()) {
            service.applySelection(store, ref, selection);
        } else {
            service.resetToPlayerModel(store, ref);
        }
    }

    private void closePage(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Without a Player component there is no page manager, and the page stays open.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        player.getPageManager().setPage(ref, store, Page.None);
    }

    /**
     * Copies every named body field, plus style and color for the dress categories in
     * UI_DRESS_KEYS. Other dress categories keep their current values. The skin color is not
     * propagated here, so the source's own ear, snout, tail and fur colors are kept.
     */
    private void copySelection(FursuitSelection source) {
        selection.setSkinColor(source.getSkinColor());
        selection.setEyesTexture(source.getEyesTexture());
        selection.setEyesColor(source.getEyesColor());
        selection.setEyebrowsTexture(source.getEyebrowsTexture());
        selection.setEyebrowsColor(source.getEyebrowsColor());
        selection.setMakeupStyle(source.getMakeupStyle());
        selection.setMakeupColor(source.getMakeupColor());
        selection.setHairStyle(source.getHairStyle());
        selection.setHairColor(source.getHairColor());
        selection.setHornsStyle(source.getHornsStyle());
        selection.setHornsColor(source.getHornsColor());
        selection.setHeadFurStyle(source.getHeadFurStyle());
        selection.setHeadFurColor(source.getHeadFurColor());
        selection.setEarsStyle(source.getEarsStyle());
        selection.setEarsColor(source.getEarsColor());
        selection.setSnoutStyle(source.getSnoutStyle());
        selection.setSnoutColor(source.getSnoutColor());
        selection.setBeardStyle(source.getBeardStyle());
        selection.setBeardColor(source.getBeardColor());
        selection.setBackFurStyle(source.getBackFurStyle());
        selection.setBackFurColor(source.getBackFurColor());
        selection.setTailStyle(source.getTailStyle());
        selection.setTailColor(source.getTailColor());

        for (FursuitCatalog.DressCategory category : getUiDressCategories(catalog)) {
            selection.setDressStyle(category.getId(), source.getDressStyle(category.getId()));
            selection.setDressColor(category.getId(), source.getDressColor(category.getId()));
        }
    }

    private void propagateSkinColor() {
        propagateSkinColor(selection);
    }

    /**
     * Each field gets a uniform pick from its catalog list or palette, and a null or empty list
     * keeps the current value. The head fur, ears, snout, back fur and tail colors are not picked,
     * because the propagation at the end sets them from the new skin color.
     */
    private void randomizeSelection() {
        selection.setSkinColor(pickRandomValue(FursuitCatalog.SKIN_COLORS, selection.getSkinColor()));
        selection.setEyesTexture(pickRandomOptionId(catalog.getEyesTextures(), selection.getEyesTexture()));
        selection.setEyesColor(pickRandomValue(FursuitCatalog.EYE_COLORS, selection.getEyesColor()));
        selection.setEyebrowsTexture(pickRandomOptionId(catalog.getEyebrowsTextures(), selection.getEyebrowsTexture()));
        selection.setEyebrowsColor(pickRandomValue(FursuitCatalog.HAIR_COLORS, selection.getEyebrowsColor()));
        selection.setMakeupStyle(pickRandomOptionId(catalog.getMakeupStyles(), selection.getMakeupStyle()));
        selection.setMakeupColor(pickRandomValue(FursuitCatalog.HAIR_COLORS, selection.getMakeupColor()));
        selection.setHairStyle(pickRandomOptionId(catalog.getHairStyles(), selection.getHairStyle()));
        selection.setHairColor(pickRandomValue(FursuitCatalog.HAIR_COLORS, selection.getHairColor()));
        selection.setHornsStyle(pickRandomOptionId(catalog.getHornsStyles(), selection.getHornsStyle()));
        selection.setHornsColor(pickRandomValue(FursuitCatalog.HAIR_COLORS, selection.getHornsColor()));
        selection.setHeadFurStyle(pickRandomOptionId(catalog.getHeadFurStyles(), selection.getHeadFurStyle()));
        selection.setEarsStyle(pickRandomOptionId(catalog.getEarsStyles(), selection.getEarsStyle()));
        selection.setSnoutStyle(pickRandomOptionId(catalog.getSnoutStyles(), selection.getSnoutStyle()));
        selection.setBeardStyle(pickRandomOptionId(catalog.getBeardStyles(), selection.getBeardStyle()));
        selection.setBeardColor(pickRandomValue(FursuitCatalog.HAIR_COLORS, selection.getBeardColor()));
        selection.setBackFurStyle(pickRandomOptionId(catalog.getBackFurStyles(), selection.getBackFurStyle()));
        selection.setTailStyle(pickRandomOptionId(catalog.getTailStyles(), selection.getTailStyle()));

        for (FursuitCatalog.DressCategory category : getUiDressCategories(catalog)) {
            selection.setDressStyle(category.getId(), pickRandomOptionId(category.getOptions(), selection.getDressStyle(category.getId())));
            selection.setDressColor(category.getId(), pickRandomValue(FursuitCatalog.DRESS_COLORS, selection.getDressColor(category.getId())));
        }

        // This must stay last, so that the five part colors follow the skin color just picked
        // rather than the old one.
        propagateSkinColor();
    }

    private String pickRandomValue(List<String> values, String fallback) {
        if (values == null || values.isEmpty()) {
            return fallback;
        }
        // nextInt(size) returns 0 through size - 1, so with 3 values the index is 0, 1 or 2, each
        // equally likely.
        return values.get(ThreadLocalRandom.current().nextInt(values.size()));
    }

    /**
     * Picks from the raw catalog options, not the filtered selector list, so it can return an id
     * that shouldHideOption removed. syncSelectionIndices, which handleDataEvent runs next, then
     * replaces that id with the selector's first option.
     */
    private String pickRandomOptionId(List<FursuitCatalog.AttachmentOption> options, String fallback) {
        if (options == null || options.isEmpty()) {
            return fallback;
        }
        return options.get(ThreadLocalRandom.current().nextInt(options.size())).getId();
    }

    /**
     * Rebuilds the id-to-position map in selector order. A value that is null or not an option is
     * recorded as index 0 and, when the selector has options, overwritten in the selection with
     * the first option's id. For an empty selector, index 0 is stored and the value is left alone.
     */
    private void syncSelectionIndices() {
        selectionIndices.clear();
        for (Selector selector : selectors) {
            String value = getSelectionValue(selector.getId());
            int index = selector.indexOf(value);
            if (index < 0) {
                index = 0;
                if (!selector.getOptions().isEmpty()) {
                    setSelectionValue(selector.getId(), selector.getOptions().get(0).getId());
                }
            }
            selectionIndices.put(selector.getId(), index);
        }
    }

    private void refreshDropdownValues() {
        // A fresh builder carries only the Value sets, so sendUpdate changes the dropdown values
        // without resending the layout or the entry lists.
        UICommandBuilder commands = new UICommandBuilder();
        updateDropdownValues(commands);
        sendUpdate(commands);
    }

    private void initializeDropdowns(UICommandBuilder commands) {
        for (Selector selector : selectors) {
            // Each selector holds its entries as an array built once, so building the page does
            // not rebuild them.
            commands.set("#" + selector.getId() + ".Entries", selector.getDropdownEntries());
        }
    }

    /**
     * Unlike syncSelectionIndices, this only fixes what is displayed: a null or unknown value
     * shows the first option, or "" when the selector has none, and the selection itself is not
     * modified.
     */
    private void updateDropdownValues(UICommandBuilder commands) {
        for (Selector selector : selectors) {
            String value = getSelectionValue(selector.getId());
            if (value == null || !selector.containsOption(value)) {
                List<SelectorOption> options = selector.getOptions();
                value = options.isEmpty() ? "" : options.get(0).getId();
            }
            commands.set("#" + selector.getId() + ".Value", value);
        }
    }

    /**
     * Matching ignores case and returns the first selector in list order that matches. A null id
     * matches nothing, since equalsIgnoreCase(null) is false.
     */
    private Selector findSelector(String selectorId) {
        for (Selector selector : selectors) {
            if (selector.getId().equalsIgnoreCase(selectorId)) {
                return selector;
            }
        }
        return null;
    }

    private String getSelectionValue(String selectorId) {
        return getSelectionValue(selection, catalog, selectorId);
    }

    /**
     * Static, with the selection and catalog passed in, so it works without a page instance.
     * selectorId must not be null, because a switch on a null String throws NullPointerException.
     */
    static String getSelectionValue(FursuitSelection selection, FursuitCatalog catalog, String selectorId) {
        switch (selectorId) {
            case "SkinColor":
                return selection.getSkinColor();
            case "EyesTexture":
                return selection.getEyesTexture();
            case "EyesColor":
                return selection.getEyesColor();
            case "EyebrowsTexture":
                return selection.getEyebrowsTexture();
            case "EyebrowsColor":
                return selection.getEyebrowsColor();
            case "MakeupStyle":
                return selection.getMakeupStyle();
            case "MakeupColor":
                return selection.getMakeupColor();
            case "HairStyle":
                return selection.getHairStyle();
            case "HairColor":
                return selection.getHairColor();
            case "HornsStyle":
                return selection.getHornsStyle();
            case "HornsColor":
                return selection.getHornsColor();
            case "HeadFurStyle":
                return selection.getHeadFurStyle();
            case "HeadFurColor":
                return selection.getHeadFurColor();
            case "EarsStyle":
                return selection.getEarsStyle();
            case "EarsColor":
                return selection.getEarsColor();
            case "SnoutStyle":
                return selection.getSnoutStyle();
            case "SnoutColor":
                return selection.getSnoutColor();
            case "BeardStyle":
                return selection.getBeardStyle();
            case "BeardColor":
                return selection.getBeardColor();
            case "BackFurStyle":
                return selection.getBackFurStyle();
            case "BackFurColor":
                return selection.getBackFurColor();
            case "TailStyle":
                return selection.getTailStyle();
            case "TailColor":
                return selection.getTailColor();
            default:
                // Any other id is tried as "Dress<UiKey>Style" or "Dress<UiKey>Color". Ids that
                // resolve to no dress category yield null.
                DressSelector dressSelector = parseDressSelector(catalog, selectorId);
                if (dressSelector != null) {
                    return dressSelector.isColor ? selection.getDressColor(dressSelector.categoryId)
                        : selection.getDressStyle(dressSelector.categoryId);
                }
                return null;
        }
    }

    private void setSelectionValue(String selectorId, String value) {
        setSelectionValue(selection, catalog, selectorId, value);
    }

    /**
     * Mirrors getSelectionValue id for id. An id that matches no case and is not a known dress
     * selector is silently ignored, and the same non-null precondition on selectorId applies.
     */
    static void setSelectionValue(FursuitSelection selection, FursuitCatalog catalog, String selectorId, String value) {
        switch (selectorId) {
            case "SkinColor":
                selection.setSkinColor(value);
                break;
            case "EyesTexture":
                selection.setEyesTexture(value);
                break;
            case "EyesColor":
                selection.setEyesColor(value);
                break;
            case "EyebrowsTexture":
                selection.setEyebrowsTexture(value);
                break;
            case "EyebrowsColor":
                selection.setEyebrowsColor(value);
                break;
            case "MakeupStyle":
                selection.setMakeupStyle(value);
                break;
            case "MakeupColor":
                selection.setMakeupColor(value);
                break;
            case "HairStyle":
                selection.setHairStyle(value);
                break;
            case "HairColor":
                selection.setHairColor(value);
                break;
            case "HornsStyle":
                selection.setHornsStyle(value);
                break;
            case "HornsColor":
                selection.setHornsColor(value);
                break;
            case "HeadFurStyle":
                selection.setHeadFurStyle(value);
                break;
            case "HeadFurColor":
                selection.setHeadFurColor(value);
                break;
            case "EarsStyle":
                selection.setEarsStyle(value);
                break;
            case "EarsColor":
                selection.setEarsColor(value);
                break;
            case "SnoutStyle":
                selection.setSnoutStyle(value);
                break;
            case "SnoutColor":
                selection.setSnoutColor(value);
                break;
            case "BeardStyle":
                selection.setBeardStyle(value);
                break;
            case "BeardColor":
                selection.setBeardColor(value);
                break;
            case "BackFurStyle":
                selection.setBackFurStyle(value);
                break;
            case "BackFurColor":
                selection.setBackFurColor(value);
                break;
            case "TailStyle":
                selection.setTailStyle(value);
                break;
            case "TailColor":
                selection.setTailColor(value);
                break;
            default:
                DressSelector dressSelector = parseDressSelector(catalog, selectorId);
                if (dressSelector != null) {
                    if (dressSelector.isColor) {
                        selection.setDressColor(dressSelector.categoryId, value);
                    } else {
                        selection.setDressStyle(dressSelector.categoryId, value);
                    }
                }
                break;
        }
    }

    /**
     * Copies the skin color into exactly five part colors. Eye, eyebrow, makeup, hair, horn and
     * beard colors are not touched.
     */
    static void propagateSkinColor(FursuitSelection selection) {
        String color = selection.getSkinColor();
        selection.setEarsColor(color);
        selection.setSnoutColor(color);
        selection.setTailColor(color);
        selection.setHeadFurColor(color);
        selection.setBackFurColor(color);
    }

    /**
     * Produces 23 fixed selectors in this order, followed by a Style and a Color selector for each
     * UI dress category in catalog order. The five part colors that follow skin color all use
     * SKIN_COLORS, so a propagated skin color is always one of their options.
     */
    static List<Selector> buildSelectors(FursuitCatalog catalog) {
        List<Selector> selectors = new ArrayList<>();
        selectors.add(new Selector("SkinColor", "Skin Color", toColorOptions(FursuitCatalog.SKIN_COLORS)));
        selectors.add(new Selector("EyesTexture", "Eyes Texture",
            toAttachmentOptions("EyesTexture", catalog.getEyesTextures())));
        selectors.add(new Selector("EyesColor", "Eyes Color", toColorOptions(FursuitCatalog.EYE_COLORS)));
        selectors.add(new Selector("EyebrowsTexture", "Eyebrows Texture",
            toAttachmentOptions("EyebrowsTexture", catalog.getEyebrowsTextures())));
        selectors.add(new Selector("EyebrowsColor", "Eyebrows Color", toColorOptions(FursuitCatalog.HAIR_COLORS)));
        selectors.add(new Selector("MakeupStyle", "Makeup Style",
            toAttachmentOptions("MakeupStyle", catalog.getMakeupStyles())));
        selectors.add(new Selector("MakeupColor", "Makeup Color", toColorOptions(FursuitCatalog.HAIR_COLORS)));
        selectors.add(new Selector("HairStyle", "Hair Style",
            toAttachmentOptions("HairStyle", catalog.getHairStyles())));
        selectors.add(new Selector("HairColor", "Hair Color", toColorOptions(FursuitCatalog.HAIR_COLORS)));
        selectors.add(new Selector("HornsStyle", "Horns Style",
            toAttachmentOptions("HornsStyle", catalog.getHornsStyles())));
        selectors.add(new Selector("HornsColor", "Horns Color", toColorOptions(FursuitCatalog.HAIR_COLORS)));
        selectors.add(new Selector("HeadFurStyle", "Head Fur Style",
            toAttachmentOptions("HeadFurStyle", catalog.getHeadFurStyles())));
        selectors.add(new Selector("HeadFurColor", "Head Fur Color", toColorOptions(FursuitCatalog.SKIN_COLORS)));
        selectors.add(new Selector("EarsStyle", "Ears Style",
            toAttachmentOptions("EarsStyle", catalog.getEarsStyles())));
        selectors.add(new Selector("EarsColor", "Ears Color", toColorOptions(FursuitCatalog.SKIN_COLORS)));
        selectors.add(new Selector("SnoutStyle", "Snout Style",
            toAttachmentOptions("SnoutStyle", catalog.getSnoutStyles())));
        selectors.add(new Selector("SnoutColor", "Snout Color", toColorOptions(FursuitCatalog.SKIN_COLORS)));
        selectors.add(new Selector("BeardStyle", "Beard Style",
            toAttachmentOptions("BeardStyle", catalog.getBeardStyles())));
        selectors.add(new Selector("BeardColor", "Beard Color", toColorOptions(FursuitCatalog.HAIR_COLORS)));
        selectors.add(new Selector("BackFurStyle", "Body Fur Style",
            toAttachmentOptions("BackFurStyle", catalog.getBackFurStyles())));
        selectors.add(new Selector("BackFurColor", "Body Fur Color", toColorOptions(FursuitCatalog.SKIN_COLORS)));
        selectors.add(new Selector("TailStyle", "Tail Style",
            toAttachmentOptions("TailStyle", catalog.getTailStyles())));
        selectors.add(new Selector("TailColor", "Tail Color", toColorOptions(FursuitCatalog.SKIN_COLORS)));

        for (FursuitCatalog.DressCategory category : getUiDressCategories(catalog)) {
            String key = catalog.getDressCategoryKey(category.getId());
            if (key == null || key.isBlank()) {
                continue;
            }
            // For example, key "face_accessories" becomes "FaceAccessories", giving ids
            // "DressFaceAccessoriesStyle" and "DressFaceAccessoriesColor". These have to match the
            // layout's element ids and the cases in shouldHideOption.
            String uiKey = toUiKey(key);
            String selectorId = "Dress" + uiKey + "Style";
            selectors.add(new Selector(selectorId, category.getLabel() + " Style",
                toAttachmentOptions(selectorId, category.getOptions())));
            selectors.add(new Selector("Dress" + uiKey + "Color", category.getLabel() + " Color",
                toColorOptions(FursuitCatalog.DRESS_COLORS)));
        }

        return selectors;
    }

    /**
     * Keeps catalog order and drops categories whose key is null or outside UI_DRESS_KEYS.
     */
    private static List<FursuitCatalog.DressCategory> getUiDressCategories(FursuitCatalog catalog) {
        List<FursuitCatalog.DressCategory> result = new ArrayList<>();
        for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
            String key = catalog.getDressCategoryKey(category.getId());
            if (key != null && UI_DRESS_KEYS.contains(key)) {
                result.add(category);
            }
        }
        return result;
    }

    private static Map<String, String> buildUiKeyMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String key : UI_DRESS_KEYS) {
            map.put(toUiKey(key), key);
        }
        return map;
    }

    /**
     * Splits on underscores, upper-cases the first character of each non-empty part and joins
     * them. "face_accessories" becomes "FaceAccessories", and the empty part from a doubled
     * underscore is skipped, so "over__pants" becomes "OverPants".
     */
    private static String toUiKey(String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        String[] parts = key.split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.toString();
    }

    /**
     * Strips the "Dress" prefix and the "Style" or "Color" suffix, maps the middle back to a
     * catalog key, then asks the catalog for the category id. For example, "DressShoesColor" gives
     * "Shoes", then "shoes", then the catalog's id with isColor true. A null at any step means the
     * id is not a dress selector.
     */
    private static DressSelector parseDressSelector(FursuitCatalog catalog, String selectorId) {
        if (selectorId == null || !selectorId.startsWith("Dress")) {
            return null;
        }
        if (selectorId.endsWith("Style")) {
            String uiKey = selectorId.substring("Dress".length(), selectorId.length() - "Style".length());
            String categoryKey = UI_KEY_TO_CATEGORY_KEY.get(uiKey);
            if (categoryKey == null) {
                return null;
            }
            String categoryId = catalog.getDressCategoryIdByKey(categoryKey);
            return categoryId == null ? null : new DressSelector(categoryId, false);
        }
        if (selectorId.endsWith("Color")) {
            String uiKey = selectorId.substring("Dress".length(), selectorId.length() - "Color".length());
            String categoryKey = UI_KEY_TO_CATEGORY_KEY.get(uiKey);
            if (categoryKey == null) {
                return null;
            }
            String categoryId = catalog.getDressCategoryIdByKey(categoryKey);
            return categoryId == null ? null : new DressSelector(categoryId, true);
        }
        return null;
    }

    /**
     * Result of parseDressSelector: the catalog's category id and whether the selector edits that
     * category's color rather than its style.
     */
    private static final class DressSelector {
        private final String categoryId;
        private final boolean isColor;

        private DressSelector(String categoryId, boolean isColor) {
            this.categoryId = categoryId;
            this.isColor = isColor;
        }
    }

    /**
     * Option ids are the raw palette strings that are stored in the selection, and only the labels
     * are reformatted for display.
     */
    private static List<SelectorOption> toColorOptions(List<String> values) {
        List<SelectorOption> options = new ArrayList<>();
        for (String value : values) {
            options.add(new SelectorOption(value, formatLabel(value)));
        }
        return options;
    }

    /**
     * Keeps catalog order and skips options that shouldHideOption rejects for this selector id, so
     * those ids are never valid values for the dropdown.
     */
    private static List<SelectorOption> toAttachmentOptions(
        String selectorId,
        List<FursuitCatalog.AttachmentOption> options) {
        List<SelectorOption> list = new ArrayList<>();
        for (FursuitCatalog.AttachmentOption option : options) {
            if (shouldHideOption(selectorId, option)) {
                continue;
            }
            list.add(new SelectorOption(option.getId(), option.getLabel()));
        }
        return list;
    }

    /**
     * An option with a null id, or with id "None", is never hidden. For the listed dress style
     * selectors, the option's label and id are normalized and compared against fixed tokens, and
     * every other selector hides nothing.
     */
    private static boolean shouldHideOption(String selectorId, FursuitCatalog.AttachmentOption option) {
        if (option == null || option.getId() == null) {
            return false;
        }
        if ("None".equalsIgnoreCase(option.getId())) {
            return false;
        }
        String label = normalizeFilterToken(option.getLabel());
        String id = normalizeFilterToken(option.getId());
        switch (selectorId) {
            case "DressFaceAccessoriesStyle":
                return equalsOrId(label, id, "blindfoldmaskside", "blindfoldthick", "blindfoldbandage")
                    || startsWithOrId(label, id, "blindfoldbandagepeeking");
            case "DressHeadStyle":
                return equalsOrId(label, id, "goathorns", "mininghelmet", "gold", "silver", "witchhatcolored")
                    || startsWithOrId(label, id, "elfear");
            case "DressOverpantsStyle":
                return equalsOrId(label, id, "icecreamskirtchocolate");
            case "DressOvertopsStyle":
                return equalsOrId(label, id, "mageshirt", "littleblackdresswhite", "schoolblazerblack", "flowy", "loosesweater",
                    "scarf", "trenchcoat");
            case "DressPantsStyle":
                return equalsOrId(label, id, "highskirtplaid", "plaidskirt", "highskirtpunk", "punkskirt", "leatherpant",
                    "stonepaint", "apprenticezombie", "jeanruined", "articscoutpants", "farmergreendark", "farmer",
                    "farmerreddark", "farmerturquoisedark", "farmerwhite", "jeangrey", "jeangray", "medivalpants",
                    "pantsstraightcostumepattern", "voidheropants");
            case "DressShoesStyle":
                return equalsOrId(label, id, "bootshigh", "hiboots", "piratebrown", "santablack", "bands", "stone",
                    "minerblack", "leatherboots", "shoesblack", "shoesblue", "shapedsneakers", "bowstockingsblack",
                    "highsandals", "oriental", "schoolshoes", "shinyshoes", "stripedstockingsblue", "wedgeshoes",
                    "wedgeshoesfull");
            case "DressUndertopsStyle":
                return equalsOrId(label, id, "fancyovercoat", "goldtrim");
            default:
                return false;
        }
    }

    /**
     * The label must equal a token exactly, while the id only needs to contain it. So token
     * "farmer" hides only the label "Farmer" but hides every id that has "farmer" anywhere in it.
     */
    private static boolean equalsOrId(String label, String id, String... values) {
        for (String value : values) {
            if (label.equals(value) || id.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean startsWithOrId(String label, String id, String value) {
        // The label only needs to start with the token, and the id only needs to contain it.
        return label.startsWith(value) || id.contains(value);
    }

    /**
     * Keeps only letters and digits, lower-cased, so "Goat Horns" and "goat_horns" both become
     * "goathorns". Null becomes "".
     */
    private static String normalizeFilterToken(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(Character.toLowerCase(ch));
            }
        }
        return builder.toString();
    }

    /**
     * Turns underscores into spaces and adds a space at lower-to-upper, letter-to-digit and
     * digit-to-letter boundaries, unless the builder already ends in a space. "DarkRed_2" becomes
     * "Dark Red 2", "Blue3" becomes "Blue 3", and null becomes "None".
     */
    private static String formatLabel(String value) {
        if (value == null) {
            return "None";
        }
        String cleaned = value.replace('_', ' ');
        StringBuilder builder = new StringBuilder();
        char[] chars = cleaned.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char current = chars[i];
            if (i > 0) {
                char previous = chars[i - 1];
                if (shouldInsertSpace(previous, current) && builder.length() > 0 && builder.charAt(builder.length() - 1) != ' ') {
                    builder.append(' ');
                }
            }
            builder.append(current);
        }
        return collapseSpaces(builder.toString());
    }

    /**
     * A boundary touching whitespace never gets a space, so the underscores already turned into
     * spaces are not doubled.
     */
    private static boolean shouldInsertSpace(char previous, char current) {
        if (Character.isWhitespace(previous) || Character.isWhitespace(current)) {
            return false;
        }
        if (Character.isLowerCase(previous) && Character.isUpperCase(current)) {
            return true;
        }
        if (Character.isLetter(previous) && Character.isDigit(current)) {
            return true;
        }
        return Character.isDigit(previous) && Character.isLetter(current);
    }

    /**
     * Collapses every run of whitespace to a single space and trims the ends, so "  a   b "
     * becomes "a b".
     */
    private static String collapseSpaces(String value) {
        StringBuilder builder = new StringBuilder();
        boolean lastWasSpace = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isWhitespace(ch)) {
                if (!lastWasSpace) {
                    builder.append(' ');
                    lastWasSpace = true;
                }
            } else {
                builder.append(ch);
                lastWasSpace = false;
            }
        }
        return builder.toString().trim();
    }

    /**
     * Holds one control's options in display order, an id-to-position map and the dropdown entry
     * array, all built once in the constructor. With duplicate option ids, the map keeps the later
     * position while the list keeps both entries.
     */
    static final class Selector {
        private final String id;
        private final String label;
        private final List<SelectorOption> options;
        private final Map<String, Integer> indexById;
        private final DropdownEntryInfo[] dropdownEntries;

        private Selector(String id, String label, List<SelectorOption> options) {
            this.id = id;
            this.label = label;
            this.options = options;
            this.indexById = new LinkedHashMap<>();
            for (int i = 0; i < options.size(); i++) {
                indexById.put(options.get(i).getId(), i);
            }
            this.dropdownEntries = toDropdownEntries(options);
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public List<SelectorOption> getOptions() {
            return options;
        }

        public int indexOf(String optionId) {
            // Returns -1 for an id that is absent, which callers treat as "use the first option".
            Integer index = indexById.get(optionId);
            return index == null ? -1 : index;
        }

        public boolean containsOption(String optionId) {
            return optionId != null && indexById.containsKey(optionId);
        }

        public boolean isStyleSelector() {
            // Only ids ending in "Style" get Prev/Next buttons in build. Texture and color
            // selectors do not.
            return id.endsWith("Style");
        }

        /**
         * An unknown id falls back to the first option's label, and to "None" when there are no
         * options.
         */
        public String getLabelForOption(String optionId) {
            int index = indexOf(optionId);
            if (index >= 0 && index < options.size()) {
                return options.get(index).getLabel();
            }
            return options.isEmpty() ? "None" : options.get(0).getLabel();
        }

        public DropdownEntryInfo[] getDropdownEntries() {
            return dropdownEntries;
        }
    }

    static final class SelectorOption {
        private final String id;
        private final String label;

        private SelectorOption(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }

    public static final class PageEventData {
        public static final BuilderCodec<PageEventData> CODEC = BuilderCodec.builder(PageEventData.class, PageEventData::new)
            .append(
                new KeyedCodec<>("Type", Codec.STRING),
                (data, value, extraInfo) -> data.type = value,
                (data, extraInfo) -> data.type)
                .add()
            .append(
                new KeyedCodec<>("Selector", Codec.STRING),
                (data, value, extraInfo) -> data.selector = value,
                (data, extraInfo) -> data.selector)
                .add()
            .append(
                new KeyedCodec<>("Delta", Codec.STRING),
                (data, value, extraInfo) -> data.delta = value,
                (data, extraInfo) -> data.delta)
                .add()
            .append(
                new KeyedCodec<>("@Value", Codec.STRING),
                (data, value, extraInfo) -> data.value = value,
                (data, extraInfo) -> data.value)
                .add()
            .build();

        private String type;
        private String selector;
        private String delta;
        private String value;
    }

    /**
     * Each entry shows the option's label and carries its id, in option order, so the value a
     * dropdown reports is the option id stored in the selection.
     */
    private static DropdownEntryInfo[] toDropdownEntries(List<SelectorOption> options) {
        DropdownEntryInfo[] entries = new DropdownEntryInfo[options.size()];
        for (int i = 0; i < options.size(); i++) {
            SelectorOption option = options.get(i);
            entries[i] = new DropdownEntryInfo(LocalizableString.fromString(option.getLabel()), option.getId());
        }
        return entries;
    }
}
