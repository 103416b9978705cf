// Stand-in for the Hytale server (stubs/): the camera view the client takes.
package com.hypixel.hytale.protocol;

public enum ClientCameraView {
    Custom
}
