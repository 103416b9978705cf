// Stand-in for the Hytale server (stubs/): how much an entity is scaled.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityScaleComponent {
    private static final ComponentType<EntityStore, EntityScaleComponent> TYPE =
        new ComponentType<>(EntityScaleComponent::new);
    private float scale = 1.0F;

    public static ComponentType<EntityStore, EntityScaleComponent> getComponentType() {
        return TYPE;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
