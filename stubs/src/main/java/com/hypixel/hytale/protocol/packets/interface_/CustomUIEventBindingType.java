// Stand-in for the Hytale server (stubs/): what a UI event binding fires on.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating, ValueChanged
}
