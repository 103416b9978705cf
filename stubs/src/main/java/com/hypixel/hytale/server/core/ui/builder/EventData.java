// Stand-in for the Hytale server (stubs/): the data an event binding sends back.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys starting with "@" name an element value ("#Id.Value") that the client puts in their place.
 */
public class EventData {
    private final Map<String, String> values = new LinkedHashMap<>();

    public EventData append(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
