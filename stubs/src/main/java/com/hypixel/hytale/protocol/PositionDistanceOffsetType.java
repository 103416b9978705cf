// Stand-in for the Hytale server (stubs/): how the camera distance is applied.
package com.hypixel.hytale.protocol;

public enum PositionDistanceOffsetType {
    DistanceOffset
}
