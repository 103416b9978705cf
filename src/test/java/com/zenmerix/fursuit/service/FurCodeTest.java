/*
 * Checks that FurCode text builds from a selection and parses back, that parsing forgives layout,
 * case and labels, and which message each kind of broken code gets. One service is built on an
 * empty temporary folder before all tests and shared; the default code built then is the base that
 * most tests edit line by line.
 */
package com.zenmerix.fursuit.service;

import com.hypixel.hytale.logger.HytaleLogger;
import com.zenmerix.fursuit.model.FursuitSelection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FurCode export and import, on the catalog of the plugin's own asset pack.
 */
class FurCodeTest {
    @TempDir
    static Path data;

    private static FursuitService service;
    private static String defaultCode;

    @BeforeAll
    static void load() {
        service = new FursuitService(data, data, new HytaleLogger("test", System.out));
        // Null builds the code of the default selection, which has hair_color=Blue and
        // tail_style=Fox/Attachment_Fox_Tail.
        defaultCode = service.buildFurCode(null);
    }

    @Test
    void aBuiltCodeParsesBackToTheSameEnabledSelection() {
        FursuitSelection selection = service.getCatalog().createDefaultSelection();
        selection.setTailStyle("Fox/Attachment_Fox_Tail|Spots");
        selection.setDressStyle("Capes", "Travel_Cape");
        selection.setHairColor("PitchBlack");
        String code = service.buildFurCode(selection);
        // The capes style is written with its greyscale texture after "|", yet parsing gives back
        // just Travel_Cape.
        assertTrue(code.contains("\ndress_capes_style=Travel_Cape|Travel_Cape_Greyscale\n"), code);

        FursuitService.FurCodeResult result = service.parseFurCode(code);
        assertTrue(result.isSuccess(), result.getError());
        assertEquals("Travel_Cape", result.getSelection().getDressStyle("Capes"));
        // Building again from the parsed selection must give the same text, so nothing is lost
        // either way.
        assertEquals(code, service.buildFurCode(result.getSelection()));
        assertTrue(result.getSelection().isEnabled());
    }

    @Test
    void blankLinesCrlfAnyCaseAndLabelsAreAccepted() {
        // Leading blank lines, a lowercase header, a label with a space, an uppercase key, spaces
        // around "=" and CRLF with a blank line after each line must all parse.
        String code = "\r\n \r\n" + defaultCode.replace("FURCODE:1", "furcode:1")
            .replace("hair_style=MorningLong", "hair_style=morning long")
            .replace("hair_color=Blue", "HAIR_COLOR = red")
            .replace("\n", "\r\n\r\n");
        FursuitService.FurCodeResult result = service.parseFurCode(code);
        assertTrue(result.isSuccess(), result.getError());
        assertEquals("MorningLong", result.getSelection().getHairStyle());
        // The lowercase red is matched to the catalog's Red.
        assertEquals("Red", result.getSelection().getHairColor());
    }

    @Test
    void eachBrokenCodeGetsItsOwnError() {
        // A code holding only whitespace is reported as empty, before any header check.
        assertError("FurCode is empty.", " \n ");
        assertError("Invalid FurCode header.", defaultCode.replace("FURCODE:1", "FURCODE:2"));
        assertError("Invalid line: hair_color", defaultCode.replace("hair_color=Blue", "hair_color"));
        assertError("Missing value for hair_color", defaultCode.replace("hair_color=Blue", "hair_color="));
        // The added line follows the default code's last line, so this repeats an existing key.
        assertError("Duplicate key: hair_color", defaultCode + "\nhair_color=Red");
        // The newline is removed too, so no blank line is left where the key was.
        assertError("Missing key: hair_color", defaultCode.replace("hair_color=Blue\n", ""));
        assertError("Unknown key: wings", defaultCode + "\nwings=Big");
        assertError("Invalid hair_color.", defaultCode.replace("hair_color=Blue", "hair_color=Plaid"));
        assertError("Invalid tail_style.", defaultCode.replace("tail_style=Fox/Attachment_Fox_Tail", "tail_style=Wolf"));
        assertError("Invalid dress_capes_color.", defaultCode.replace("dress_capes_color=Black", "dress_capes_color=Plaid"));
    }

    private static void assertError(String error, String code) {
        FursuitService.FurCodeResult result = service.parseFurCode(code);
        assertEquals(error, result.getError());
        // Every failure gives a null selection, so callers have nothing half-parsed to apply.
        assertEquals(null, result.getSelection());
    }
}
