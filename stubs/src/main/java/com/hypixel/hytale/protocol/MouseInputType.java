// Stand-in for the Hytale server (stubs/): what mouse input does under a server camera.
package com.hypixel.hytale.protocol;

public enum MouseInputType {
    LookAtPlane
}
