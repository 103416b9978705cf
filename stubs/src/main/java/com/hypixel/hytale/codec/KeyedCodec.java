// Stand-in for the Hytale server (stubs/): a codec bound to the key it reads.
package com.hypixel.hytale.codec;

import java.util.Map;

/**
 * Reads the value stored under one key.
 */
public class KeyedCodec<T> {
    private final String key;
    private final Codec<T> codec;

    public KeyedCodec(String key, Codec<T> codec) {
        this.key = key;
        this.codec = codec;
    }

    /**
     * Null when the data has no such key.
     */
    public T decode(Map<String, String> data) {
        String text = data.get(key);
        return text == null ? null : codec.decode(text);
    }
}
