// Stand-in for the Hytale server (stubs/): turns the text of one event value into a value.
package com.hypixel.hytale.codec;

/**
 * Decodes one value from the text the client sent.
 */
public interface Codec<T> {
    Codec<String> STRING = text -> text;

    T decode(String text);
}
