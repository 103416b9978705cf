// Stand-in for the Hytale server (stubs/): the look a player picked for his own character.
package com.hypixel.hytale.protocol;

public class PlayerSkin {
    public final String skinTone;
    public final String haircut;

    public PlayerSkin(String skinTone, String haircut) {
        this.skinTone = skinTone;
        this.haircut = haircut;
    }
}
