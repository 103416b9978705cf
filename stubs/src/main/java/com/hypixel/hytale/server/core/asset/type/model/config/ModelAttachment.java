// Stand-in for the Hytale server (stubs/): one part worn on a model, with its tint.
package com.hypixel.hytale.server.core.asset.type.model.config;

public class ModelAttachment {
    private final String model;
    private final String texture;
    private final String gradientSet;
    private final String gradientId;
    private final double weight;

    public ModelAttachment(String model, String texture, String gradientSet, String gradientId, double weight) {
        this.model = model;
        this.texture = texture;
        this.gradientSet = gradientSet;
        this.gradientId = gradientId;
        this.weight = weight;
    }

    public String getModel() {
        return model;
    }

    public String getTexture() {
        return texture;
    }

    public String getGradientId() {
        return gradientId;
    }

    @Override
    public String toString() {
        return model + " " + texture + " " + gradientSet + "/" + gradientId;
    }
}
