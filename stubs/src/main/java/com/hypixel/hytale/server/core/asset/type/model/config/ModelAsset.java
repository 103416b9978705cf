// Stand-in for the Hytale server (stubs/): a model asset read from an asset pack's Server/Models.
package com.hypixel.hytale.server.core.asset.type.model.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what Server/Models/<id>.json gives: Model, Texture, EyeHeight, CrouchOffset, MinScale and
 * MaxScale. The stand-in has no bounding boxes, animations, camera, light, particles, trails,
 * physics or phobia: those getters answer null.
 */
public class ModelAsset {
    private static final AssetMap ASSET_MAP = new AssetMap();

    private final String id;
    private final String model;
    private final String texture;
    private final float eyeHeight;
    private final float crouchOffset;
    private final float minScale;
    private final float maxScale;

    public ModelAsset(String id, String model, String texture, float eyeHeight, float crouchOffset,
                      float minScale, float maxScale) {
        this.id = id;
        this.model = model;
        this.texture = texture;
        this.eyeHeight = eyeHeight;
        this.crouchOffset = crouchOffset;
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public String getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getTexture() {
        return texture;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public float getCrouchOffset() {
        return crouchOffset;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public Object getBoundingBox() {
        return null;
    }

    public Map<String, Object> getAnimationSetMap() {
        return null;
    }

    public Object getCamera() {
        return null;
    }

    public Object getLight() {
        return null;
    }

    public Object[] getParticles() {
        return null;
    }

    public Object[] getTrails() {
        return null;
    }

    public Object getPhysicsValues() {
        return null;
    }

    public Map<String, Object> getDetailBoxes() {
        return null;
    }

    public Object getPhobia() {
        return null;
    }

    public String getPhobiaModelAssetId() {
        return null;
    }

    /**
     * The loaded model assets by id; the host fills it from each asset pack it loads.
     */
    public static final class AssetMap {
        private final Map<String, ModelAsset> assets = new HashMap<>();

        public ModelAsset getAsset(String id) {
            return assets.get(id);
        }

        public void put(ModelAsset asset) {
            assets.put(asset.getId(), asset);
        }

        public void clear() {
            assets.clear();
        }
    }
}
