// Stand-in for the Hytale server (stubs/): the settings of a server-driven camera.
package com.hypixel.hytale.protocol;

import org.joml.Vector3f;

public class ServerCameraSettings {
    public float positionLerpSpeed;
    public float rotationLerpSpeed;
    public float distance;
    public boolean allowPitchControls;
    public boolean displayCursor;
    public boolean sendMouseMotion;
    public boolean isFirstPerson;
    public MovementForceRotationType movementForceRotationType;
    public boolean eyeOffset;
    public PositionDistanceOffsetType positionDistanceOffsetType;
    public RotationType rotationType;
    public Direction rotation;
    public MouseInputType mouseInputType;
    public Vector3f planeNormal;

    @Override
    public String toString() {
        return "distance " + distance + ", rotation " + rotation + ", mouse " + mouseInputType
            + ", cursor " + displayCursor + ", first person " + isFirstPerson;
    }
}
