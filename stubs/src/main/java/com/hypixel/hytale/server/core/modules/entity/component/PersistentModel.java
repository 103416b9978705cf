// Stand-in for the Hytale server (stubs/): the model kept with an entity when it is saved.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PersistentModel {
    private static final ComponentType<EntityStore, PersistentModel> TYPE = new ComponentType<>(null);
    private final Model.Reference reference;

    public PersistentModel(Model.Reference reference) {
        this.reference = reference;
    }

    public static ComponentType<EntityStore, PersistentModel> getComponentType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return String.valueOf(reference);
    }
}
