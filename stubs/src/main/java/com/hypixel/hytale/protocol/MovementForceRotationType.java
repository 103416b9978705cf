// Stand-in for the Hytale server (stubs/): how movement follows the camera.
package com.hypixel.hytale.protocol;

public enum MovementForceRotationType {
    Custom
}
