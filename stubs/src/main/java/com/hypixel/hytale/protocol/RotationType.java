// Stand-in for the Hytale server (stubs/): where the camera rotation comes from.
package com.hypixel.hytale.protocol;

public enum RotationType {
    Custom
}
