/*
 * Checks that a locale taken on one start is saved and wins on the next start, and that the right
 * soft key on the grid ends the app. The first test starts with "de", then again on the same home
 * with "sv", and expects German labels, module names and preferences.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void phoneLocaleIsTakenSavedAndKeptOnTheNextStart() throws Exception {
        File home = Harness.home("language");
        // The start returns a code; a plain start to the grid gives 0.
        assertEquals(0, Harness.startElsewhere(home, "de"));
        // A phone locale that no language matches: the saved one still wins, with no language screen.
        PhotoMate app = Harness.start(home, "sv");
        assertSame(Gui.getInstance(), Harness.current());
        assertEquals("de-DE", app.locale);
        assertEquals("Optionen", Gui.getInstance().labels.elementAt(2));
        assertEquals("Licht und Blitz", Gui.getInstance().moduleList.getModuleName(0));
        assertTrue(new String(app.readPreferences(), "UTF-8").startsWith("microLocale: de-DE\r\n"));
    }

    @Test
    public void backOnTheGridQuits() throws Exception {
        // The right soft key is pressed on the grid after start, and the code must be 100 rather
        // than the 0 of a plain start.
        assertEquals(100, Harness.startElsewhere(Harness.home("back"), "en", Harness.RIGHT_SOFT));
    }
}
