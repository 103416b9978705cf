// Stand-in for the Hytale server (stubs/): the model an entity shows, built from an asset.
package com.hypixel.hytale.server.core.asset.type.model.config;

import java.util.Map;

/**
 * Keeps what it was built with; the stand-in draws nothing, the console prints it.
 */
public class Model {
    private final String modelAssetId;
    private final float scale;
    private final ModelAttachment[] attachments;
    private final String gradientSet;
    private final String gradientId;

    public Model(String modelAssetId, float scale, Map<String, String> randomAttachmentIds,
                 ModelAttachment[] attachments, Object boundingBox, String model, String texture,
                 String gradientSet, String gradientId, float eyeHeight, float crouchOffset,
                 float sittingOffset, float sleepingOffset, Map<String, Object> animationSetMap,
                 Object camera, Object light, Object[] particles, Object[] trails, Object physicsValues,
                 Map<String, Object> detailBoxes, Object phobia, String phobiaModelAssetId) {
        this.modelAssetId = modelAssetId;
        this.scale = scale;
        this.attachments = attachments == null ? new ModelAttachment[0] : attachments.clone();
        this.gradientSet = gradientSet;
        this.gradientId = gradientId;
    }

    public Reference toReference() {
        return new Reference(modelAssetId, scale);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(modelAssetId + " scale " + scale + " " + gradientSet + "/" + gradientId);
        for (ModelAttachment attachment : attachments) {
            builder.append("\n  attachment ").append(attachment);
        }
        return builder.toString();
    }

    /**
     * What PersistentModel keeps so the entity is rebuilt with this model when loaded again.
     */
    public static final class Reference {
        private final String modelAssetId;
        private final float scale;

        public Reference(String modelAssetId, float scale) {
            this.modelAssetId = modelAssetId;
            this.scale = scale;
        }

        @Override
        public String toString() {
            return modelAssetId + " scale " + scale;
        }
    }
}
