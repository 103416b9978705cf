// Stand-in for the Hytale server (stubs/): a handle on one entity of a store.
package com.hypixel.hytale.component;

/**
 * Points at one entity of a store; it stays valid while the store holds that entity.
 */
public final class Ref<S> {
    private final Store<S> store;

    Ref(Store<S> store) {
        this.store = store;
    }

    public boolean isValid() {
        return store.contains(this);
    }
}
