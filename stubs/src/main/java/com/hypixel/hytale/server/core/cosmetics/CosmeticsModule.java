// Stand-in for the Hytale server (stubs/): builds a player's own model from his skin.
package com.hypixel.hytale.server.core.cosmetics;

import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAttachment;

import java.util.Map;

public class CosmeticsModule {
    private static final CosmeticsModule INSTANCE = new CosmeticsModule();

    public static CosmeticsModule get() {
        return INSTANCE;
    }

    /**
     * The "Player" model tinted with the skin tone, wearing the skin's haircut.
     */
    public Model createModel(PlayerSkin skin) {
        String haircut = "Characters/Haircuts/" + skin.haircut;
        ModelAttachment[] attachments = {
            new ModelAttachment(haircut + ".blockymodel", haircut + "_Greyscale.png", "Hair", "Brown", 1.0)
        };
        return new Model("Player", 1.0F, Map.of(), attachments, null, "Characters/Player.blockymodel",
            "Characters/Player_Greyscale.png", "Skin", skin.skinTone, 1.6F, 0.0F, 0.0F, 0.0F, null,
            null, null, null, null, null, null, null, null);
    }
}
