/*
 * Writes a furdata.yml by hand, builds a service on its folder and checks the selections it reads
 * back. The first test shows what the reader accepts; the second shows which stored values are
 * replaced by defaults.
 */
package com.zenmerix.fursuit.service;

import com.hypixel.hytale.logger.HytaleLogger;
import com.zenmerix.fursuit.model.FursuitSelection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reading furdata.yml back, and what sanitize makes of the values it holds.
 */
class FurDataTest {
    private static final UUID FIRST = UUID.fromString("00000000-0000-0000-0000-000000000001");
    private static final UUID SECOND = UUID.fromString("00000000-0000-0000-0000-000000000002");

    @TempDir
    Path data;

    /**
     * The same folder is passed as both paths, and the file is written before the service is
     * built.
     */
    private FursuitService load(String furdata) throws Exception {
        Files.writeString(data.resolve("furdata.yml"), furdata);
        return new FursuitService(data, data, new HytaleLogger("test", System.out));
    }

    @Test
    void aHandWrittenFileIsReadWithCommentsQuotesLabelsAndLegacyValues() throws Exception {
        // Quoted keys and values, comments after values, a label with a space, an uppercase key, a
        // capes value with its greyscale texture, and an unknown key are all read.
        FursuitService service = load("""
            # saved suits
            players:
              "00000000-0000-0000-0000-000000000001":   # no enabled line
                hair_style: 'Morning Long'
                HAIR_COLOR: "Red"  # quoted
                tail_style: Fox/Attachment_Fox_Tail|Spots
                dress_capes_style: Travel_Cape|Travel_Cape_Greyscale
                wings: big
              00000000-0000-0000-0000-000000000002:
                enabled: off
            """);
        FursuitSelection first = service.getOrCreateSelection(FIRST);
        // With no enabled line the suit is enabled; the second player's "enabled: off" reads as
        // false.
        assertTrue(first.isEnabled());
        assertEquals("MorningLong", first.getHairStyle());
        assertEquals("Red", first.getHairColor());
        assertEquals("Fox/Attachment_Fox_Tail|Spots", first.getTailStyle());
        assertEquals("Travel_Cape", first.getDressStyle("Capes"));
        assertFalse(service.getOrCreateSelection(SECOND).isEnabled());
    }

    @Test
    void unknownValuesFallBackToDefaultsAndBodyColoursToTheSkinColour() throws Exception {
        FursuitService service = load("""
            players:
              00000000-0000-0000-0000-000000000001:
                skin_color: Green
                ears_color: Plaid
                hair_color: Plaid
                tail_style: Wolf
                dress_capes_color: Plaid
              00000000-0000-0000-0000-000000000002:
                skin_color: Plaid
            """);
        FursuitSelection first = service.getOrCreateSelection(FIRST);
        // An unknown ear colour falls back to the skin colour, Green, as the missing tail colour
        // does.
        assertEquals("Green", first.getEarsColor());
        assertEquals("Green", first.getTailColor());
        // Other unknown values take the default: Blue hair, the fox tail, black capes, and
        // Greyscale_Large eyes when none is stored.
        assertEquals("Blue", first.getHairColor());
        assertEquals("Fox/Attachment_Fox_Tail", first.getTailStyle());
        assertEquals("Black", first.getDressColor("Capes"));
        assertEquals("Greyscale_Large", first.getEyesTexture());
        // An unknown skin colour falls back to the default Yellow.
        assertEquals("Yellow", service.getOrCreateSelection(SECOND).getSkinColor());
    }
}
