/*
 * Tests which asset files become editor dropdown entries. StandInSession.editorEntries copies the
 * built plugin, adds the named files empty, opens /fursuit, and returns a lookup of a dropdown's
 * entries by widget id. Since the added files are empty, only their paths can decide whether an
 * entry appears.
 */
package com.zenmerix.fursuit.model;

import com.zenmerix.fursuit.StandInSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.function.UnaryOperator;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The catalog's indexing of an asset pack, as the editor's dropdowns offer it.
 */
class FursuitCatalogTest {
    /**
     * The folder of body attachment models inside the asset pack.
     */
    private static final String PARTS = "Common/NPC/Intelligent/Fursuit/Body_Attachments/";

    @TempDir
    Path temp;

    @Test
    void partsListNoneFirstWithVariantsAndLeaveOutColoursAndLooseModels() throws Exception {
        // These add a colour texture in the fox tail's texture folder, ear and horn models outside
        // any species folder, and a back fur texture.
        UnaryOperator<String> entries = StandInSession.editorEntries(temp,
            PARTS + "Tails/Fox/Attachment_Fox_Tail_Textures/Red.png",
            PARTS + "Ears/Attachment_Loose_Ears.blockymodel", PARTS + "Ears/Attachment_Loose_Ears_Greyscale.png",
            PARTS + "Horns/Attachment_Loose_Horns.blockymodel", PARTS + "Horns/Attachment_Loose_Horns_Greyscale.png",
            PARTS + "Fur/Attachment_Fur_Back_Spots.png");
        // The tail list is the same as in the plugin's own pack, so the added Red.png adds no
        // entry.
        assertEquals("[None=None, Fox Tail=Fox/Attachment_Fox_Tail, Spots=Fox/Attachment_Fox_Tail|Spots]",
            entries.apply("TailStyle"));
        // A label drops the Attachment_ prefix and the folder, and turns underscores into spaces:
        // Corgi/Attachment_Corgi_Ears becomes Corgi Ears.
        assertEquals("[None=None, Corgi Ears=Corgi/Attachment_Corgi_Ears]", entries.apply("EarsStyle"));
        assertEquals("[None=None, Goat Horns=Goat/Attachment_Goat_Horns]", entries.apply("HornsStyle"));
        assertEquals("[None=None, Fur Fluffy=Attachment_Fur_Fluffy]", entries.apply("HeadFurStyle"));
        assertEquals("[None=None, Fur Back Spots=Attachment_Fur_Back_Spots, Fur Back Stripes=Attachment_Fur_Back_Stripes]",
            entries.apply("BackFurStyle"));
        // The snout list is the one part list here with no None entry.
        assertEquals("[Corgi Snout=Corgi/Attachment_Corgi_Snout]", entries.apply("SnoutStyle"));
    }

    @Test
    void dressColourItemsAndTheItemsHiddenFromACategoryAreNotOffered() throws Exception {
        UnaryOperator<String> entries = StandInSession.editorEntries(temp,
            "Common/Cosmetics/Head/Gold.blockymodel", "Common/Cosmetics/Head/Gold_Greyscale.png",
            "Common/Cosmetics/Head/Blue_Dark.blockymodel", "Common/Cosmetics/Head/Blue_Dark_Greyscale.png",
            "Common/Cosmetics/Capes/Gold.blockymodel", "Common/Cosmetics/Capes/Gold_Greyscale.png");
        // Gold and Blue_Dark under Head are not offered, although each has a model and a greyscale
        // texture.
        assertEquals("[None=None, Straw Hat=Straw_Hat]", entries.apply("DressHeadStyle"));
        // The same Gold files are offered among capes, so what hides an item depends on its
        // category.
        assertEquals("[None=None, Gold=Gold, Travel Cape=Travel_Cape]", entries.apply("DressCapesStyle"));
    }
}
