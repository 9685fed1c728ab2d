/*
 * Drives the language screen with keys and checks that the chosen entry becomes the app's locale
 * and the first line of the saved preferences, on a fresh home whose phone locale "sv" matches no
 * language.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageScreenTest {

    @Test
    public void languageScreenTakesTheChosenLanguage() throws Exception {
        PhotoMate app = Harness.start(Harness.home("screen"), "sv");
        Language screen = (Language) Harness.current();
        Harness.press(Harness.UP);
        // One UP from the opening selection lands on index 4, and two DOWN presses then land on
        // index 1, the entry the test expects to be German.
        assertEquals(4, screen.selectedIndex);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        assertEquals(1, screen.selectedIndex);
        Harness.press(Harness.SELECT);
        // The switch to the grid is awaited before its state is read, since SELECT does not hand
        // over at once.
        Harness.waitFor(() -> Harness.current() == Gui.getInstance());
        assertEquals(0, Gui.getInstance().state);
        assertEquals("de-DE", app.locale);
        assertTrue(new String(app.readPreferences(), "UTF-8").startsWith("microLocale: de-DE\r\n"));
    }
}
