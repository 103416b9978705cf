// Stand-in for the Hytale server (stubs/): one entry of a dropdown.
package com.hypixel.hytale.server.core.ui;

public class DropdownEntryInfo {
    private final LocalizableString label;
    private final String value;

    public DropdownEntryInfo(LocalizableString label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + "=" + value;
    }
}
