// Stand-in for the Hytale server (stubs/): the packet that sets or clears a player's server camera.
package com.hypixel.hytale.protocol.packets.camera;

import com.hypixel.hytale.protocol.ClientCameraView;
import com.hypixel.hytale.protocol.ServerCameraSettings;

public class SetServerCamera {
    public final ClientCameraView clientCameraView;
    public final boolean isLocked;
    public final ServerCameraSettings cameraSettings;

    public SetServerCamera(ClientCameraView clientCameraView, boolean isLocked, ServerCameraSettings cameraSettings) {
        this.clientCameraView = clientCameraView;
        this.isLocked = isLocked;
        this.cameraSettings = cameraSettings;
    }

    @Override
    public String toString() {
        return "SetServerCamera " + clientCameraView + " locked " + isLocked
            + (cameraSettings == null ? ", default camera" : ", " + cameraSettings);
    }
}
