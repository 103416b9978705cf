/*
 * Builds an in-memory catalog of character customization options by scanning the asset files
 * packaged with this code. It covers eye, eyebrow, makeup, hair, horn, fur, ear, snout, beard and
 * tail assets, plus cosmetic categories. load indexes every asset path once through AssetIndex.
 * Each category loader then pairs .blockymodel files with .png textures by folder layout and
 * file-name rules, making each pair an AttachmentOption with an id, a readable label and paths
 * relative to Common/. The constructor freezes those lists and indexes them by id, after which the
 * catalog only serves option lists, id lookups and a default FursuitSelection whose preferred
 * names fall back to the first available entry.
 */
package com.zenmerix.fursuit.model;

import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public class FursuitCatalog {
    /**
     * Allowed skin color names, immutable like the other color lists. pickValue returns the first
     * entry when a preferred default is absent, and the words in these names also feed the color
     * tokens used to recognise color-only texture names.
     */
    public static final List<String> SKIN_COLORS = List.of(
        "Black",
        "Blue",
        "Brown",
        "Charcoal",
        "Cream",
        "Green",
        "Grey",
        "Lime",
        "Orange",
        "Pink",
        "Purple",
        "Red",
        "Turquoise",
        "White",
        "Yellow"
    );

    /**
     * Eye color names, used here for the default eye color and as a source of color words in
     * buildColorTokens.
     */
    public static final List<String> EYE_COLORS = List.of(
        "Black",
        "Blond",
        "Blue",
        "BlueLight",
        "Brown",
        "BrownDark",
        "BrownLight",
        "Green",
        "GreenLight",
        "Grey",
        "Honey",
        "Orange",
        "Pink",
        "Purple",
        "Red",
        "RedDark",
        "Turquoise",
        "White"
    );

    /**
     * Hair color names, also used here for the eyebrow, makeup, horns and beard color defaults.
     * Compound names such as BrownSemiDark split into the tokens brown, semi and dark, so those
     * words count as colors in isDressColorLabel.
     */
    public static final List<String> HAIR_COLORS = List.of(
        "Black",
        "Blond",
        "BlondCaramel",
        "BlondPlatinum",
        "BlondSand",
        "Blue",
        "Blue_Anthracite",
        "BlueDark",
        "BlueLight",
        "Brown",
        "BrownDark",
        "BrownDarker",
        "BrownLight",
        "BrownSemiDark",
        "BrownSemiLight",
        "Bubblegum",
        "Copper",
        "Green",
        "Grey",
        "GreyAsh",
        "GreyPurple",
        "Lavender",
        "Pink",
        "PinkBerry",
        "PitchBlack",
        "Purple",
        "Red",
        "RedDark",
        "Turquoise",
        "White"
    );

    /**
     * Cosmetic color names. Besides supplying the default cosmetic color, they define color
     * variants: a texture or option label that normalizes to one of these is dropped from the
     * style lists. For example, Orange_Tan and "orange tan" both become orangetan.
     */
    public static final List<String> DRESS_COLORS = List.of(
        "Black",
        "Blue",
        "BlueDark",
        "Brown",
        "BrownDark",
        "Green",
        "Grey",
        "Lime",
        "Orange",
        "Orange_Tan",
        "Pink",
        "Purple",
        "Red",
        "Turquoise",
        "Violet",
        "White",
        "Yellow"
    );

    /**
     * Preferred defaults for createDefaultSelection. None of them has to exist in the assets,
     * because each goes through pickValue or pickOptionId, which fall back to the first entry of
     * the list when the name is not found.
     */
    private static final String DEFAULT_SKIN_COLOR = "Yellow";
    private static final String DEFAULT_EYE_TEXTURE = "Greyscale_Large";
    private static final String DEFAULT_EYE_COLOR = "Brown";
    private static final String DEFAULT_EYEBROWS_TEXTURE = "Medium_Greyscale";
    private static final String DEFAULT_EYEBROWS_COLOR = "Brown";
    private static final String DEFAULT_HAIR_STYLE = "MorningLong";
    private static final String DEFAULT_HAIR_COLOR = "Blue";
    private static final String DEFAULT_HORNS_STYLE = "None";
    /**
     * Defaults containing a slash are option ids as built by resolveModelTextures: the model path
     * below the category root without its extension. For example,
     * .../Body_Attachments/Ears/Corgi/Attachment_Corgi_Ears.blockymodel gives
     * Corgi/Attachment_Corgi_Ears.
     */
    private static final String DEFAULT_EARS_STYLE = "Corgi/Attachment_Corgi_Ears";
    private static final String DEFAULT_SNOUT_STYLE = "Corgi/Attachment_Corgi_Snout";
    private static final String DEFAULT_TAIL_STYLE = "Fox/Attachment_Fox_Tail";
    private static final String DEFAULT_DRESS_STYLE = "None";
    private static final String DEFAULT_DRESS_COLOR = "Black";

    /**
     * Each option list is paired with a map from option id to option, built once in the
     * constructor. The list keeps load order, with a None entry first where the loader adds one.
     * When ids repeat, the list keeps every entry but the map holds only the last.
     */
    private final List<AttachmentOption> eyesTextures;
    private final Map<String, AttachmentOption> eyesTextureById;
    private final List<AttachmentOption> eyebrowsTextures;
    private final Map<String, AttachmentOption> eyebrowsTextureById;
    private final List<AttachmentOption> makeupStyles;
    private final Map<String, AttachmentOption> makeupStyleById;
    private final List<AttachmentOption> hairStyles;
    private final Map<String, AttachmentOption> hairStyleById;
    private final List<AttachmentOption> hornsStyles;
    private final Map<String, AttachmentOption> hornsStyleById;
    private final List<AttachmentOption> headFurStyles;
    private final Map<String, AttachmentOption> headFurStyleById;
    private final List<AttachmentOption> earsStyles;
    private final Map<String, AttachmentOption> earsStyleById;
    private final List<AttachmentOption> snoutStyles;
    private final Map<String, AttachmentOption> snoutStyleById;
    private final List<AttachmentOption> beardStyles;
    private final Map<String, AttachmentOption> beardStyleById;
    private final List<AttachmentOption> backFurStyles;
    private final Map<String, AttachmentOption> backFurStyleById;
    private final List<AttachmentOption> tailStyles;
    private final Map<String, AttachmentOption> tailStyleById;
    /**
     * Cosmetic categories, reachable by folder name through dressCategoryById and by a lowercase
     * underscore key through dressCategoryKeyToId, which maps the key back to the id.
     */
    private final List<DressCategory> dressCategories;
    private final Map<String, DressCategory> dressCategoryById;
    private final Map<String, String> dressCategoryKeyToId;

    /**
     * Receives the freshly built, mutable loader lists and exposes them through unmodifiable
     * views. The lists are not copied, so nothing may change them after this call, or a list and
     * its id map would no longer agree.
     */
    private FursuitCatalog(
        List<AttachmentOption> eyesTextures,
        List<AttachmentOption> eyebrowsTextures,
        List<AttachmentOption> makeupStyles,
        List<AttachmentOption> hairStyles,
        List<AttachmentOption> hornsStyles,
        List<AttachmentOption> headFurStyles,
        List<AttachmentOption> earsStyles,
        List<AttachmentOption> snoutStyles,
        List<AttachmentOption> beardStyles,
        List<AttachmentOption> backFurStyles,
        List<AttachmentOption> tailStyles,
        List<DressCategory> dressCategories
    ) {
        this.eyesTextures = Collections.unmodifiableList(eyesTextures);
        this.eyesTextureById = indexById(eyesTextures);
        this.eyebrowsTextures = Collections.unmodifiableList(eyebrowsTextures);
        this.eyebrowsTextureById = indexById(eyebrowsTextures);
        this.makeupStyles = Collections.unmodifiableList(makeupStyles);
        this.makeupStyleById = indexById(makeupStyles);
        this.hairStyles = Collections.unmodifiableList(hairStyles);
        this.hairStyleById = indexById(hairStyles);
        this.hornsStyles = Collections.unmodifiableList(hornsStyles);
        this.hornsStyleById = indexById(hornsStyles);
        this.headFurStyles = Collections.unmodifiableList(headFurStyles);
        this.headFurStyleById = indexById(headFurStyles);
        this.earsStyles = Collections.unmodifiableList(earsStyles);
        this.earsStyleById = indexById(earsStyles);
        this.snoutStyles = Collections.unmodifiableList(snoutStyles);
        this.snoutStyleById = indexById(snoutStyles);
        this.beardStyles = Collections.unmodifiableList(beardStyles);
        this.beardStyleById = indexById(beardStyles);
        this.backFurStyles = Collections.unmodifiableList(backFurStyles);
        this.backFurStyleById = indexById(backFurStyles);
        this.tailStyles = Collections.unmodifiableList(tailStyles);
        this.tailStyleById = indexById(tailStyles);
        this.dressCategories = Collections.unmodifiableList(dressCategories);
        this.dressCategoryById = indexDressCategories(dressCategories);
        this.dressCategoryKeyToId = indexDressCategoryKeys(dressCategories);
    }

    /**
     * Builds the whole catalog in one pass. The asset index is read once and shared by every
     * loader. If it cannot be read it is empty, and each category ends up with just its None entry
     * or with no entries at all. No loader reads another's output, so the order of these calls
     * does not matter.
     */
    public static FursuitCatalog load(Path serverRoot, HytaleLogger logger) {
        AssetIndex index = AssetIndex.build(serverRoot, logger);
        List<AttachmentOption> eyes = loadEyes(index, logger);
        List<AttachmentOption> eyebrows = loadEyebrows(index, logger);
        List<AttachmentOption> makeup = loadMakeup(index, logger);
        List<AttachmentOption> hair = loadHaircuts(index, logger);
        // Horns and ears take only models inside a subfolder of their root and get a None entry at
        // the front.
        List<AttachmentOption> horns = loadPairsFromSubfoldersWithNone(
            index,
            "Common/NPC/Intelligent/Fursuit/Body_Attachments/Horns/",
            logger
        );
        // Head fur and back fur share one folder. Head fur takes textures named Attachment_Fur*
        // but leaves out Attachment_Fur_Back*, which the back fur list takes, so a texture lands
        // in at most one of the two lists.
        List<AttachmentOption> headFur = loadNamedAttachmentWithNone(
            index,
            "Common/NPC/Intelligent/Fursuit/Body_Attachments/Fur/",
            "NPC/Intelligent/Fursuit/Body_Attachments/Fur/Attachment_Fur.blockymodel",
            "Attachment_Fur",
            "Attachment_Fur_Back",
            logger
        );
        List<AttachmentOption> ears = loadPairsFromSubfoldersWithNone(
            index,
            "Common/NPC/Intelligent/Fursuit/Body_Attachments/Ears/",
            logger
        );
        // Snouts use loadPairs, so models at any depth under the Faces root count and no None
        // entry is added. A default selection therefore gets a real snout whenever at least one
        // exists.
        List<AttachmentOption> snouts = loadPairs(
            index,
            "Common/NPC/Intelligent/Fursuit/Body_Attachments/Faces/",
            logger
        );
        List<AttachmentOption> beards = loadBeards(index, "Common/NPC/Intelligent/Fursuit/Body_Attachments/Beards/", logger);
        List<AttachmentOption> backFur = loadNamedAttachmentWithNone(
            index,
            "Common/NPC/Intelligent/Fursuit/Body_Attachments/Fur/",
            "NPC/Intelligent/Fursuit/Body_Attachments/Fur/Attachment_Fur_Back.blockymodel",
            "Attachment_Fur_Back",
            null,
            logger
        );
        List<AttachmentOption> tails = loadPairsWithNone(
            index,
            "Common/NPC/Intelligent/Fursuit/Body_Attachments/Tails/",
            logger
        );
        // Cosmetics are grouped by their first folder under Common/Cosmetics/, and each group
        // becomes a DressCategory.
        List<DressCategory> dresses = loadDressCategories(index, "Common/Cosmetics/", logger);
        return new FursuitCatalog(
            eyes,
            eyebrows,
            makeup,
            hair,
            horns,
            headFur,
            ears,
            snouts,
            beards,
            backFur,
            tails,
            dresses
        );
    }

    /**
     * Returns the unmodifiable view built in the constructor, so callers can read it but not
     * change it.
     */
    public List<AttachmentOption> getEyesTextures() {
        return eyesTextures;
    }

    /**
     * Exact, case-sensitive lookup by option id. Returns null for an unknown or null id, since no
     * option has a null id.
     */
    public AttachmentOption findEyesTexture(String id) {
        return eyesTextureById.get(id);
    }

    public List<AttachmentOption> getEyebrowsTextures() {
        return eyebrowsTextures;
    }

    public AttachmentOption findEyebrowsTexture(String id) {
        return eyebrowsTextureById.get(id);
    }

    public List<AttachmentOption> getMakeupStyles() {
        return makeupStyles;
    }

    public AttachmentOption findMakeupStyle(String id) {
        return makeupStyleById.get(id);
    }

    public List<AttachmentOption> getHairStyles() {
        return hairStyles;
    }

    public AttachmentOption findHairStyle(String id) {
        return hairStyleById.get(id);
    }

    public List<AttachmentOption> getHornsStyles() {
        return hornsStyles;
    }

    public AttachmentOption findHornsStyle(String id) {
        return hornsStyleById.get(id);
    }

    public List<AttachmentOption> getHeadFurStyles() {
        return headFurStyles;
    }

    public AttachmentOption findHeadFurStyle(String id) {
        return headFurStyleById.get(id);
    }

    public List<AttachmentOption> getEarsStyles() {
        return earsStyles;
    }

    public AttachmentOption findEarsStyle(String id) {
        return earsStyleById.get(id);
    }

    public List<AttachmentOption> getSnoutStyles() {
        return snoutStyles;
    }

    public AttachmentOption findSnoutStyle(String id) {
        return snoutStyleById.get(id);
    }

    public List<AttachmentOption> getBeardStyles() {
        return beardStyles;
    }

    public AttachmentOption findBeardStyle(String id) {
        return beardStyleById.get(id);
    }

    public List<AttachmentOption> getBackFurStyles() {
        return backFurStyles;
    }

    public AttachmentOption findBackFurStyle(String id) {
        return backFurStyleById.get(id);
    }

    public List<AttachmentOption> getTailStyles() {
        return tailStyles;
    }

    public AttachmentOption findTailStyle(String id) {
        return tailStyleById.get(id);
    }

    public List<DressCategory> getDressCategories() {
        return dressCategories;
    }

    /**
     * Two-level lookup: the category by its exact id, then the style within that category. Returns
     * null when either is unknown.
     */
    public AttachmentOption findDressStyle(String categoryId, String styleId) {
        DressCategory category = dressCategoryById.get(categoryId);
        if (category == null) {
            return null;
        }
        return category.findOption(styleId);
    }

    /**
     * Returns the normalized key only for a known category id, so Head_Wear gives head_wear while
     * an unknown id gives null.
     */
    public String getDressCategoryKey(String categoryId) {
        return dressCategoryById.containsKey(categoryId) ? toCategoryKey(categoryId) : null;
    }

    /**
     * Reverse of getDressCategoryKey. If two category ids normalize to the same key, the map holds
     * whichever came later in category order.
     */
    public String getDressCategoryIdByKey(String key) {
        return dressCategoryKeyToId.get(key);
    }

    /**
     * Fills every field of a new selection from the defaults, each resolved against the loaded
     * lists. A missing asset falls back to the list's first option, which is None for lists that
     * start with one, or to null when the list is empty. The fur, ear, snout and tail colors copy
     * the resolved skin color, so they must be set after it. Each cosmetic category gets a style
     * and a color keyed by its id, and the result is returned disabled.
     */
    public FursuitSelection createDefaultSelection() {
        FursuitSelection selection = new FursuitSelection();
        selection.setSkinColor(pickValue(DEFAULT_SKIN_COLOR, SKIN_COLORS));
        selection.setEyesTexture(pickOptionId(DEFAULT_EYE_TEXTURE, eyesTextures));
        selection.setEyesColor(pickValue(DEFAULT_EYE_COLOR, EYE_COLORS));
        selection.setEyebrowsTexture(pickOptionId(DEFAULT_EYEBROWS_TEXTURE, eyebrowsTextures));
        selection.setEyebrowsColor(pickValue(DEFAULT_EYEBROWS_COLOR, HAIR_COLORS));
        selection.setMakeupStyle(pickOptionId("None", makeupStyles));
        selection.setMakeupColor(pickValue("Brown", HAIR_COLORS));
        selection.setHairStyle(pickOptionId(DEFAULT_HAIR_STYLE, hairStyles));
        selection.setHairColor(pickValue(DEFAULT_HAIR_COLOR, HAIR_COLORS));
        selection.setHornsStyle(pickOptionId(DEFAULT_HORNS_STYLE, hornsStyles));
        selection.setHornsColor(pickValue("Brown", HAIR_COLORS));
        selection.setHeadFurStyle(pickOptionId("None", headFurStyles));
        selection.setHeadFurColor(selection.getSkinColor());
        selection.setEarsStyle(pickOptionId(DEFAULT_EARS_STYLE, earsStyles));
        selection.setEarsColor(selection.getSkinColor());
        selection.setSnoutStyle(pickOptionId(DEFAULT_SNOUT_STYLE, snoutStyles));
        selection.setSnoutColor(selection.getSkinColor());
        selection.setBeardStyle(pickOptionId("None", beardStyles));
        selection.setBeardColor(pickValue("Brown", HAIR_COLORS));
        selection.setBackFurStyle(pickOptionId("None", backFurStyles));
        selection.setBackFurColor(selection.getSkinColor());
        selection.setTailStyle(pickOptionId(DEFAULT_TAIL_STYLE, tailStyles));
        selection.setTailColor(selection.getSkinColor());
        for (DressCategory category : dressCategories) {
            selection.setDressStyle(category.getId(), pickOptionId(DEFAULT_DRESS_STYLE, category.getOptions()));
            selection.setDressColor(category.getId(), pickValue(DEFAULT_DRESS_COLOR, DRESS_COLORS));
        }
        selection.setEnabled(false);
        return selection;
    }

    /**
     * Maps category id to category in load order. The ids come from a case-insensitive TreeMap, so
     * they are distinct even ignoring case.
     */
    private static Map<String, DressCategory> indexDressCategories(List<DressCategory> categories) {
        Map<String, DressCategory> map = new LinkedHashMap<>();
        for (DressCategory category : categories) {
            map.put(category.getId(), category);
        }
        return map;
    }

    /**
     * Maps each category's normalized key back to its id. Keys can collide, for example Head Wear
     * and Head_Wear both give head_wear, and then the later category wins.
     */
    private static Map<String, String> indexDressCategoryKeys(List<DressCategory> categories) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DressCategory category : categories) {
            map.put(toCategoryKey(category.getId()), category.getId());
        }
        return map;
    }

    /**
     * Returns desired when the list contains it exactly (case-sensitive), otherwise the list's
     * first entry, or null for an empty list. For example, pickValue("Yellow", SKIN_COLORS)
     * returns Yellow, while pickValue("Gold", SKIN_COLORS) returns Black.
     */
    private static String pickValue(String desired, List<String> options) {
        if (desired != null && options.contains(desired)) {
            return desired;
        }
        if (!options.isEmpty()) {
            return options.get(0);
        }
        return null;
    }

    /**
     * Scans the options in order and returns the first whose id or label equals desired ignoring
     * case, or whose id does once _Greyscale and _Texture are removed. For example, desired Medium
     * matches an option with id Medium_Greyscale. With no match or a null desired it falls back to
     * the first option's id, and an empty list yields null. The result is always an id, never a
     * label.
     */
    private static String pickOptionId(String desired, List<AttachmentOption> options) {
        if (desired != null) {
            for (AttachmentOption option : options) {
                if (desired.equalsIgnoreCase(option.getId()) || desired.equalsIgnoreCase(option.getLabel())) {
                    return option.getId();
                }
                String normalized = normalizeId(option.getId());
                if (desired.equalsIgnoreCase(normalized)) {
                    return option.getId();
                }
            }
        }
        if (!options.isEmpty()) {
            return options.get(0).getId();
        }
        return null;
    }

    /**
     * Builds an id-to-option map that preserves list order. A repeated id overwrites the earlier
     * entry, so lookups find the last option with that id.
     */
    private static Map<String, AttachmentOption> indexById(List<AttachmentOption> options) {
        Map<String, AttachmentOption> map = new LinkedHashMap<>();
        for (AttachmentOption option : options) {
            map.put(option.getId(), option);
        }
        return map;
    }

    /**
     * Each eye texture becomes an option that shares the single eyes model. No None entry is
     * added.
     */
    private static List<AttachmentOption> loadEyes(AssetIndex index, HytaleLogger logger) {
        String eyesDir = "Common/NPC/Intelligent/Fursuit/Body_Attachments/Eyes/Eyes_Textures/";
        String modelPath = "NPC/Intelligent/Fursuit/Body_Attachments/Eyes/Eyes.blockymodel";
        return loadTextureOptions(index, eyesDir, modelPath, logger);
    }

    /**
     * Makeup gets None at index 0 ahead of its textures. Inserting works because
     * loadTextureOptions always returns a fresh ArrayList.
     */
    private static List<AttachmentOption> loadMakeup(AssetIndex index, HytaleLogger logger) {
        String dir = "Common/NPC/Intelligent/Fursuit/Body_Attachments/Makeup/";
        String modelPath = "NPC/Intelligent/Fursuit/Body_Attachments/Makeup/Attachment_Makeup.blockymodel";
        List<AttachmentOption> options = loadTextureOptions(index, dir, modelPath, logger);
        options.add(0, new AttachmentOption("None", "None", null, null));
        return options;
    }

    /**
     * Eyebrow options come from textures, not models: each png in the folder is one option whose
     * id is its file name without extension. There is no None entry, and a missing folder gives an
     * empty list.
     */
    private static List<AttachmentOption> loadEyebrows(AssetIndex index, HytaleLogger logger) {
        String dir = "Common/NPC/Intelligent/Fursuit/Body_Attachments/Eyebrows/";
        String defaultModel = "NPC/Intelligent/Fursuit/Body_Attachments/Eyebrows/Eyebrows_Medium.blockymodel";
        // Model names go into a case-insensitive sorted set so the search below tries them in a
        // stable order. modelByBase maps each exact name to its path for the name the search
        // returns.
        Set<String> modelBases = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> modelByBase = new HashMap<>();
        List<String> modelEntries = index.list(dir, ".blockymodel");
        for (String entry : modelEntries) {
            String base = stripExtension(getFileName(entry));
            modelBases.add(base);
            modelByBase.put(base, toAssetPath(entry));
        }
        List<AttachmentOption> options = new ArrayList<>();
        List<String> textureEntries = index.list(dir, ".png");
        for (String entry : textureEntries) {
            String textureBase = stripExtension(getFileName(entry));
            String lookupBase = normalizeId(textureBase);
            // Pair each texture with the model of the same base name, falling back to the default model.
            String modelBase = modelBases.stream()
                .filter(candidate -> normalizeId(candidate).equalsIgnoreCase(lookupBase))
                .findFirst()
                .orElse(null);
            // Example: texture Eyebrows_Thin_Greyscale.png normalizes to Eyebrows_Thin and takes
            // Eyebrows_Thin.blockymodel if that model exists; otherwise the option uses
            // Eyebrows_Medium.
            String modelPath = modelBase == null ? defaultModel : modelByBase.get(modelBase);
            options.add(new AttachmentOption(textureBase, prettify(textureBase), modelPath, toAssetPath(entry)));
        }
        return options;
    }

    /**
     * Builds a None-first list of textures from one folder, all sharing the given model. Matching
     * uses the lowercase file name: a texture is kept when it starts with textureBasePrefix (a
     * null prefix keeps all) and does not start with excludePrefix (null excludes nothing). Ids
     * are file names without extension, so Attachment_Fur_Spiky gets the label Fur Spiky.
     */
    private static List<AttachmentOption> loadNamedAttachmentWithNone(
        AssetIndex index,
        String dir,
        String modelPath,
        String textureBasePrefix,
        String excludePrefix,
        HytaleLogger logger
    ) {
        List<AttachmentOption> options = new ArrayList<>();
        options.add(new AttachmentOption("None", "None", null, null));
        // A missing folder still yields the None entry, so this loader never returns an empty
        // list.
        if (!index.hasPrefix(dir)) {
            return options;
        }
        String prefix = textureBasePrefix == null ? "" : textureBasePrefix.toLowerCase(Locale.ROOT);
        String exclude = excludePrefix == null ? null : excludePrefix.toLowerCase(Locale.ROOT);
        List<String> textures = index.list(dir, ".png");
        for (String entry : textures) {
            String base = stripExtension(getFileName(entry));
            String lower = base.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(prefix)) {
                continue;
            }
            if (exclude != null && lower.startsWith(exclude)) {
                continue;
            }
            options.add(new AttachmentOption(base, prettify(base), modelPath, toAssetPath(entry)));
        }
        return options;
    }

    /**
     * Makes one option per beard model that has a texture. Both maps are case-insensitive, so
     * Beard_Long.blockymodel pairs with beard_long_greyscale.png in preference to beard_long.png,
     * and a model with neither is skipped. Options follow the models' case-insensitive name order
     * after None.
     */
    private static List<AttachmentOption> loadBeards(AssetIndex index, String dir, HytaleLogger logger) {
        List<AttachmentOption> options = new ArrayList<>();
        options.add(new AttachmentOption("None", "None", null, null));
        Map<String, String> models = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> textures = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<String> modelEntries = index.list(dir, ".blockymodel");
        for (String entry : modelEntries) {
            models.put(stripExtension(getFileName(entry)), toAssetPath(entry));
        }
        List<String> textureEntries = index.list(dir, ".png");
        for (String entry : textureEntries) {
            textures.put(stripExtension(getFileName(entry)), toAssetPath(entry));
        }
        for (Map.Entry<String, String> entry : models.entrySet()) {
            String base = entry.getKey();
            String textureKey = textures.containsKey(base + "_Greyscale") ? (base + "_Greyscale") : base;
            String texturePath = textures.get(textureKey);
            if (texturePath == null) {
                continue;
            }
            options.add(new AttachmentOption(base, prettify(base), entry.getValue(), texturePath));
        }
        return options;
    }

    /**
     * Pairs every model under the root, at any depth, with its textures through
     * resolveModelTextures. Ids keep the subfolder path and no None entry is added. The result is
     * a fresh mutable list, which loadPairsWithNone relies on when it inserts at index 0.
     */
    private static List<AttachmentOption> loadPairs(AssetIndex index, String categoryRoot, HytaleLogger logger) {
        List<AttachmentOption> options = new ArrayList<>();
        if (!index.hasPrefix(categoryRoot)) {
            return options;
        }
        List<String> models = index.list(categoryRoot, ".blockymodel");
        for (String modelPath : models) {
            options.addAll(resolveModelTextures(modelPath, categoryRoot, index));
        }
        return options;
    }

    private static List<AttachmentOption> loadPairsWithNone(AssetIndex index, String categoryRoot, HytaleLogger logger) {
        List<AttachmentOption> options = loadPairs(index, categoryRoot, logger);
        options.add(0, new AttachmentOption("None", "None", null, null));
        return options;
    }

    /**
     * Same list as loadPairsFromSubfolders, with None inserted at index 0.
     */
    private static List<AttachmentOption> loadPairsFromSubfoldersWithNone(
        AssetIndex index,
        String categoryRoot,
        HytaleLogger logger
    ) {
        List<AttachmentOption> options = loadPairsFromSubfolders(index, categoryRoot, logger);
        options.add(0, new AttachmentOption("None", "None", null, null));
        return options;
    }

    /**
     * Works like loadPairs but restricted by folder. Only the immediate parent folder is compared
     * with the root, so models nested two or more levels deep are still included.
     */
    private static List<AttachmentOption> loadPairsFromSubfolders(
        AssetIndex index,
        String categoryRoot,
        HytaleLogger logger
    ) {
        List<AttachmentOption> options = new ArrayList<>();
        if (!index.hasPrefix(categoryRoot)) {
            return options;
        }
        List<String> models = index.list(categoryRoot, ".blockymodel");
        // This is the root without its trailing slash, the form getParent returns for a model
        // lying directly in it.
        String root = trimTrailingSlash(categoryRoot);
        for (String modelPath : models) {
            String parent = getParent(modelPath);
            if (parent == null) {
                continue;
            }
            // Models lying directly in the category root are skipped; only subfolders count.
            if (parent.equalsIgnoreCase(root)) {
                continue;
            }
            options.addAll(resolveModelTextures(modelPath, categoryRoot, index));
        }
        return options;
    }

    /**
     * Turns one model into options. It first looks in a folder named after the model plus
     * _Textures. The texture there matching the model name becomes the base option, with id equal
     * to the model path below categoryRoot. Every other texture in that folder becomes a variant
     * with id model|texture, except names that read as colors. categoryRoot must be a prefix of
     * modelPath, because ids are cut from the path by its length.
     */
    private static List<AttachmentOption> resolveModelTextures(
        String modelPath,
        String categoryRoot,
        AssetIndex index
    ) {
        List<AttachmentOption> options = new ArrayList<>();
        String modelBase = stripExtension(getFileName(modelPath));
        String parent = getParent(modelPath);
        if (parent == null) {
            return options;
        }
        // Example: root .../Tails/ and model .../Tails/Fox/Attachment_Fox_Tail.blockymodel look in
        // .../Tails/Fox/Attachment_Fox_Tail_Textures/. There, Attachment_Fox_Tail_Greyscale.png
        // yields id Fox/Attachment_Fox_Tail labeled Fox Tail, and Arctic.png yields
        // Fox/Attachment_Fox_Tail|Arctic labeled Arctic.
        String textureFolder = parent + "/" + modelBase + "_Textures/";
        // The listing goes by prefix, so pngs in folders below the _Textures folder are included
        // too, in sorted path order.
        List<String> textured = index.list(textureFolder, ".png");
        if (!textured.isEmpty()) {
            String modelId = stripExtension(modelPath.substring(categoryRoot.length()));
            // Only the first matching texture in sorted order becomes the base option. The break
            // stops further matches from adding more options with the same id.
            for (String texturePath : textured) {
                String textureBase = stripExtension(getFileName(texturePath));
                if (!isMatchingTexture(modelBase, textureBase)) {
                    continue;
                }
                String label = prettify(modelBase);
                options.add(new AttachmentOption(modelId, label, toAssetPath(modelPath), toAssetPath(texturePath)));
                break;
            }
            // Variants skip every matching texture, not only the one used above, and also skip
            // color-only names such as Red or Pastel_Pink.
            for (String texturePath : textured) {
                String textureBase = stripExtension(getFileName(texturePath));
                if (isMatchingTexture(modelBase, textureBase) || isDressColorLabel(textureBase)) {
                    continue;
                }
                String id = buildOptionId(categoryRoot, modelPath, textureBase);
                String label = prettify(textureBase);
                options.add(new AttachmentOption(id, label, toAssetPath(modelPath), toAssetPath(texturePath)));
            }
        }
        // Any option found in the _Textures folder ends the search. The fallback below runs only
        // when there were none, which includes the case where every texture there was a color
        // name.
        if (!options.isEmpty()) {
            return options;
        }
        // Fall back to a matching texture next to the model itself.
        List<String> textures = index.list(parent + "/", ".png");
        String chosen = findTextureForModel(modelBase, textures);
        if (chosen == null) {
            return options;
        }
        // The fallback gives a single option with the same id form as the base option above.
        String id = stripExtension(modelPath.substring(categoryRoot.length()));
        String label = prettify(modelBase);
        options.add(new AttachmentOption(id, label, toAssetPath(modelPath), toAssetPath(chosen)));
        return options;
    }

    /**
     * Returns the first texture, in list order, whose file name matches the model according to
     * isMatchingTexture, or null when none does.
     */
    private static String findTextureForModel(String modelBase, List<String> textures) {
        for (String texture : textures) {
            String base = stripExtension(getFileName(texture));
            if (isMatchingTexture(modelBase, base)) {
                return texture;
            }
        }
        return null;
    }

    /**
     * Case-insensitive test of whether a texture is the model's own texture. It matches the same
     * name, or the name plus _Greyscale, _Grayscale, _Texture or _Textures. It also matches a
     * greyscale spelling followed by _Texture or _Textures, or the model name with a trailing
     * _Tongue removed. For example, model Fox_Snout_Tongue matches texture fox_snout.
     */
    private static boolean isMatchingTexture(String modelBase, String textureBase) {
        return textureBase.equalsIgnoreCase(modelBase)
            || textureBase.equalsIgnoreCase(modelBase + "_Greyscale")
            || textureBase.equalsIgnoreCase(modelBase + "_Grayscale")
            || textureBase.equalsIgnoreCase(modelBase + "_Texture")
            || textureBase.equalsIgnoreCase(modelBase + "_Textures")
            || textureBase.equalsIgnoreCase(modelBase + "_Greyscale_Texture")
            || textureBase.equalsIgnoreCase(modelBase + "_Grayscale_Texture")
            || textureBase.equalsIgnoreCase(modelBase + "_Greyscale_Textures")
            || textureBase.equalsIgnoreCase(modelBase + "_Grayscale_Textures")
            || textureBase.equalsIgnoreCase(stripLegacyVariantSuffix(modelBase));
    }

    /**
     * Drops a trailing _Tongue, matched case-sensitively. Other names and null pass through
     * unchanged.
     */
    private static String stripLegacyVariantSuffix(String modelBase) {
        if (modelBase == null) {
            return null;
        }
        if (modelBase.endsWith("_Tongue")) {
            return modelBase.substring(0, modelBase.length() - "_Tongue".length());
        }
        return modelBase;
    }

    /**
     * Variant id: the model id, a pipe, then the texture's base name, e.g.
     * Fox/Attachment_Fox_Tail|Arctic. This keeps a variant distinct from the model's base option.
     */
    private static String buildOptionId(String categoryRoot, String modelPath, String textureBase) {
        String modelId = stripExtension(modelPath.substring(categoryRoot.length()));
        return modelId + "|" + textureBase;
    }

    /**
     * Every png under texturesDir, at any depth and in sorted path order, becomes an option named
     * after its file and using the fixed model path. The result is a new mutable list, even when
     * the folder is missing.
     */
    private static List<AttachmentOption> loadTextureOptions(
        AssetIndex index,
        String texturesDir,
        String modelPath,
        HytaleLogger logger
    ) {
        List<AttachmentOption> options = new ArrayList<>();
        if (!index.hasPrefix(texturesDir)) {
            return options;
        }
        List<String> entries = index.list(texturesDir, ".png");
        for (String entry : entries) {
            String base = stripExtension(getFileName(entry));
            options.add(new AttachmentOption(base, prettify(base), modelPath, toAssetPath(entry)));
        }
        return options;
    }

    /**
     * Haircuts come from the shared character haircut folder rather than the fursuit folders. When
     * none are indexed a warning is logged and the list holds only None, and that list is
     * immutable.
     */
    private static List<AttachmentOption> loadHaircuts(AssetIndex index, HytaleLogger logger) {
        String prefix = "Common/Characters/Haircuts/";
        if (index.hasPrefix(prefix)) {
            return loadHaircutsFromIndex(index, prefix);
        }
        logger.at(Level.WARNING).log("No haircuts found in mod assets.");
        return List.of(new AttachmentOption("None", "None", null, null));
    }

    /**
     * Only files directly in the folder count; names containing a further slash are skipped. Both
     * maps are case-insensitive and sorted, so options follow the model names in that order.
     */
    private static List<AttachmentOption> loadHaircutsFromIndex(AssetIndex index, String prefix) {
        Map<String, String> models = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Map<String, String> textures = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<String> entries = index.list(prefix, null);
        for (String entry : entries) {
            String name = entry.substring(prefix.length());
            if (name.contains("/")) {
                continue;
            }
            if (name.endsWith(".blockymodel")) {
                String base = stripExtension(name);
                models.put(base, toAssetPath(entry));
            } else if (name.endsWith(".png")) {
                String base = stripExtension(name);
                textures.put(base, toAssetPath(entry));
            }
        }
        List<AttachmentOption> options = new ArrayList<>();
        options.add(new AttachmentOption("None", "None", null, null));
        for (Map.Entry<String, String> entry : models.entrySet()) {
            String base = entry.getKey();
            // Texture preference for each model name: name_Greyscale, then name_Texture, then the
            // bare name. A model with none of them is left out. For example, Braid with
            // Braid_Texture.png and Braid.png uses Braid_Texture.
            String textureKey = textures.containsKey(base + "_Greyscale")
                ? (base + "_Greyscale")
                : textures.containsKey(base + "_Texture")
                    ? (base + "_Texture")
                    : base;
            String texturePath = textures.get(textureKey);
            if (texturePath == null) {
                continue;
            }
            options.add(new AttachmentOption(base, prettify(base), entry.getValue(), texturePath));
        }
        return options;
    }

    /**
     * Groups cosmetic models by their first folder under root, in case-insensitive name order, and
     * turns each group into a DressCategory whose options start with None.
     */
    private static List<DressCategory> loadDressCategories(
        AssetIndex index,
        String root,
        HytaleLogger logger
    ) {
        if (!index.hasPrefix(root)) {
            return List.of();
        }
        Map<String, List<String>> modelsByCategory = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<String> models = index.list(root, ".blockymodel");
        for (String model : models) {
            String rel = model.substring(root.length());
            int slash = rel.indexOf('/');
            // A negative slash index means the model sits directly in root and has no category,
            // and zero means an empty folder name. Both are skipped, as is an arms folder in any
            // letter case.
            if (slash <= 0) {
                continue;
            }
            String category = rel.substring(0, slash);
            if ("arms".equalsIgnoreCase(category)) {
                continue;
            }
            // Folder names that differ only in case merge under the first spelling seen, and that
            // spelling becomes the category id.
            modelsByCategory.computeIfAbsent(category, key -> new ArrayList<>()).add(model);
        }
        List<DressCategory> categories = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : modelsByCategory.entrySet()) {
            String categoryId = entry.getKey();
            // Ids are cut from each model path by the length of this root, so they read as paths
            // inside the category. For example, Common/Cosmetics/Hats/Cap/Cap.blockymodel gives id
            // Cap/Cap.
            String categoryRoot = root + categoryId + "/";
            List<AttachmentOption> options = new ArrayList<>();
            options.add(new AttachmentOption("None", "None", null, null));
            for (String modelPath : entry.getValue()) {
                options.addAll(resolveModelTextures(modelPath, categoryRoot, index));
            }
            // Removes options whose label reads as a color, such as a model named Red, on top of
            // the color-named variants resolveModelTextures already skipped. The None entry
            // survives because none is not a color word.
            options = filterDressColorStyles(options);
            categories.add(new DressCategory(
                categoryId,
                prettify(categoryId),
                options
            ));
        }
        // Warns when the folder exists but no category was found. A missing folder instead returns
        // an empty immutable list without a warning.
        if (categories.isEmpty()) {
            logger.at(Level.WARNING).log("No cosmetics found under " + root);
        }
        return categories;
    }

    /**
     * Keeps the order and drops null entries and color labels. A null or empty input is returned
     * as is rather than copied.
     */
    private static List<AttachmentOption> filterDressColorStyles(List<AttachmentOption> options) {
        if (options == null || options.isEmpty()) {
            return options;
        }
        List<AttachmentOption> filtered = new ArrayList<>();
        for (AttachmentOption option : options) {
            if (option == null) {
                continue;
            }
            if (isDressColorLabel(option.getLabel())) {
                continue;
            }
            filtered.add(option);
        }
        return filtered;
    }

    /**
     * Decides whether a label names only a color. It first compares the normalized label against
     * the cosmetic colors, so Orange Tan and ORANGE_TAN both match Orange_Tan. Failing that, every
     * word of the label must be a color word. For example, Dark_Red splits into dark and red and
     * counts as a color, while Red_Scarf does not because of scarf.
     */
    private static boolean isDressColorLabel(String label) {
        if (label == null) {
            return false;
        }
        String normalized = normalizeToken(label);
        if (normalized.isEmpty()) {
            return false;
        }
        for (String color : DRESS_COLORS) {
            if (normalizeToken(color).equals(normalized)) {
                return true;
            }
        }
        // A label made up only of color words is treated as a color variant, not a style.
        List<String> tokens = splitTokens(label);
        if (tokens.isEmpty()) {
            return false;
        }
        Set<String> colorTokens = buildColorTokens();
        for (String token : tokens) {
            if (!colorTokens.contains(token)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowercases letters and digits and drops everything else, so Orange_Tan becomes orangetan. It
     * is used only for whole-label comparison.
     */
    private static String normalizeToken(String value) {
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
     * Set of lowercase color words: every token of every color list, plus pastel, beige and
     * carmin. The set is built anew on each call.
     */
    private static Set<String> buildColorTokens() {
        Set<String> tokens = new LinkedHashSet<>();
        addColorTokens(tokens, SKIN_COLORS);
        addColorTokens(tokens, EYE_COLORS);
        addColorTokens(tokens, HAIR_COLORS);
        addColorTokens(tokens, DRESS_COLORS);
        tokens.add("pastel");
        tokens.add("beige");
        tokens.add("carmin");
        return tokens;
    }

    private static void addColorTokens(Set<String> tokens, List<String> colors) {
        for (String color : colors) {
            tokens.addAll(splitTokens(color));
        }
    }

    /**
     * Splits a name into lowercase words. Underscores, plus and minus signs and any other
     * non-alphanumeric character separate words, and a new word also starts at a lower-to-upper
     * case change or a letter-digit boundary. For example, BrownSemiDark gives brown, semi, dark
     * and Blue_Anthracite2 gives blue, anthracite, 2. A run of capitals stays one word, and null
     * or blank input gives an empty list.
     */
    private static List<String> splitTokens(String value) {
        List<String> tokens = new ArrayList<>();
        if (value == null || value.isBlank()) {
            return tokens;
        }
        String cleaned = value.replace('_', ' ')
            .replace('+', ' ')
            .replace('-', ' ')
            .trim();
        StringBuilder current = new StringBuilder();
        char[] chars = cleaned.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            if (!Character.isLetterOrDigit(ch)) {
                pushToken(tokens, current);
                continue;
            }
            if (current.length() > 0) {
                char prev = current.charAt(current.length() - 1);
                if (Character.isLowerCase(prev) && Character.isUpperCase(ch)) {
                    pushToken(tokens, current);
                } else if (Character.isLetter(prev) && Character.isDigit(ch)) {
                    pushToken(tokens, current);
                } else if (Character.isDigit(prev) && Character.isLetter(ch)) {
                    pushToken(tokens, current);
                }
            }
            current.append(ch);
        }
        pushToken(tokens, current);
        return tokens;
    }

    /**
     * Appends the buffered word in lowercase and clears the buffer. An empty buffer adds nothing,
     * which absorbs runs of separators.
     */
    private static void pushToken(List<String> tokens, StringBuilder current) {
        if (current.length() == 0) {
            return;
        }
        tokens.add(current.toString().toLowerCase(Locale.ROOT));
        current.setLength(0);
    }

    /**
     * Turns an index entry into the Common-relative path stored in options. The prefix test is
     * case-sensitive, and entries without the prefix pass through unchanged.
     */
    private static String toAssetPath(String entry) {
        if (entry.startsWith("Common/")) {
            return entry.substring("Common/".length());
        }
        return entry;
    }

    /**
     * Returns the text after the last slash, or the whole path when there is no slash.
     */
    private static String getFileName(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Returns the text before the last slash, without a trailing slash. It returns null when there
     * is no slash, which callers treat as no folder.
     */
    private static String getParent(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash) : null;
    }

    private static String trimTrailingSlash(String value) {
        if (value == null) {
            return null;
        }
        if (value.endsWith("/")) {
            return value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Cuts at the last dot, so a.b.png gives a.b. A name with no dot, or whose last dot is its
     * first character, is returned whole.
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    /**
     * Builds a display label from a file base name. It strips stacked technical suffixes and a
     * leading Attachment or Attachment_ in any case, turns underscores into spaces and splits
     * camel case. For example, Attachment_FoxTail_Greyscale becomes Fox Tail, and Hair2Long
     * becomes Hair 2 Long.
     */
    private static String prettify(String raw) {
        String cleaned = stripTechnicalSuffixes(raw);
        String lower = cleaned.toLowerCase(Locale.ROOT);
        if (lower.startsWith("attachment_")) {
            cleaned = cleaned.substring("Attachment_".length());
        } else if (lower.startsWith("attachment")) {
            cleaned = cleaned.substring("Attachment".length());
        }
        cleaned = cleaned.replace('_', ' ').trim();
        return splitCamelCase(cleaned);
    }

    /**
     * Repeats until no suffix is left, so stacked suffixes all go: Ear_Greyscale_Texture loses
     * _Texture, then _Greyscale. Matching ignores case.
     */
    private static String stripTechnicalSuffixes(String value) {
        String cleaned = value;
        boolean changed;
        do {
            changed = false;
            for (String suffix : List.of("_Greyscale", "_Grayscale", "_Texture", "_Textures")) {
                if (cleaned.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
                    cleaned = cleaned.substring(0, cleaned.length() - suffix.length());
                    changed = true;
                    break;
                }
            }
        } while (changed);
        return cleaned;
    }

    /**
     * Inserts one space at each boundary that shouldInsertSpace reports, unless a space was just
     * written, then collapses whitespace and trims. Null or blank input is returned unchanged.
     */
    private static String splitCamelCase(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        StringBuilder builder = new StringBuilder();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char current = chars[i];
            if (i > 0) {
                char previous = chars[i - 1];
                if (shouldInsertSpace(previous, current)
                    && builder.length() > 0
                    && builder.charAt(builder.length() - 1) != ' ') {
                    builder.append(' ');
                }
            }
            builder.append(current);
        }
        return collapseSpaces(builder.toString());
    }

    /**
     * A boundary is a lower-to-upper case change or a letter-digit change in either direction, and
     * never next to whitespace. Uppercase runs such as XL therefore stay together.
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
     * Turns each run of whitespace into a single space and trims both ends.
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
     * Removes every _Greyscale and _Texture occurrence, case-sensitively and anywhere in the
     * string, so Medium_Greyscale and Medium_Texture both become Medium. Null becomes an empty
     * string.
     */
    private static String normalizeId(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("_Greyscale", "")
            .replace("_Texture", "");
    }

    /**
     * Key form of a category id: letters and digits lowercased, each run of other characters
     * collapsed into one underscore, and trailing underscores removed. For example, Head Wear!
     * gives head_wear. A leading separator stays as one leading underscore.
     */
    private static String toCategoryKey(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                builder.append(Character.toLowerCase(ch));
            } else if (builder.length() == 0 || builder.charAt(builder.length() - 1) != '_') {
                builder.append('_');
            }
        }
        String result = builder.toString();
        while (result.endsWith("_")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Flat list of asset paths in the Common/... form, read once from the archive or folder this
     * class was loaded from. Every query scans the whole list with case-sensitive prefix matching.
     */
    private static final class AssetIndex {
        private final List<String> entries;

        private AssetIndex(List<String> entries) {
            this.entries = entries;
        }

        /**
         * Returns an empty index when the code location cannot be read or has no Common folder, so
         * loading yields empty or None-only categories rather than an exception.
         */
        public static AssetIndex build(Path serverRoot, HytaleLogger logger) {
            AssetIndex fromJar = fromJar(logger);
            if (fromJar != null) {
                return fromJar;
            }
            return new AssetIndex(List.of());
        }

        /**
         * Walks every regular file under commonRoot and records it as Common/ plus its relative
         * path with forward slashes, matching the archive entry form on any operating system. On
         * an IOException it logs a warning and keeps the entries collected so far.
         */
        private static AssetIndex fromDirectory(Path commonRoot, HytaleLogger logger) {
            List<String> entries = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(commonRoot)) {
                walk
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        String rel = commonRoot.relativize(path).toString().replace('\\', '/');
                        entries.add("Common/" + rel);
                    });
            } catch (IOException e) {
                logger.at(Level.WARNING).withCause(e).log("Failed to read assets from " + commonRoot);
            }
            return new AssetIndex(entries);
        }

        /**
         * Locates the archive or class folder this class came from. A folder is read through its
         * Common subfolder, and gives null if that subfolder is absent. An archive contributes the
         * names of all its file entries. Any exception is logged and gives null.
         */
        private static AssetIndex fromJar(HytaleLogger logger) {
            try {
                Path jarPath = Path.of(FursuitCatalog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                if (Files.isDirectory(jarPath)) {
                    Path commonRoot = jarPath.resolve("Common");
                    if (Files.exists(commonRoot)) {
                        return fromDirectory(commonRoot, logger);
                    }
                    return null;
                }
                List<String> entries = new ArrayList<>();
                // Entry names are copied into the list before the archive is closed at the end of
                // the try block.
                try (ZipFile zip = new ZipFile(jarPath.toFile())) {
                    zip.stream()
                        .filter(entry -> !entry.isDirectory())
                        .forEach(entry -> entries.add(entry.getName()));
                }
                return new AssetIndex(entries);
            } catch (Exception e) {
                logger.at(Level.WARNING).withCause(e).log("Failed to read assets from mod jar.");
                return null;
            }
        }

        /**
         * Returns true when any entry starts with the prefix, compared case-sensitively.
         */
        public boolean hasPrefix(String prefix) {
            for (String entry : entries) {
                if (entry.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns entries that start with prefix, at any depth below it, and end with suffix. The
         * suffix is compared against the lowercased entry, so it must be given in lowercase, and a
         * null suffix accepts every entry. The result is a new list in natural String order, which
         * keeps first-match choices elsewhere repeatable.
         */
        public List<String> list(String prefix, String suffix) {
            List<String> result = new ArrayList<>();
            for (String entry : entries) {
                if (!entry.startsWith(prefix)) {
                    continue;
                }
                if (suffix != null && !entry.toLowerCase(Locale.ROOT).endsWith(suffix)) {
                    continue;
                }
                result.add(entry);
            }
            Collections.sort(result);
            return result;
        }
    }

    /**
     * One cosmetic folder: its id is the folder name and its label the prettified name. Its
     * options are an unmodifiable view, starting with None, plus an id map built the same way as
     * the catalog's own.
     */
    public static final class DressCategory {
        private final String id;
        private final String label;
        private final List<AttachmentOption> options;
        private final Map<String, AttachmentOption> optionById;

        private DressCategory(String id, String label, List<AttachmentOption> options) {
            this.id = id;
            this.label = label;
            this.options = Collections.unmodifiableList(options);
            this.optionById = FursuitCatalog.indexById(options);
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public List<AttachmentOption> getOptions() {
            return options;
        }

        /**
         * Private, but reachable from findDressStyle because a nested class shares private access
         * with its enclosing class. Returns null for an unknown id.
         */
        private AttachmentOption findOption(String id) {
            return optionById.get(id);
        }
    }

    /**
     * One choice: an id used for lookups and selections, a label for display, and asset paths
     * relative to Common/. The None entries have null paths.
     */
    public static final class AttachmentOption {
        private final String id;
        private final String label;
        private final String modelPath;
        private final String texturePath;

        /**
         * The id must not be null (NullPointerException with message id). A null label falls back
         * to the id, while the model and texture paths may be null.
         */
        public AttachmentOption(String id, String label, String modelPath, String texturePath) {
            this.id = Objects.requireNonNull(id, "id");
            this.label = label == null ? id : label;
            this.modelPath = modelPath;
            this.texturePath = texturePath;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getModelPath() {
            return modelPath;
        }

        public String getTexturePath() {
            return texturePath;
        }
    }
}
