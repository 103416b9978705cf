/*
 * Keeps each player's fursuit selection in memory keyed by UUID, rewrites the whole map to
 * furdata.yml in a small YAML subset after each change, and turns a selection into a Model placed
 * on the player's entity. Selections come in through loadFromDisk at construction, saveSelection,
 * getOrCreateSelection and parseFurCode. sanitize pulls styles and colors back into what the
 * catalog offers before a model is built or a stored value is handed out. Applying runs on the
 * player's world thread through World.execute, and buildModel picks a Model constructor by
 * reflection. Camera packets go out through a reflective PacketHandler call.
 */
package com.zenmerix.fursuit.service;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.MouseInputType;
import com.hypixel.hytale.protocol.MovementForceRotationType;
import com.hypixel.hytale.protocol.PositionDistanceOffsetType;
import com.hypixel.hytale.protocol.RotationType;
import com.hypixel.hytale.protocol.ServerCameraSettings;
import com.hypixel.hytale.protocol.packets.camera.SetServerCamera;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAttachment;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zenmerix.fursuit.model.FursuitCatalog;
import com.zenmerix.fursuit.model.FursuitSelection;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.joml.Vector3f;

public class FursuitService {
    /**
     * Asset id looked up in buildModel; when the asset map has no entry under it, a warning is
     * logged and no model is applied.
     */
    private static final String MODEL_ASSET_ID = "Fursuit";
    /**
     * Resolved against the data directory in the constructor; loadFromDisk reads it once and
     * saveToDisk overwrites it after each change.
     */
    private static final String DATA_FILE = "furdata.yml";
    /**
     * Must be the first non-blank line of a FurCode. parseFurCode compares it ignoring case and
     * after trimming, so "furcode:1" is accepted too.
     */
    private static final String FURCODE_HEADER = "FURCODE:1";
    /**
     * Gradient sets used to tint attachments. Skin tints the base model, mouth, head fur, ears,
     * snout, back fur and tail; hair tints eyebrows, makeup, hair, horns and beard; eyes and dress
     * tint their own parts.
     */
    private static final String GRADIENT_SET_SKIN = "Colored_Cotton";
    private static final String GRADIENT_SET_HAIR = "Hair";
    private static final String GRADIENT_SET_EYES = "Eyes_Gradient";
    private static final String GRADIENT_SET_DRESS = "Faded_Leather";
    /**
     * Always added as the first attachment with no model path, tinted with the skin color.
     */
    private static final String DEFAULT_MOUTH_TEXTURE = "Characters/Body_Attachments/Mouths/Mouth1_Textures/Default_Greyscale.png";

    /**
     * Distance and pitch are fixed in applyCustomizationCamera; the yaw constant is only handed
     * out by getDefaultCameraYaw, and callers pass the yaw they want.
     */
    private static final float CAMERA_DISTANCE = 2.6F;
    private static final float CAMERA_YAW = 3.3F;
    private static final float CAMERA_PITCH = -0.15F;

    private final Path dataPath;
    private final HytaleLogger logger;
    private final FursuitCatalog catalog;
    /**
     * Insertion order is kept, so the YAML file lists players in the order they were loaded or
     * first added. Values here are private copies: getOrCreateSelection and saveSelection copy on
     * the way in and out, so callers cannot mutate stored state.
     */
    private final Map<UUID, FursuitSelection> selections = new LinkedHashMap<>();

    /**
     * The catalog must be loaded before loadFromDisk, because reading the file resolves style
     * values against catalog options in applySelectionValue.
     */
    public FursuitService(Path dataDirectory, Path serverRoot, HytaleLogger logger) {
        this.dataPath = dataDirectory.resolve(DATA_FILE);
        this.logger = logger;
        this.catalog = FursuitCatalog.load(serverRoot, logger);
        loadFromDisk();
    }

    public FursuitCatalog getCatalog() {
        return catalog;
    }

    /**
     * For a known player it returns a sanitized copy and leaves the stored entry as it was loaded.
     * For an unknown UUID it stores a copy of a fresh default and writes the file at once, so the
     * first lookup for a player always hits the disk. synchronized guards the map and the save
     * that iterates it.
     */
    public synchronized FursuitSelection getOrCreateSelection(UUID uuid) {
        FursuitSelection selection = selections.get(uuid);
        if (selection != null) {
            return sanitize(selection.copy());
        }
        FursuitSelection created = catalog.createDefaultSelection();
        selections.put(uuid, created.copy());
        saveToDisk();
        return created;
    }

    /**
     * The caller's object is not kept: a sanitized copy replaces any previous entry and the whole
     * file is rewritten.
     */
    public synchronized void saveSelection(UUID uuid, FursuitSelection selection) {
        selections.put(uuid, sanitize(selection.copy()));
        saveToDisk();
    }

