/*
 * Each test starts a StandInSession on the test's own server folder, types commands and UI events
 * as lines, and checks the printed text, widget values and the saved furdata.yml. Sessions started
 * one after another on the same folder share that file, which is how the join, restart and reload
 * tests see what an earlier session stored. StandInSession.send reads away earlier output first,
 * so the string it returns holds only what the given lines printed.
 */
package com.zenmerix.fursuit;

import com.zenmerix.fursuit.model.FursuitCatalog;
import com.zenmerix.standin.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test for each job of the plugin, typed as a player would on the stand-in server.
 */
class JobsTest {
    /**
     * The text printed when red hair is applied to the default MorningLong hair style; it checks
     * the preview, the save and the rejoin.
     */
    private static final String RED_HAIR = "MorningLong_Greyscale.png Hair/Red";

    /**
     * JUnit gives every test method a new empty folder, so no test sees another test's
     * furdata.yml.
     */
    @TempDir
    Path server;

    @Test
    void loadBuildsTheCatalogAndRegistersTheCommands() throws Exception {
        StandInSession session = StandInSession.start(server);
        String start = session.output();
        assertTrue(start.contains("plugin loaded: Zenmerix:HyFursuit 1.0.0"), start);
        // HytaleLogger prints "log [LEVEL]" for INFO and above, so this fails on any plugin log
        // line of INFO or higher during load or join.
        assertFalse(start.contains("error") || start.contains("log ["), start);
        assertTrue(Files.isDirectory(server.resolve("mods/CustomizableFursuitEditor")));
        assertTrue(session.send("/furcode").contains("page opened: FurCodePage"));
        assertTrue(session.send("/fursuit").contains("page opened: FursuitPage"));
        // Entries read "label=value"; a variant's value is its base model, then "|", then the
        // variant name, so Spots is "Fox/Attachment_Fox_Tail|Spots".
        assertEquals("[None=None, Fox Tail=Fox/Attachment_Fox_Tail, Spots=Fox/Attachment_Fox_Tail|Spots]",
            session.value("#TailStyle.Entries"));
    }

    @Test
    void joinKeepsANewPlayersModelAndAppliesAStoredEnabledSuit() throws Exception {
        StandInSession first = StandInSession.start(server);
        String join = first.output();
        assertTrue(join.contains("model: Player") && !join.contains("model: Fursuit"), join);
        String data = first.readFurdata();
        // The player's entry is a UUID key two spaces under players, and a new player's suit
        // starts with enabled false.
        assertTrue(data.contains("  " + StandInServer.PLAYER_UUID + ":\n") && data.contains("enabled: false"), data);

        // The first session is left running; the second start reads the edited file, so its join
        // must apply the suit.
        Files.writeString(first.furdata(), data.replace("enabled: false", "enabled: true"));
        String again = StandInSession.start(server).output();
        // Yellow is the default skin colour, because the stored entry is the default selection
        // with only enabled changed.
        assertTrue(again.contains("model: Fursuit scale 1.0 Colored_Cotton/Yellow"), again);
        assertTrue(again.contains("persistent model: Fursuit") && again.contains("entity scale: 1.0"), again);
    }

    @Test
    void fursuitOpensTheEditorAndAppliesTheSuit() throws Exception {
        StandInSession session = StandInSession.start(server);
        String open = session.send("/fursuit");
        // Opening the editor locks a custom camera; Save and esc unlock it later.
        assertTrue(open.contains("packet: SetServerCamera Custom locked true"), open);
        // The binding count is pinned, so adding or removing an event binding in the page means
        // changing this number.
        assertTrue(open.contains("page opened: FursuitPage") && open.contains("ui: 85 event bindings"), open);
        assertTrue(open.contains("model: Fursuit"), open);
        assertFalse(open.contains("error"), open);
        assertEquals("Yellow", session.value("#SkinColor.Value"));
        assertEquals("None", session.value("#DressUnderwearsStyle.Value"));

        // The page is closed first, so pageOpen below can only be true if the denied command
        // opened one.
        session.send("esc");
        // Both lines go in one send: the permission is removed before the command runs.
        String denied = session.send("deny cfe.fursuit", "/fursuit");
        assertTrue(denied.contains("error: you do not have permission to use /fursuit"), denied);
        assertFalse(session.pageOpen());
    }

