// Stand-in for the Hytale server (stubs/): the built-in pages; None closes the open one.
package com.hypixel.hytale.protocol.packets.interface_;

public enum Page {
    None
}