    /**
     * Does nothing for a null player, a player without a world, a player whose entity has no
     * PlayerRef, or a selection that is disabled; a disabled selection leaves the current model in
     * place rather than resetting it. Looking up the selection may create and save a default for a
     * first-time player.
     */
    public void applySelection(Player player) {
        if (player == null) {
            return;
        }
        World world = player.getWorld();
        if (world == null) {
            return;
        }
        // Store and component access is deferred to the world's own thread; the lambda reads the
        // UUID from the PlayerRef component there rather than on the calling thread.
        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = player.getReference();
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            UUID uuid = playerRef == null ? null : playerRef.getUuid();
            if (uuid == null) {
                return;
            }
            FursuitSelection selection = getOrCreateSelection(uuid);
            if (!selection.isEnabled()) {
                return;
            }
            applySelection(store, ref, selection);
        });
    }

    /**
     * Must be called where the store may be modified, as from the execute lambda above. The same
     * Model fills both ModelComponent and PersistentModel, and entity scale is forced to 1.0
     * whatever the model's own scale. When buildModel returns null (asset missing or no usable
     * constructor) the entity is left untouched.
     */
    public void applySelection(Store<EntityStore> store, Ref<EntityStore> ref, FursuitSelection selection) {
        Model model = buildModel(selection);
        if (model == null) {
            return;
        }
        store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(model));
        store.putComponent(ref, PersistentModel.getComponentType(), new PersistentModel(model.toReference()));
        EntityScaleComponent scaleComponent = store.ensureAndGetComponent(ref, EntityScaleComponent.getComponentType());
        scaleComponent.setScale(1.0F);
    }

    /**
     * Rebuilds the model from the entity's player skin through CosmeticsModule and swaps it in,
     * sets scale back to 1.0, and removes PersistentModel last so the fursuit model no longer
     * persists. Entities without a PlayerSkinComponent are left unchanged.
     */
    public void resetToPlayerModel(Store<EntityStore> store, Ref<EntityStore> ref) {
        PlayerSkinComponent skinComponent = store.getComponent(ref, PlayerSkinComponent.getComponentType());
        if (skinComponent == null) {
            return;
        }
        CosmeticsModule cosmetics = CosmeticsModule.get();
        Model model = cosmetics.createModel(skinComponent.getPlayerSkin());
        store.putComponent(ref, ModelComponent.getComponentType(), new ModelComponent(model));
        skinComponent.setNetworkOutdated();
        EntityScaleComponent scaleComponent = store.ensureAndGetComponent(ref, EntityScaleComponent.getComponentType());
        scaleComponent.setScale(1.0F);
        store.removeComponentIfExists(ref, PersistentModel.getComponentType());
    }

    /**
     * Only schedules work: each player is handed to the PlayerRef overload, which queues the apply
     * on that player's world.
     */
    public void applyToOnlinePlayers() {
        for (PlayerRef ref : Universe.get().getPlayers()) {
            applySelection(ref);
        }
    }

    /**
     * Players whose world UUID is missing or no longer resolves are skipped silently. Inside the
     * queued task the Player component is read and passed to applySelection(Player), which queues
     * a second task on the same world before the model is built.
     */
    public void applySelection(PlayerRef ref) {
        if (ref == null) {
            return;
        }
        UUID worldId = ref.getWorldUuid();
        World world = worldId == null ? null : Universe.get().getWorld(worldId);
        if (world == null) {
            return;
        }
        world.execute(() -> {
            Player player = ref.getComponent(Player.getComponentType());
            if (player != null) {
                applySelection(player);
            }
        });
    }

    /**
     * Sends a custom third-person camera set CAMERA_DISTANCE from the player at the given yaw and
     * a fixed pitch, easing position and rotation with a lerp speed of 0.2. The cursor is shown,
     * mouse motion is sent, and mouse input is projected onto a plane whose normal points up the Y
     * axis. Null playerRef is ignored.
     */
    public void applyCustomizationCamera(PlayerRef playerRef, float yaw) {
        if (playerRef == null) {
            return;
        }
        ServerCameraSettings settings = new ServerCameraSettings();
        settings.positionLerpSpeed = 0.2F;
        settings.rotationLerpSpeed = 0.2F;
        settings.distance = CAMERA_DISTANCE;
        settings.allowPitchControls = true;
        settings.displayCursor = true;
        settings.sendMouseMotion = true;
        settings.isFirstPerson = false;
        settings.movementForceRotationType = MovementForceRotationType.Custom;
        settings.eyeOffset = true;
        settings.positionDistanceOffsetType = PositionDistanceOffsetType.DistanceOffset;
        settings.rotationType = RotationType.Custom;
        settings.rotation = new Direction(yaw, CAMERA_PITCH, 0.0F);
        settings.mouseInputType = MouseInputType.LookAtPlane;
        settings.planeNormal = new Vector3f(0.0F, 1.0F, 0.0F);
        sendPacketCompat(playerRef, new SetServerCamera(ClientCameraView.Custom, true, settings));
    }

    /**
     * Sends the same packet type with the flag set false and no settings; null playerRef is
     * ignored.
     */
    public void resetCustomizationCamera(PlayerRef playerRef) {
        if (playerRef == null) {
            return;
        }
        sendPacketCompat(playerRef, new SetServerCamera(ClientCameraView.Custom, false, null));
    }

    // The PacketHandler write method differs between server versions, so each known one is tried by reflection.
    private void sendPacketCompat(PlayerRef playerRef, Object packet) {
        Object packetHandler = playerRef.getPacketHandler();
        if (packetHandler == null || packet == null) {
            return;
        }
        // Candidates are tried in this order and the first that both matches and runs without
        // throwing ends the search; the false passed to writePacket is boxed, and
        // isPrimitiveWrapperMatch lets it fit a boolean parameter.
        if (invokePacketHandlerMethod(packetHandler, "writeNoCache", packet)) {
            return;
        }
        if (invokePacketHandlerMethod(packetHandler, "write", packet)) {
            return;
        }
        if (invokePacketHandlerMethod(packetHandler, "writePacket", packet, false)) {
            return;
        }
        logger.at(Level.WARNING).log("Could not send camera packet: no compatible PacketHandler method found.");
    }

    /**
     * Scans public methods, inherited ones included, for the name and argument count, then checks
     * each argument's type. An overload that throws, including an exception raised inside the
     * invoked method, is logged at FINE and the loop moves on to the next candidate. Returns false
     * only when no candidate ran to completion.
     */
    private boolean invokePacketHandlerMethod(Object packetHandler, String methodName, Object... args) {
        Method[] methods = packetHandler.getClass().getMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != args.length) {
                continue;
            }
            if (!isParameterMatch(parameterTypes, args)) {
                continue;
            }
            try {
                method.invoke(packetHandler, args);
                return true;
            } catch (ReflectiveOperationException | IllegalArgumentException exception) {
                logger.at(Level.FINE).withCause(exception).log("Failed invoking PacketHandler." + methodName);
            }
        }
        return false;
    }

    /**
     * A null argument fits any reference parameter but never a primitive one. A primitive
     * parameter needs the exact wrapper class, with no widening, so an Integer does not fit a
     * long. Example: (packet, Boolean.FALSE) against (SomePacket, boolean) matches when the
     * packet's class is assignable to the first type.
     */
    private boolean isParameterMatch(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Object arg = args[i];
            Class<?> parameterType = parameterTypes[i];
            if (arg == null) {
                if (parameterType.isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (parameterType.isPrimitive()) {
                if (!isPrimitiveWrapperMatch(parameterType, arg.getClass())) {
                    return false;
                }
            } else if (!parameterType.isAssignableFrom(arg.getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs each primitive with its own wrapper only; void or any other type yields false.
     */
    private boolean isPrimitiveWrapperMatch(Class<?> primitiveType, Class<?> valueType) {
        if (primitiveType == boolean.class) {
            return valueType == Boolean.class;
        }
        if (primitiveType == byte.class) {
            return valueType == Byte.class;
        }
        if (primitiveType == short.class) {
            return valueType == Short.class;
        }
        if (primitiveType == int.class) {
            return valueType == Integer.class;
        }
        if (primitiveType == long.class) {
            return valueType == Long.class;
        }
        if (primitiveType == float.class) {
            return valueType == Float.class;
        }
        if (primitiveType == double.class) {
            return valueType == Double.class;
        }
        if (primitiveType == char.class) {
            return valueType == Character.class;
        }
        return false;
    }

    public float getDefaultCameraYaw() {
        return CAMERA_YAW;
    }

    /**
     * A null selection encodes the catalog default. A sanitized copy is encoded, so the caller's
     * object is not changed and only catalog values are written. The output is the header line
     * followed by key=value lines in the same order as FURCODE_KEYS, then a style and color pair
     * per dress category, with the trailing newline trimmed. Example start: "FURCODE:1" on its own
     * line, then "skin_color=" and the skin color.
     */
    public String buildFurCode(FursuitSelection selection) {
        FursuitSelection sanitized = sanitize(selection == null ? catalog.createDefaultSelection() : selection.copy());
        StringBuilder builder = new StringBuilder();
        builder.append(FURCODE_HEADER).append("\n");
        appendFurCode(builder, "skin_color", sanitized.getSkinColor());
        appendFurCode(builder, "eyes_texture", encodeFurCodeOptionValue(catalog.getEyesTextures(), sanitized.getEyesTexture()));
        appendFurCode(builder, "eyes_color", sanitized.getEyesColor());
        appendFurCode(builder, "eyebrows_texture", encodeFurCodeOptionValue(catalog.getEyebrowsTextures(), sanitized.getEyebrowsTexture()));
        appendFurCode(builder, "eyebrows_color", sanitized.getEyebrowsColor());
        appendFurCode(builder, "makeup_style", encodeFurCodeOptionValue(catalog.getMakeupStyles(), sanitized.getMakeupStyle()));
        appendFurCode(builder, "makeup_color", sanitized.getMakeupColor());
        appendFurCode(builder, "hair_style", encodeFurCodeOptionValue(catalog.getHairStyles(), sanitized.getHairStyle()));
        appendFurCode(builder, "hair_color", sanitized.getHairColor());
        appendFurCode(builder, "horns_style", encodeFurCodeOptionValue(catalog.getHornsStyles(), sanitized.getHornsStyle()));
        appendFurCode(builder, "horns_color", sanitized.getHornsColor());
        appendFurCode(builder, "head_fur_style", encodeFurCodeOptionValue(catalog.getHeadFurStyles(), sanitized.getHeadFurStyle()));
        appendFurCode(builder, "head_fur_color", sanitized.getHeadFurColor());
        appendFurCode(builder, "ears_style", encodeFurCodeOptionValue(catalog.getEarsStyles(), sanitized.getEarsStyle()));
        appendFurCode(builder, "ears_color", sanitized.getEarsColor());
        appendFurCode(builder, "snout_style", encodeFurCodeOptionValue(catalog.getSnoutStyles(), sanitized.getSnoutStyle()));
        appendFurCode(builder, "snout_color", sanitized.getSnoutColor());
        appendFurCode(builder, "beard_style", encodeFurCodeOptionValue(catalog.getBeardStyles(), sanitized.getBeardStyle()));
        appendFurCode(builder, "beard_color", sanitized.getBeardColor());
        appendFurCode(builder, "back_fur_style", encodeFurCodeOptionValue(catalog.getBackFurStyles(), sanitized.getBackFurStyle()));
        appendFurCode(builder, "back_fur_color", sanitized.getBackFurColor());
        appendFurCode(builder, "tail_style", encodeFurCodeOptionValue(catalog.getTailStyles(), sanitized.getTailStyle()));
        appendFurCode(builder, "tail_color", sanitized.getTailColor());
        // Categories without a key are skipped; buildExpectedFurCodeKeys skips the same ones, so
        // the written keys and the keys parsing demands stay the same set.
        for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
            String key = catalog.getDressCategoryKey(category.getId());
            if (key == null) {
                continue;
            }
            appendFurCode(builder, "dress_" + key + "_style", encodeFurCodeOptionValue(category.getOptions(), sanitized.getDressStyle(category.getId())));
            appendFurCode(builder, "dress_" + key + "_color", sanitized.getDressColor(category.getId()));
        }
        return builder.toString().trim();
    }

    /**
     * Parsing is strict and stops at the first problem with an error result. Carriage returns are
     * removed, leading blank lines skipped, and the header checked; each later non-blank line must
     * be key=value with a non-empty value and no repeated key. The key set must then equal the
     * expected set exactly, and each value must resolve against the catalog. A successful result
     * is always enabled.
     */
    public FurCodeResult parseFurCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return FurCodeResult.error("FurCode is empty.");
        }
        String normalized = code.replace("\r", "");
        String[] lines = normalized.split("\n");
        int index = 0;
        while (index < lines.length && lines[index].trim().isEmpty()) {
            index++;
        }
        if (index >= lines.length) {
            return FurCodeResult.error("FurCode header missing.");
        }
        if (!FURCODE_HEADER.equalsIgnoreCase(lines[index].trim())) {
            return FurCodeResult.error("Invalid FurCode header.");
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = index + 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            int eq = line.indexOf('=');
            // -1 means no '=' at all and 0 means the key would be empty; both are rejected.
            if (eq <= 0) {
                return FurCodeResult.error("Invalid line: " + line);
            }
            // Keys are trimmed and lowercased, so "Skin_Color = x" is read as skin_color; only the
            // first '=' splits, so a value may itself contain '='.
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            if (value.isEmpty()) {
                return FurCodeResult.error("Missing value for " + key);
            }
            if (values.containsKey(key)) {
                return FurCodeResult.error("Duplicate key: " + key);
            }
            values.put(key, value);
        }
        // Missing keys are reported before unknown ones, each in list order.
        List<String> expected = buildExpectedFurCodeKeys();
        for (String key : expected) {
            if (!values.containsKey(key)) {
                return FurCodeResult.error("Missing key: " + key);
            }
        }
        for (String key : values.keySet()) {
            if (!expected.contains(key)) {
                return FurCodeResult.error("Unknown key: " + key);
            }
        }
        FursuitSelection selection = new FursuitSelection();
        // Colors match ignoring case and come back in the catalog list's spelling, so the built
        // selection holds canonical values.
        String skinColor = resolveColor(values.get("skin_color"), FursuitCatalog.SKIN_COLORS);
        if (skinColor == null) {
            return FurCodeResult.error("Invalid skin_color.");
        }
        selection.setSkinColor(skinColor);
        String eyesTexture = resolveOptionId(catalog.getEyesTextures(), values.get("eyes_texture"));
        if (eyesTexture == null) {
            return FurCodeResult.error("Invalid eyes_texture.");
        }
        selection.setEyesTexture(eyesTexture);
        String eyesColor = resolveColor(values.get("eyes_color"), FursuitCatalog.EYE_COLORS);
        if (eyesColor == null) {
            return FurCodeResult.error("Invalid eyes_color.");
        }
        selection.setEyesColor(eyesColor);
        String eyebrowsTexture = resolveOptionId(catalog.getEyebrowsTextures(), values.get("eyebrows_texture"));
        if (eyebrowsTexture == null) {
            return FurCodeResult.error("Invalid eyebrows_texture.");
        }
        selection.setEyebrowsTexture(eyebrowsTexture);
        // Eyebrows, makeup, hair, horns and beard colors are checked against HAIR_COLORS; head
        // fur, ears, snout, back fur and tail against SKIN_COLORS; eyes against EYE_COLORS; dress
        // against DRESS_COLORS. sanitize uses the same lists.
        String eyebrowsColor = resolveColor(values.get("eyebrows_color"), FursuitCatalog.HAIR_COLORS);
        if (eyebrowsColor == null) {
            return FurCodeResult.error("Invalid eyebrows_color.");
        }
        selection.setEyebrowsColor(eyebrowsColor);
        String makeupStyle = resolveOptionId(catalog.getMakeupStyles(), values.get("makeup_style"));
        if (makeupStyle == null) {
            return FurCodeResult.error("Invalid makeup_style.");
        }
        selection.setMakeupStyle(makeupStyle);
        String makeupColor = resolveColor(values.get("makeup_color"), FursuitCatalog.HAIR_COLORS);
        if (makeupColor == null) {
            return FurCodeResult.error("Invalid makeup_color.");
        }
        selection.setMakeupColor(makeupColor);
        String hairStyle = resolveOptionId(catalog.getHairStyles(), values.get("hair_style"));
        if (hairStyle == null) {
            return FurCodeResult.error("Invalid hair_style.");
        }
        selection.setHairStyle(hairStyle);
        String hairColor = resolveColor(values.get("hair_color"), FursuitCatalog.HAIR_COLORS);
        if (hairColor == null) {
            return FurCodeResult.error("Invalid hair_color.");
        }
        selection.setHairColor(hairColor);
        String hornsStyle = resolveOptionId(catalog.getHornsStyles(), values.get("horns_style"));
        if (hornsStyle == null) {
            return FurCodeResult.error("Invalid horns_style.");
        }
        selection.setHornsStyle(hornsStyle);
        String hornsColor = resolveColor(values.get("horns_color"), FursuitCatalog.HAIR_COLORS);
        if (hornsColor == null) {
            return FurCodeResult.error("Invalid horns_color.");
        }
        selection.setHornsColor(hornsColor);
        String headFurStyle = resolveOptionId(catalog.getHeadFurStyles(), values.get("head_fur_style"));
        if (headFurStyle == null) {
            return FurCodeResult.error("Invalid head_fur_style.");
        }
        selection.setHeadFurStyle(headFurStyle);
        String headFurColor = resolveColor(values.get("head_fur_color"), FursuitCatalog.SKIN_COLORS);
        if (headFurColor == null) {
            return FurCodeResult.error("Invalid head_fur_color.");
        }
        selection.setHeadFurColor(headFurColor);
        String earsStyle = resolveOptionId(catalog.getEarsStyles(), values.get("ears_style"));
        if (earsStyle == null) {
            return FurCodeResult.error("Invalid ears_style.");
        }
        selection.setEarsStyle(earsStyle);
        String earsColor = resolveColor(values.get("ears_color"), FursuitCatalog.SKIN_COLORS);
        if (earsColor == null) {
            return FurCodeResult.error("Invalid ears_color.");
        }
        selection.setEarsColor(earsColor);
        String snoutStyle = resolveOptionId(catalog.getSnoutStyles(), values.get("snout_style"));
        if (snoutStyle == null) {
            return FurCodeResult.error("Invalid snout_style.");
        }
        selection.setSnoutStyle(snoutStyle);
        String snoutColor = resolveColor(values.get("snout_color"), FursuitCatalog.SKIN_COLORS);
        if (snoutColor == null) {
            return FurCodeResult.error("Invalid snout_color.");
        }
        selection.setSnoutColor(snoutColor);
        String beardStyle = resolveOptionId(catalog.getBeardStyles(), values.get("beard_style"));
        if (beardStyle == null) {
            return FurCodeResult.error("Invalid beard_style.");
        }
        selection.setBeardStyle(beardStyle);
        String beardColor = resolveColor(values.get("beard_color"), FursuitCatalog.HAIR_COLORS);
        if (beardColor == null) {
            return FurCodeResult.error("Invalid beard_color.");
        }
        selection.setBeardColor(beardColor);
        String backFurStyle = resolveOptionId(catalog.getBackFurStyles(), values.get("back_fur_style"));
        if (backFurStyle == null) {
            return FurCodeResult.error("Invalid back_fur_style.");
        }
        selection.setBackFurStyle(backFurStyle);
        String backFurColor = resolveColor(values.get("back_fur_color"), FursuitCatalog.SKIN_COLORS);
        if (backFurColor == null) {
            return FurCodeResult.error("Invalid back_fur_color.");
        }
        selection.setBackFurColor(backFurColor);
        String tailStyle = resolveOptionId(catalog.getTailStyles(), values.get("tail_style"));
        if (tailStyle == null) {
            return FurCodeResult.error("Invalid tail_style.");
        }
        selection.setTailStyle(tailStyle);
        String tailColor = resolveColor(values.get("tail_color"), FursuitCatalog.SKIN_COLORS);
        if (tailColor == null) {
            return FurCodeResult.error("Invalid tail_color.");
        }
        selection.setTailColor(tailColor);
        // Every keyed dress category must resolve; the key-set check above already ensured both of
        // its keys are present.
        for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
            String key = catalog.getDressCategoryKey(category.getId());
            if (key == null) {
                continue;
            }
            String styleKey = "dress_" + key + "_style";
            String colorKey = "dress_" + key + "_color";
            String styleValue = values.get(styleKey);
            String colorValue = values.get(colorKey);
            String dressStyle = resolveOptionId(category.getOptions(), styleValue);
            if (dressStyle == null) {
                return FurCodeResult.error("Invalid " + styleKey + ".");
            }
            String dressColor = resolveColor(colorValue, FursuitCatalog.DRESS_COLORS);
            if (dressColor == null) {
                return FurCodeResult.error("Invalid " + colorKey + ".");
            }
            selection.setDressStyle(category.getId(), dressStyle);
            selection.setDressColor(category.getId(), dressColor);
        }
        selection.setEnabled(true);
        return FurCodeResult.success(selection);
    }

    /**
     * A null value is written as an empty string after the '='.
     */
    private void appendFurCode(StringBuilder builder, String key, String value) {
        builder.append(key).append("=").append(value == null ? "" : value).append("\n");
    }

    /**
     * Starts from the 23 fixed keys and appends a style and color key for each dress category that
     * has a key, in catalog order.
     */
    private List<String> buildExpectedFurCodeKeys() {
        List<String> keys = new ArrayList<>(FURCODE_KEYS);
        for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
            String key = catalog.getDressCategoryKey(category.getId());
            if (key == null) {
                continue;
            }
            keys.add("dress_" + key + "_style");
            keys.add("dress_" + key + "_color");
        }
        return keys;
    }

    /**
     * Returns the list's own spelling of the first entry equal to the value ignoring case, or null
     * for a null value or no match.
     */
    private String resolveColor(String value, List<String> colors) {
        if (value == null) {
            return null;
        }
        for (String color : colors) {
            if (color.equalsIgnoreCase(value)) {
                return color;
            }
        }
        return null;
    }

    /**
     * For each option in list order it tries the exact id, the id ignoring case, the label
     * ignoring case, then the legacy form ignoring case, and returns that option's id on the first
     * hit. Because all four checks run per option, an earlier option whose label matches wins over
     * a later option whose id matches exactly. Null input gives null.
     */
    private String resolveOptionId(List<FursuitCatalog.AttachmentOption> options, String value) {
        if (value == null) {
            return null;
        }
        for (FursuitCatalog.AttachmentOption option : options) {
            if (option.getId().equals(value)) {
                return option.getId();
            }
            if (option.getId().equalsIgnoreCase(value)) {
                return option.getId();
            }
            if (option.getLabel().equalsIgnoreCase(value)) {
                return option.getId();
            }
            String legacyValue = buildLegacyOptionValue(option);
            if (legacyValue != null && legacyValue.equalsIgnoreCase(value)) {
                return option.getId();
            }
        }
        return null;
    }

    /**
     * Ids not found in the list are written unchanged. A known id is written in its legacy form,
     * which for a cosmetic option carries the texture file base after a '|', and for others is the
     * plain id.
     */
    private String encodeFurCodeOptionValue(List<FursuitCatalog.AttachmentOption> options, String value) {
        if (value == null) {
            return null;
        }
        FursuitCatalog.AttachmentOption option = findOptionById(options, value);
        if (option == null) {
            return value;
        }
        String legacyValue = buildLegacyOptionValue(option);
        return legacyValue == null ? option.getId() : legacyValue;
    }

    /**
     * Exact, case-sensitive id match; a null list or value gives null.
     */
    private FursuitCatalog.AttachmentOption findOptionById(List<FursuitCatalog.AttachmentOption> options, String value) {
        if (options == null || value == null) {
            return null;
        }
        for (FursuitCatalog.AttachmentOption option : options) {
            if (option.getId().equals(value)) {
                return option;
            }
        }
        return null;
    }

    // Cosmetic options are encoded as "id|textureBase"; all others use the plain id.
    private String buildLegacyOptionValue(FursuitCatalog.AttachmentOption option) {
        if (option == null) {
            return null;
        }
        // An id that already contains '|' is returned as it is, so the suffix is never added
        // twice.
        if (option.getId().contains("|")) {
            return option.getId();
        }
        if (option.getModelPath() == null || option.getTexturePath() == null) {
            return option.getId();
        }
        if (!isCosmeticOption(option)) {
            return option.getId();
        }
        // Example: id "Tail01" with texture "Cosmetics/Tails/Tail01_Red.png" encodes as
        // "Tail01|Tail01_Red"; a blank base falls back to the plain id.
        String textureBase = getFileBase(option.getTexturePath());
        if (textureBase == null || textureBase.isBlank()) {
            return option.getId();
        }
        return option.getId() + "|" + textureBase;
    }

    /**
     * Cosmetic when either the model path or the texture path begins with "Cosmetics/", ignoring
     * case.
     */
    private boolean isCosmeticOption(FursuitCatalog.AttachmentOption option) {
        return startsWithIgnoreCase(option.getModelPath(), "Cosmetics/") || startsWithIgnoreCase(option.getTexturePath(), "Cosmetics/");
    }

    private boolean startsWithIgnoreCase(String value, String prefix) {
        if (value == null || prefix == null) {
            return false;
        }
        // regionMatches with ignoreCase true returns false when the value is shorter than the
        // prefix, so no length check is needed first.
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Drops the directory and the last extension only: "a/b/c.tar.png" gives "c.tar" and a name
     * with no dot is returned whole. Null or blank paths give null.
     */
    private String getFileBase(String assetPath) {
        if (assetPath == null || assetPath.isBlank()) {
            return null;
        }
        int slash = assetPath.lastIndexOf('/');
        String fileName = slash >= 0 ? assetPath.substring(slash + 1) : assetPath;
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Holds either a parsed selection or an error message. isSuccess tests the selection, not the
     * error.
     */
    public static final class FurCodeResult {
        private final FursuitSelection selection;
        private final String error;

        private FurCodeResult(FursuitSelection selection, String error) {
            this.selection = selection;
            this.error = error;
        }

        public static FurCodeResult success(FursuitSelection selection) {
            return new FurCodeResult(selection, null);
        }

        public static FurCodeResult error(String message) {
            return new FurCodeResult(null, message);
        }

        public boolean isSuccess() {
            return selection != null;
        }

        public FursuitSelection getSelection() {
            return selection;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Order here sets the order of missing-key checks. buildFurCode, parseFurCode, sanitize,
     * saveToDisk, applySelectionValue and buildAttachments each list the same fields by hand, so a
     * new field has to be added to all of them.
     */
    private static final List<String> FURCODE_KEYS = List.of(
            "skin_color",
            "eyes_texture",
            "eyes_color",
            "eyebrows_texture",
            "eyebrows_color",
            "makeup_style",
            "makeup_color",
            "hair_style",
            "hair_color",
            "horns_style",
            "horns_color",
            "head_fur_style",
            "head_fur_color",
            "ears_style",
            "ears_color",
            "snout_style",
            "snout_color",
            "beard_style",
            "beard_color",
            "back_fur_style",
            "back_fur_color",
            "tail_style",
            "tail_color"
    );

    /**
     * The model is built from a sanitized copy, so the selection passed in is never changed. Scale
     * starts at 1.0 and is clamped into the asset's range, and the skin color doubles as the base
     * model's gradient id.
     */
    private Model buildModel(FursuitSelection selection) {
        ModelAsset asset = ModelAsset.getAssetMap().getAsset(MODEL_ASSET_ID);
        if (asset == null) {
            logger.at(Level.WARNING).log("Model asset not found: " + MODEL_ASSET_ID);
            return null;
        }
        FursuitSelection sanitized = sanitize(selection.copy());
        float scale = clampScale(1.0F, asset.getMinScale(), asset.getMaxScale());
        ModelAttachment[] attachments = buildAttachments(sanitized);
        return createModelCompat(asset, scale, attachments, sanitized.getSkinColor());
    }

    // Uses whichever Model constructor the running server provides (with or without sitting/sleeping offsets).
    private Model createModelCompat(ModelAsset asset, float scale, ModelAttachment[] attachments, String skinColor) {
        // If several constructors fit one shape the last one seen is kept. The 22-argument shape
        // is preferred when both are present.
        Constructor<?> legacyConstructor = null;
        Constructor<?> modernConstructor = null;
        for (Constructor<?> constructor : Model.class.getConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (isLegacyModelConstructor(parameters)) {
                legacyConstructor = constructor;
            } else if (isModernModelConstructor(parameters)) {
                modernConstructor = constructor;
            }
        }
        try {
            if (modernConstructor != null) {
                // These offsets are read reflectively and default to 0 when the getter is absent
                // or returns something other than a Number.
                float sittingOffset = invokeOptionalFloatGetter(asset, "getSittingOffset", 0.0F);
                float sleepingOffset = invokeOptionalFloatGetter(asset, "getSleepingOffset", 0.0F);
                // Arguments must follow the constructor's parameter order exactly; the two extra
                // floats sit at positions 11 and 12, right after the crouch offset. The empty map
                // fills the Map parameter at position 2.
                return (Model) modernConstructor.newInstance(
                        asset.getId(),
                        scale,
                        new LinkedHashMap<>(),
                        attachments,
                        asset.getBoundingBox(),
                        asset.getModel(),
                        asset.getTexture(),
                        GRADIENT_SET_SKIN,
                        skinColor,
                        asset.getEyeHeight(),
                        asset.getCrouchOffset(),
                        sittingOffset,
                        sleepingOffset,
                        asset.getAnimationSetMap(),
                        asset.getCamera(),
                        asset.getLight(),
                        asset.getParticles(),
                        asset.getTrails(),
                        asset.getPhysicsValues(),
                        asset.getDetailBoxes(),
                        asset.getPhobia(),
                        asset.getPhobiaModelAssetId()
                );
            }
            // Same argument list as above without the sitting and sleeping offsets.
            if (legacyConstructor != null) {
                return (Model) legacyConstructor.newInstance(
                        asset.getId(),
                        scale,
                        new LinkedHashMap<>(),
                        attachments,
                        asset.getBoundingBox(),
                        asset.getModel(),
                        asset.getTexture(),
                        GRADIENT_SET_SKIN,
                        skinColor,
                        asset.getEyeHeight(),
                        asset.getCrouchOffset(),
                        asset.getAnimationSetMap(),
                        asset.getCamera(),
                        asset.getLight(),
                        asset.getParticles(),
                        asset.getTrails(),
                        asset.getPhysicsValues(),
                        asset.getDetailBoxes(),
                        asset.getPhobia(),
                        asset.getPhobiaModelAssetId()
                );
            }
        } catch (ReflectiveOperationException exception) {
            // Covers failures from newInstance itself, including an exception thrown inside the
            // constructor.
            logger.at(Level.SEVERE).withCause(exception).log("Failed to create model for fursuit selection.");
            return null;
        }
        // Reached only when no public constructor fits either shape.
        logger.at(Level.SEVERE).log("Unsupported Model constructor signature. Update the plugin for this Hytale version.");
        return null;
    }

    /**
     * Only the first four parameter types are checked; the rest are assumed from position.
     */
    private boolean isLegacyModelConstructor(Class<?>[] parameters) {
        return parameters.length == 20
                && parameters[0] == String.class
                && parameters[1] == float.class
                && Map.class.isAssignableFrom(parameters[2])
                && parameters[3] == ModelAttachment[].class;
    }

    /**
     * Same first four checks as the 20-argument shape, plus two float parameters at positions 11
     * and 12.
     */
    private boolean isModernModelConstructor(Class<?>[] parameters) {
        return parameters.length == 22
                && parameters[0] == String.class
                && parameters[1] == float.class
                && Map.class.isAssignableFrom(parameters[2])
                && parameters[3] == ModelAttachment[].class
                && parameters[11] == float.class
                && parameters[12] == float.class;
    }

    /**
     * Uses getMethod, so only public no-argument getters are found. A missing method falls back,
     * and so does a null return, since instanceof is false for null.
     */
    private float invokeOptionalFloatGetter(ModelAsset asset, String methodName, float fallback) {
        try {
            Method method = asset.getClass().getMethod(methodName);
            Object value = method.invoke(asset);
            if (!(value instanceof Number number)) {
                return fallback;
            }
            return number.floatValue();
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Order is fixed: the mouth first, then eyes, eyebrows, makeup, hair, horns, head fur, ears,
     * snout, beard, back fur, tail, and the dress categories in catalog order. A selected option
     * missing from the catalog is skipped. Beard and dress also need both paths set, while the
     * other parts only need one of the two.
     */
    private ModelAttachment[] buildAttachments(FursuitSelection selection) {
        List<ModelAttachment> attachments = new ArrayList<>();
        attachments.add(new ModelAttachment(null, DEFAULT_MOUTH_TEXTURE, GRADIENT_SET_SKIN, selection.getSkinColor(), 1.0));
        FursuitCatalog.AttachmentOption eyes = catalog.findEyesTexture(selection.getEyesTexture());
        if (eyes != null) {
            addAttachment(attachments, eyes.getModelPath(), eyes.getTexturePath(), GRADIENT_SET_EYES, selection.getEyesColor());
        }
        FursuitCatalog.AttachmentOption eyebrows = catalog.findEyebrowsTexture(selection.getEyebrowsTexture());
        if (eyebrows != null) {
            addAttachment(attachments, eyebrows.getModelPath(), eyebrows.getTexturePath(), GRADIENT_SET_HAIR, selection.getEyebrowsColor());
        }
        FursuitCatalog.AttachmentOption makeup = catalog.findMakeupStyle(selection.getMakeupStyle());
        if (makeup != null) {
            addAttachment(attachments, makeup.getModelPath(), makeup.getTexturePath(), GRADIENT_SET_HAIR, selection.getMakeupColor());
        }
        FursuitCatalog.AttachmentOption hair = catalog.findHairStyle(selection.getHairStyle());
        if (hair != null) {
            addAttachment(attachments, hair.getModelPath(), hair.getTexturePath(), GRADIENT_SET_HAIR, selection.getHairColor());
        }
        FursuitCatalog.AttachmentOption horns = catalog.findHornsStyle(selection.getHornsStyle());
        if (horns != null) {
            addAttachment(attachments, horns.getModelPath(), horns.getTexturePath(), GRADIENT_SET_HAIR, selection.getHornsColor());
        }
        FursuitCatalog.AttachmentOption headFur = catalog.findHeadFurStyle(selection.getHeadFurStyle());
        if (headFur != null) {
            addAttachment(attachments, headFur.getModelPath(), headFur.getTexturePath(), GRADIENT_SET_SKIN, selection.getHeadFurColor());
        }
        FursuitCatalog.AttachmentOption ears = catalog.findEarsStyle(selection.getEarsStyle());
        if (ears != null) {
            addAttachment(attachments, ears.getModelPath(), ears.getTexturePath(), GRADIENT_SET_SKIN, selection.getEarsColor());
        }
        FursuitCatalog.AttachmentOption snout = catalog.findSnoutStyle(selection.getSnoutStyle());
        if (snout != null) {
            addAttachment(attachments, snout.getModelPath(), snout.getTexturePath(), GRADIENT_SET_SKIN, selection.getSnoutColor());
        }
        FursuitCatalog.AttachmentOption beard = catalog.findBeardStyle(selection.getBeardStyle());
        if (beard != null && beard.getModelPath() != null && beard.getTexturePath() != null) {
            addAttachment(attachments, beard.getModelPath(), beard.getTexturePath(), GRADIENT_SET_HAIR, selection.getBeardColor());
        }
        FursuitCatalog.AttachmentOption backFur = catalog.findBackFurStyle(selection.getBackFurStyle());
        if (backFur != null) {
            addAttachment(attachments, backFur.getModelPath(), backFur.getTexturePath(), GRADIENT_SET_SKIN, selection.getBackFurColor());
        }
        FursuitCatalog.AttachmentOption tail = catalog.findTailStyle(selection.getTailStyle());
        if (tail != null) {
            addAttachment(attachments, tail.getModelPath(), tail.getTexturePath(), GRADIENT_SET_SKIN, selection.getTailColor());
        }
        // Unlike the FurCode and YAML writers, this loop does not skip categories without a key.
        for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
            String styleId = selection.getDressStyle(category.getId());
            FursuitCatalog.AttachmentOption dress = catalog.findDressStyle(category.getId(), styleId);
            if (dress == null || dress.getModelPath() == null || dress.getTexturePath() == null) {
                continue;
            }
            String color = selection.getDressColor(category.getId());
            addAttachment(attachments, dress.getModelPath(), dress.getTexturePath(), GRADIENT_SET_DRESS, color);
        }
        return attachments.toArray(new ModelAttachment[0]);
    }

    /**
     * Skips only when both paths are null, so an attachment may carry a model without a texture or
     * a texture without a model.
     */
    private void addAttachment(List<ModelAttachment> attachments, String model, String texture, String gradientSet, String gradientId) {
        if (model == null && texture == null) {
            return;
        }
        attachments.add(new ModelAttachment(model, texture, gradientSet, gradientId, 1.0));
    }

    /**
     * A bound that is NaN or not above zero is ignored. Example: 1.0 with min 1.2 and max 0 gives
     * 1.2, because the max is dropped; with min 0.5 and max 0.8 it gives 0.8.
     */
    private float clampScale(float value, float min, float max) {
        float clamped = value;
        if (!Float.isNaN(min) && min > 0.0F) {
            clamped = Math.max(min, clamped);
        }
        if (!Float.isNaN(max) && max > 0.0F) {
            clamped = Math.min(max, clamped);
        }
        return clamped;
    }

    /**
     * Mutates and returns the object it is given, so callers pass copies; null yields a fresh
     * default. Each style whose catalog lookup fails and each color that is null or absent from
     * its list, compared case-sensitively, is replaced. The enabled flag is left as it is. A new
     * default selection is created for each field that needs a fallback.
     */
    private FursuitSelection sanitize(FursuitSelection selection) {
        if (selection == null) {
            return catalog.createDefaultSelection();
        }
        // Skin color is fixed first because head fur, ears, snout, back fur and tail colors fall
        // back to it rather than to the default.
        if (selection.getSkinColor() == null || !FursuitCatalog.SKIN_COLORS.contains(selection.getSkinColor())) {
            selection.setSkinColor(catalog.createDefaultSelection().getSkinColor());
        }
        if (catalog.findEyesTexture(selection.getEyesTexture()) == null) {
            selection.setEyesTexture(catalog.createDefaultSelection().getEyesTexture());
        }
        if (selection.getEyesColor() == null || !FursuitCatalog.EYE_COLORS.contains(selection.getEyesColor())) {
            selection.setEyesColor(catalog.createDefaultSelection().getEyesColor());
        }
        if (catalog.findEyebrowsTexture(selection.getEyebrowsTexture()) == null) {
            selection.setEyebrowsTexture(catalog.createDefaultSelection().getEyebrowsTexture());
        }
        if (selection.getEyebrowsColor() == null || !FursuitCatalog.HAIR_COLORS.contains(selection.getEyebrowsColor())) {
            selection.setEyebrowsColor(catalog.createDefaultSelection().getEyebrowsColor());
        }
        if (catalog.findMakeupStyle(selection.getMakeupStyle()) == null) {
            selection.setMakeupStyle(catalog.createDefaultSelection().getMakeupStyle());
        }
        if (selection.getMakeupColor() == null || !FursuitCatalog.HAIR_COLORS.contains(selection.getMakeupColor())) {
            selection.setMakeupColor(catalog.createDefaultSelection().getMakeupColor());
        }
        if (catalog.findHairStyle(selection.getHairStyle()) == null) {
            selection.setHairStyle(catalog.createDefaultSelection().getHairStyle());
        }
        if (selection.getHairColor() == null || !FursuitCatalog.HAIR_COLORS.contains(selection.getHairColor())) {
            selection.setHairColor(catalog.createDefaultSelection().getHairColor());
        }
        if (catalog.findHornsStyle(selection.getHornsStyle()) == null) {
            selection.setHornsStyle(catalog.createDefaultSelection().getHornsStyle());
        }
        if (selection.getHornsColor() == null || !FursuitCatalog.HAIR_COLORS.contains(selection.getHornsColor())) {
            selection.setHornsColor(catalog.createDefaultSelection().getHornsColor());
        }
        if (catalog.findHeadFurStyle(selection.getHeadFurStyle()) == null) {
            selection.setHeadFurStyle(catalog.createDefaultSelection().getHeadFurStyle());
        }
        if (selection.getHeadFurColor() == null || !FursuitCatalog.SKIN_COLORS.contains(selection.getHeadFurColor())) {
            selection.setHeadFurColor(selection.getSkinColor());
        }
        if (catalog.findEarsStyle(selection.getEarsStyle()) == null) {
            selection.setEarsStyle(catalog.createDefaultSelection().getEarsStyle());
        }
        if (selection.getEarsColor() == null || !FursuitCatalog.SKIN_COLORS.contains(selection.getEarsColor())) {
            selection.setEarsColor(selection.getSkinColor());
        }
        if (catalog.findSnoutStyle(selection.getSnoutStyle()) == null) {
            selection.setSnoutStyle(catalog.createDefaultSelection().getSnoutStyle());
        }
        if (selection.getSnoutColor() == null || !FursuitCatalog.SKIN_COLORS.contains(selection.getSnoutColor())) {
            selection.setSnoutColor(selection.getSkinColor());
        }
        if (catalog.findBeardStyle(selection.getBeardStyle()) == null) {
            selection.setBeardStyle(catalog.createDefaultSelection().getBeardStyle());
        }
        if (selection.getBeardColor() == null || !FursuitCatalog.HAIR_COLORS.contains(selection.getBeardColor())) {
            selection.setBeardColor(catalog.createDefaultSelection().getBeardColor());
        }
        if (catalog.findBackFurStyle(selection.getBackFurStyle()) == null) {
            selection.setBackFurStyle(catalog.createDefaultSelection().getBackFurStyle());
        }
        if (selection.getBackFurColor() == null || !FursuitCatalog.SKIN_COLORS.contains(selection.getBackFurColor())) {
            selection.setBackFurColor(selection.getSkinColor());
        }
        if (catalog.findTailStyle(selection.getTailStyle()) == null) {
            selection.setTailStyle(catalog.createDefaultSelection().getTailStyle());
        }
        if (selection.getTailColor() == null || !FursuitCatalog.SKIN_COLORS.contains(selection.getTailColor())) {
            selection.setTailColor(selection.getSkinColor());
        }
        // Dress categories are checked here even when they have no key.
        for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
            String styleId = selection.getDressStyle(category.getId());
            if (catalog.findDressStyle(category.getId(), styleId) == null) {
                selection.setDressStyle(category.getId(), catalog.createDefaultSelection().getDressStyle(category.getId()));
            }
            String color = selection.getDressColor(category.getId());
            if (color == null || !FursuitCatalog.DRESS_COLORS.contains(color)) {
                selection.setDressColor(category.getId(), catalog.createDefaultSelection().getDressColor(category.getId()));
            }
        }
        return selection;
    }

    // Minimal YAML reader for the "players:" section; entries without an "enabled" key default to enabled.
    private void loadFromDisk() {
        try {
            // The directory is created up front so later saveToDisk writes have somewhere to go; a
            // failure is logged and loading goes on.
            Files.createDirectories(dataPath.getParent());
        } catch (IOException exception) {
            logger.at(Level.WARNING).withCause(exception).log("Failed to create data directory: " + dataPath.getParent());
        }
        // No file means an empty map; defaults are created per player on first lookup.
        if (!Files.exists(dataPath)) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(dataPath, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.at(Level.WARNING).withCause(exception).log("Failed to read " + dataPath.getFileName());
            return;
        }
        boolean inPlayers = false;
        String currentUuid = null;
        FursuitSelection currentSelection = null;
        boolean currentEnabledSeen = false;
        // Once "players:" has been seen at indent 0 the reader stays in that section; later lines
        // at indents other than 2 or 4 and deeper are ignored.
        for (String line : lines) {
            String cleaned = stripComments(line);
            if (cleaned.trim().isEmpty()) {
                continue;
            }
            int indent = countIndent(cleaned);
            String trimmed = cleaned.trim();
            if (indent == 0 && trimmed.startsWith("players:")) {
                inPlayers = true;
                currentUuid = null;
                currentSelection = null;
                continue;
            }
            if (!inPlayers) {
                continue;
            }
            // A line at indent exactly 2 ending in ':' opens a new player, and the previous one is
            // set enabled if it had no enabled key. UUID.fromString throws on a malformed key and
            // nothing here catches it. Entries are stored unsanitized; getOrCreateSelection
            // sanitizes the copy it returns.
            if (indent == 2 && trimmed.endsWith(":")) {
                if (currentSelection != null && !currentEnabledSeen) {
                    currentSelection.setEnabled(true);
                }
                String uuid = unquote(trimmed.substring(0, trimmed.length() - 1).trim());
                currentUuid = uuid;
                currentSelection = new FursuitSelection();
                currentEnabledSeen = false;
                selections.put(UUID.fromString(uuid), currentSelection);
                continue;
            }
            // Lines at indent 4 or more are key: value pairs split at the first colon; the key is
            // lowercased and the value unquoted. A value written as null is read back as the
            // string "null", which sanitize later replaces because it matches no catalog entry.
            if (indent >= 4 && currentUuid != null && currentSelection != null) {
                int colon = trimmed.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String key = trimmed.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = unquote(trimmed.substring(colon + 1).trim());
                if ("enabled".equals(key)) {
                    currentEnabledSeen = true;
                }
                applySelectionValue(currentSelection, key, value);
            }
        }
        if (currentSelection != null && !currentEnabledSeen) {
            currentSelection.setEnabled(true);
        }
    }

    /**
     * Colors are stored as read. Style values are mapped to the canonical option id when any
     * option matches and kept raw otherwise, so sanitize can replace them later. Keys it does not
     * know are ignored unless they start with dress_.
     */
    private void applySelectionValue(FursuitSelection selection, String key, String value) {
        switch (key) {
            case "skin_color" -> selection.setSkinColor(value);
            case "eyes_texture" -> selection.setEyesTexture(resolveOptionIdOrRaw(catalog.getEyesTextures(), value));
            case "eyes_color" -> selection.setEyesColor(value);
            case "eyebrows_texture" -> selection.setEyebrowsTexture(resolveOptionIdOrRaw(catalog.getEyebrowsTextures(), value));
            case "eyebrows_color" -> selection.setEyebrowsColor(value);
            case "makeup_style" -> selection.setMakeupStyle(resolveOptionIdOrRaw(catalog.getMakeupStyles(), value));
            case "makeup_color" -> selection.setMakeupColor(value);
            case "hair_style" -> selection.setHairStyle(resolveOptionIdOrRaw(catalog.getHairStyles(), value));
            case "hair_color" -> selection.setHairColor(value);
            case "horns_style" -> selection.setHornsStyle(resolveOptionIdOrRaw(catalog.getHornsStyles(), value));
            case "horns_color" -> selection.setHornsColor(value);
            case "head_fur_style" -> selection.setHeadFurStyle(resolveOptionIdOrRaw(catalog.getHeadFurStyles(), value));
            case "head_fur_color" -> selection.setHeadFurColor(value);
            case "ears_style" -> selection.setEarsStyle(resolveOptionIdOrRaw(catalog.getEarsStyles(), value));
            case "ears_color" -> selection.setEarsColor(value);
            case "snout_style" -> selection.setSnoutStyle(resolveOptionIdOrRaw(catalog.getSnoutStyles(), value));
            case "snout_color" -> selection.setSnoutColor(value);
            case "beard_style" -> selection.setBeardStyle(resolveOptionIdOrRaw(catalog.getBeardStyles(), value));
            case "beard_color" -> selection.setBeardColor(value);
            case "back_fur_style" -> selection.setBackFurStyle(resolveOptionIdOrRaw(catalog.getBackFurStyles(), value));
            case "back_fur_color" -> selection.setBackFurColor(value);
            case "tail_style" -> selection.setTailStyle(resolveOptionIdOrRaw(catalog.getTailStyles(), value));
            case "tail_color" -> selection.setTailColor(value);
            case "enabled" -> selection.setEnabled(parseBoolean(value));
            default -> {
                if (key.startsWith("dress_")) {
                    applyDressValue(selection, key, value);
                }
            }
        }
    }

    /**
     * Example: "dress_shirt_color" leaves "shirt_color", the suffix is removed to give "shirt",
     * and the catalog maps that key to a category id. Keys whose category is unknown are dropped.
     * Keys arrive lowercased from loadFromDisk.
     */
    private void applyDressValue(FursuitSelection selection, String key, String value) {
        if (key.length() <= "dress_".length()) {
            return;
        }
        String rest = key.substring("dress_".length());
        if (rest.endsWith("_style")) {
            String categoryKey = rest.substring(0, rest.length() - "_style".length());
            String categoryId = catalog.getDressCategoryIdByKey(categoryKey);
            if (categoryId != null) {
                FursuitCatalog.DressCategory category = findDressCategory(categoryId);
                // A style for a known key whose category is not in the list is matched against an
                // empty list and kept raw.
                selection.setDressStyle(categoryId, resolveOptionIdOrRaw(category == null ? List.of() : category.getOptions(), value));
            }
        } else if (rest.endsWith("_color")) {
            String categoryKey = rest.substring(0, rest.length() - "_color".length());
            String categoryId = catalog.getDressCategoryIdByKey(categoryKey);
            if (categoryId != null) {
                selection.setDressColor(categoryId, value);
            }
        }
    }

    /**
     * Used when loading from disk, where an unmatched value is kept rather than rejected as in
     * parseFurCode.
     */
    private String resolveOptionIdOrRaw(List<FursuitCatalog.AttachmentOption> options, String value) {
        String resolved = resolveOptionId(options, value);
        return resolved == null ? value : resolved;
    }

    /**
     * Linear search by exact id; null when no category has it.
     */
    private FursuitCatalog.DressCategory findDressCategory(String categoryId) {
        for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
            if (category.getId().equals(categoryId)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Rebuilds the whole file from the map on every call and overwrites it in place. Both callers
     * are synchronized, so the map is iterated under the lock. The layout matches loadFromDisk:
     * "players:" at column 0, each UUID at two spaces, fields at four. Dress categories without a
     * key are left out, and a failed write is only logged.
     */
    private void saveToDisk() {
        StringBuilder builder = new StringBuilder();
        builder.append("players:\n");
        for (Map.Entry<UUID, FursuitSelection> entry : selections.entrySet()) {
            FursuitSelection selection = entry.getValue();
            builder.append("  ").append(entry.getKey()).append(":\n");
            builder.append("    skin_color: ").append(formatYamlString(selection.getSkinColor())).append("\n");
            builder.append("    eyes_texture: ").append(formatYamlString(selection.getEyesTexture())).append("\n");
            builder.append("    eyes_color: ").append(formatYamlString(selection.getEyesColor())).append("\n");
            builder.append("    eyebrows_texture: ").append(formatYamlString(selection.getEyebrowsTexture())).append("\n");
            builder.append("    eyebrows_color: ").append(formatYamlString(selection.getEyebrowsColor())).append("\n");
            builder.append("    makeup_style: ").append(formatYamlString(selection.getMakeupStyle())).append("\n");
            builder.append("    makeup_color: ").append(formatYamlString(selection.getMakeupColor())).append("\n");
            builder.append("    hair_style: ").append(formatYamlString(selection.getHairStyle())).append("\n");
            builder.append("    hair_color: ").append(formatYamlString(selection.getHairColor())).append("\n");
            builder.append("    horns_style: ").append(formatYamlString(selection.getHornsStyle())).append("\n");
            builder.append("    horns_color: ").append(formatYamlString(selection.getHornsColor())).append("\n");
            builder.append("    head_fur_style: ").append(formatYamlString(selection.getHeadFurStyle())).append("\n");
            builder.append("    head_fur_color: ").append(formatYamlString(selection.getHeadFurColor())).append("\n");
            builder.append("    ears_style: ").append(formatYamlString(selection.getEarsStyle())).append("\n");
            builder.append("    ears_color: ").append(formatYamlString(selection.getEarsColor())).append("\n");
            builder.append("    snout_style: ").append(formatYamlString(selection.getSnoutStyle())).append("\n");
            builder.append("    snout_color: ").append(formatYamlString(selection.getSnoutColor())).append("\n");
            builder.append("    beard_style: ").append(formatYamlString(selection.getBeardStyle())).append("\n");
            builder.append("    beard_color: ").append(formatYamlString(selection.getBeardColor())).append("\n");
            builder.append("    back_fur_style: ").append(formatYamlString(selection.getBackFurStyle())).append("\n");
            builder.append("    back_fur_color: ").append(formatYamlString(selection.getBackFurColor())).append("\n");
            builder.append("    tail_style: ").append(formatYamlString(selection.getTailStyle())).append("\n");
            builder.append("    tail_color: ").append(formatYamlString(selection.getTailColor())).append("\n");
            for (FursuitCatalog.DressCategory category : catalog.getDressCategories()) {
                String key = catalog.getDressCategoryKey(category.getId());
                if (key == null) {
                    continue;
                }
                builder.append("    dress_").append(key).append("_style: ")
                        .append(formatYamlString(selection.getDressStyle(category.getId())))
                        .append("\n");
                builder.append("    dress_").append(key).append("_color: ")
                        .append(formatYamlString(selection.getDressColor(category.getId())))
                        .append("\n");
            }
            // Written for every player; without it the loader would treat the entry as enabled.
            builder.append("    enabled: ").append(selection.isEnabled()).append("\n");
        }
        try {
            Files.writeString(dataPath, builder.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.at(Level.WARNING).withCause(exception).log("Failed to write " + dataPath.getFileName());
        }
    }

    /**
     * Everything from the first hash outside double quotes on is dropped. Inside quotes a
     * backslash escapes the next character, as formatYamlString writes them.
     */
    private String stripComments(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            // Skipping the escaped character keeps an escaped quote from ending the quoted part.
            // Single quotes are not tracked, so a '#' inside single quotes still starts a comment.
            if (quoted && ch == '\\') {
                i++;
            } else if (ch == '"') {
                quoted = !quoted;
            } else if (ch == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    // Tabs count as two spaces of indentation.
    private int countIndent(String line) {
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == ' ') {
                count++;
                continue;
            }
            if (ch == '\t') {
                count += 2;
                continue;
            }
            break;
        }
        return count;
    }

    /**
     * Removes one matching pair of outer quotes, single or double, and inside double quotes undoes
     * the escapes of formatYamlString. A mismatched pair or a one-character value is returned
     * unchanged.
     */
    private String unquote(String value) {
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                String inner = value.substring(1, value.length() - 1);
                // The pattern turns a backslash plus any character into that character, so an
                // escaped quote becomes a quote and a doubled backslash becomes one. Single-quoted
                // values are returned without escape handling.
                return first == '"' ? inner.replaceAll("\\\\(.)", "$1") : inner;
            }
        }
        return value;
    }

    /**
     * Null or blank values become the bare word null. A value is quoted when it holds whitespace,
     * ':', '#', or a quote of either kind; otherwise it is written as is.
     */
    private String formatYamlString(String value) {
        if (value == null || value.isBlank()) {
            return "null";
        }
        boolean needsQuotes = false;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isWhitespace(ch) || ch == ':' || ch == '#' || ch == '"' || ch == '\'') {
                needsQuotes = true;
                break;
            }
        }
        if (!needsQuotes) {
            return value;
        }
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslashes just added. Example: a b"c is written as "a b\"c" in double quotes.
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + escaped + "\"";
    }

    /**
     * Accepts true, yes, 1 or on, ignoring case and surrounding spaces; anything else, null
     * included, is false.
     */
    private boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        String cleaned = value.trim().toLowerCase(Locale.ROOT);
        return cleaned.equals("true") || cleaned.equals("yes") || cleaned.equals("1") || cleaned.equals("on");
    }
}
