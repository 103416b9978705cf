// Stand-in for the Hytale server (stubs/): the key of one kind of component.
package com.hypixel.hytale.component;

import java.util.function.Supplier;

/**
 * Identifies a component class in a store and makes its default instance.
 */
public final class ComponentType<S, T> {
    private final Supplier<T> factory;

    /**
     * The factory may be null for components that have no default instance.
     */
    public ComponentType(Supplier<T> factory) {
        this.factory = factory;
    }

    T createDefault() {
        if (factory == null) {
            throw new IllegalStateException("This component type has no default instance.");
        }
        return factory.get();
    }
}