    @Test
    void pickingAValueChangesTheSelectionAndThePreview() throws Exception {
        StandInSession session = StandInSession.start(server);
        session.send("/fursuit");
        assertTrue(session.send("select #HairColor Red").contains(RED_HAIR));

        // Picking a skin colour also repaints the tail, and the loop shows the five body-part
        // colours follow it.
        String skin = session.send("select #SkinColor Blue");
        assertTrue(skin.contains("Attachment_Fox_Tail_Greyscale.png Colored_Cotton/Blue"), skin);
        for (String id : List.of("EarsColor", "SnoutColor", "TailColor", "HeadFurColor", "BackFurColor")) {
            assertEquals("Blue", session.value("#" + id + ".Value"), id);
        }

        // An unknown value is refused: the dropdown is set back to the last good value, Red, and
        // no model is applied again.
        String wrong = session.send("select #HairColor Plaid");
        assertTrue(wrong.contains("ui: set #HairColor.Value = Red"), wrong);
        assertFalse(wrong.contains("model:"), wrong);
    }

    @Test
    void arrowsStepThroughAStyleAndWrapRound() throws Exception {
        StandInSession session = StandInSession.start(server);
        session.send("/fursuit");
        // From the default MorningLong, Next gives Short; the next Next wraps to None, the first
        // entry, and Prev from None wraps back to Short.
        session.send("click #HairStyleNext");
        assertEquals("Short", session.value("#HairStyle.Value"));
        String wrapped = session.send("click #HairStyleNext");
        assertEquals("None", session.value("#HairStyle.Value"));
        // The None style applies no haircut model, so no Haircuts/ path is printed.
        assertFalse(wrapped.contains("Haircuts/"), wrapped);
        session.send("click #HairStylePrev");
        assertEquals("Short", session.value("#HairStyle.Value"));
    }

    @Test
    void defaultAndRandomRefillTheSelection() throws Exception {
        StandInSession session = StandInSession.start(server);
        session.send("/fursuit", "select #HairColor Red", "select #DressCapesStyle Travel_Cape");
        // Default puts back the default selection: Blue hair and no cape, whatever was picked
        // before.
        session.send("click #DefaultButton");
        assertEquals("Blue", session.value("#HairColor.Value"));
        assertEquals("None", session.value("#DressCapesStyle.Value"));

        String random = session.send("click #RandomButton");
        assertTrue(random.contains("model: Fursuit"), random);
        String skin = session.value("#SkinColor.Value");
        // Random picks the skin colour from the catalog's list, and the tail colour must follow
        // it, as it does with a manual pick.
        assertTrue(FursuitCatalog.SKIN_COLORS.contains(skin), skin);
        assertEquals(skin, session.value("#TailColor.Value"));
        assertTrue(List.of("None", "Travel_Cape").contains(session.value("#DressCapesStyle.Value")));
    }

    @Test
    void resetBringsBackThePlayersOwnModelAndDisablesTheSuit() throws Exception {
        StandInSession session = StandInSession.start(server);
        // Saving first stores an enabled suit; /fursuit opens the editor again so Reset has
        // something to undo.
        session.send("/fursuit", "click #SaveButton", "/fursuit");
        String reset = session.send("click #ResetButton");
        assertTrue(reset.contains("model: Player") && reset.contains("persistent model: none"), reset);
        // Dismissing with esc writes the selection, so the disabled state Reset set is what lands
        // in the file.
        session.send("esc");
        assertTrue(session.readFurdata().contains("enabled: false"));
    }

