// Stand-in for the Hytale server (stubs/): the context a codec passes to setters and getters.
package com.hypixel.hytale.codec;

/**
 * Carries nothing here; the plugin's setters and getters only pass it on.
 */
public final class ExtraInfo {
}
