// Stand-in for the Hytale server (stubs/): text shown to a player.
package com.hypixel.hytale.server.core.ui;

public final class LocalizableString {
    private final String text;

    private LocalizableString(String text) {
        this.text = text;
    }

    /**
     * Literal text, shown as it is.
     */
    public static LocalizableString fromString(String text) {
        return new LocalizableString(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