    @Test
    void saveStoresTheSuitEnabledAndClosesThePage() throws Exception {
        StandInSession session = StandInSession.start(server);
        session.send("/fursuit", "select #HairColor Red");
        String save = session.send("click #SaveButton");
        assertTrue(save.contains("page closed: FursuitPage"), save);
        // Saving closes the page, unlocks the camera and goes back to the default camera, unlike
        // the locked camera set at opening.
        assertTrue(save.contains("packet: SetServerCamera Custom locked false, default camera"), save);
        assertTrue(save.contains(RED_HAIR), save);
        assertFalse(session.pageOpen());
        String data = session.readFurdata();
        assertTrue(data.contains("hair_color: Red") && data.contains("enabled: true"), data);
    }

    @Test
    void dismissingTheEditorResetsTheCameraAndKeepsTheSuit() throws Exception {
        StandInSession session = StandInSession.start(server);
        session.send("/fursuit", "select #HairColor Green");
        String esc = session.send("esc");
        // Escape also unlocks the camera and keeps the unsaved pick; the file read below shows it
        // was written without Save.
        assertTrue(esc.contains("locked false") && esc.contains("Hair/Green"), esc);
        assertTrue(session.readFurdata().contains("hair_color: Green"));
    }

    @Test
    void furcodeShowsTheCodeOfTheStoredSuit() throws Exception {
        StandInSession session = StandInSession.start(server);
        // /furcode is typed after Save, so the code shows the stored suit with red hair, not the
        // default.
        session.send("/fursuit", "select #HairColor Red", "click #SaveButton", "/furcode");
        String code = session.value("#FurCodeInput.Value");
        // A code starts with the header FURCODE:1 and then one key=value line each, with
        // skin_color first.
        assertTrue(code.startsWith("FURCODE:1\nskin_color=Yellow\n") && code.contains("\nhair_color=Red\n"), code);

        session.send("click #CloseButton");
        assertFalse(session.pageOpen());
        String denied = session.send("deny cfe.furcode", "/furcode");
        assertTrue(denied.contains("error: you do not have permission to use /furcode"), denied);
    }

    @Test
    void confirmImportsAValidCodeAndShowsTheErrorOfAnInvalidOne() throws Exception {
        StandInSession session = StandInSession.start(server);
        session.send("/furcode");
        String code = session.value("#FurCodeInput.Value");
        // A wrong header leaves the page open and shows the parser's own message in the Error
        // field.
        String invalid = session.send("type #FurCodeInput FURCODE:2", "click #ConfirmButton");
        assertTrue(invalid.contains("ui: set #Error.Text = Invalid FurCode header."), invalid);
        assertTrue(session.pageOpen());

        // A typed line cannot hold a line break, so each one is sent as the two characters
        // backslash and n; the success below needs the input to read them as line breaks.
        String green = code.replace("hair_color=Blue", "hair_color=Green").replace("\n", "\\n");
        String valid = session.send("type #FurCodeInput " + green, "click #ConfirmButton");
        assertTrue(valid.contains("page closed: FurCodePage") && valid.contains("Hair/Green"), valid);
        String data = session.readFurdata();
        // A confirmed code is stored and turns the suit on, even though the file held enabled
        // false.
        assertTrue(data.contains("hair_color: Green") && data.contains("enabled: true"), data);
    }

    @Test
    void aRestartedServerPutsTheSavedSuitBackOn() throws Exception {
        StandInSession.start(server).send("/fursuit", "select #HairColor Red", "click #SaveButton");
        // A second session on the same folder acts as a restart: the join must apply the saved red
        // hair and make the model persistent.
        String join = StandInSession.start(server).output();
        assertTrue(join.contains(RED_HAIR) && join.contains("persistent model: Fursuit"), join);
    }

    @Test
    void reloadAppliesTheStoredSuitsOfOnlinePlayers() throws Exception {
        StandInSession session = StandInSession.start(server);
        // The file is edited while the server runs; reload, without a rejoin, must read it again
        // and apply the suit to the player already online.
        Files.writeString(session.furdata(), session.readFurdata().replace("enabled: false", "enabled: true"));
        String reload = session.send("reload");
        assertTrue(reload.contains("plugin loaded") && reload.contains("model: Fursuit"), reload);
    }
}
