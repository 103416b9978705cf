// Stand-in for the Hytale server (stubs/): entities and their components.
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the components of each entity, one instance per component type.
 */
public class Store<S> {
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> entities = new LinkedHashMap<>();

    /**
     * Host side: creates an entity with no components.
     */
    public Ref<S> addEntity() {
        Ref<S> ref = new Ref<>(this);
        entities.put(ref, new HashMap<>());
        return ref;
    }

    boolean contains(Ref<S> ref) {
        return entities.containsKey(ref);
    }

    /**
     * Null when the entity is gone or has no such component.
     */
    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public <T> void putComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        components(ref).put(type, component);
    }

    /**
     * Adds the type's default instance first when the entity lacks the component.
     */
    @SuppressWarnings("unchecked")
    public <T> T ensureAndGetComponent(Ref<S> ref, ComponentType<S, T> type) {
        return (T) components(ref).computeIfAbsent(type, key -> type.createDefault());
    }

    public <T> void removeComponentIfExists(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        if (components != null) {
            components.remove(type);
        }
    }

    private Map<ComponentType<S, ?>, Object> components(Ref<S> ref) {
        Map<ComponentType<S, ?>, Object> components = entities.get(ref);
        if (components == null) {
            throw new IllegalStateException("The entity is no longer in this store.");
        }
        return components;
    }
}
