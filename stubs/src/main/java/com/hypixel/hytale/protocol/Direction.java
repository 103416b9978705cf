// Stand-in for the Hytale server (stubs/): a rotation in radians.
package com.hypixel.hytale.protocol;

public class Direction {
    public float yaw;
    public float pitch;
    public float roll;

    public Direction(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    @Override
    public String toString() {
        return "(yaw " + yaw + ", pitch " + pitch + ", roll " + roll + ")";
    }
}
