// Stand-in for the Hytale server (stubs/): one part worn on a model, with its tint.
package com.hypixel.hytale.server.core.asset.type.model.config;

public class ModelAttachment {
    private final String model;
    private final String texture;
    private final String gradientSet;
    private final String gradientId;

    public ModelAttachment(String model, String texture, String gradientSet, String gradientId, double weight) {
        this.model = model;
        this.texture = texture;
        this.gradientSet = gradientSet;
        this.gradientId = gradientId;
    }

    @Override
    public String toString() {
        return model + " " + texture + " " + gradientSet + "/" + gradientId;
    }
}
