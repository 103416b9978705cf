// Stand-in for the Hytale server (stubs/): the event listeners a plugin registered.
package com.hypixel.hytale.server.core.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventRegistry {
    private final List<Listener<?>> listeners = new ArrayList<>();

    public <E> void registerGlobal(Class<E> eventClass, Consumer<E> listener) {
        listeners.add(new Listener<>(eventClass, listener));
    }

    /**
     * Host side: hands the event to every listener of its class.
     */
    public void dispatch(Object event) {
        for (Listener<?> listener : listeners) {
            listener.accept(event);
        }
    }

    private record Listener<E>(Class<E> eventClass, Consumer<E> consumer) {
        void accept(Object event) {
            if (eventClass.isInstance(event)) {
                consumer.accept(eventClass.cast(event));
            }
        }
    }
}
