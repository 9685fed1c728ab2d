/*
 * Runs the module viewer by keys on one app shared by all tests, ordered by name because each test
 * begins on the screen the previous one left. Before them, a first start on the same home opens a
 * module and follows its link, returning 16. The second start then finds images already discovered
 * and the info screen already shown.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViewerTest {
    private static PhotoMate app;
    private static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        File home = Harness.home("viewer");
        // The first start opens the module and follows the link to the before/after picture.
        assertEquals(16, Harness.startElsewhere(home, "en", Harness.SELECT, Harness.SELECT));
        // Same home as the first start, so what that run saved applies here.
        app = Harness.start(home, "en");
        gui = Gui.getInstance();
    }

    @Test
    public void a_sectionsAreBrowsedWithTabsScrollPicturesAndLinks() throws Exception {
        assertTrue(app.hasDiscoveredImages);
        Harness.press(Harness.SELECT);
        assertEquals(1, gui.state);
        // Harness.action() reads the label of the current action; a section starts on "Next".
        assertEquals("Next", Harness.action());
        Harness.press(Harness.RIGHT);
        assertEquals(1, gui.moduleView.sectionIndex);
        Harness.press(Harness.LEFT);
        assertEquals(0, gui.moduleView.sectionIndex);
        // SELECT on "Next" moves to the next section just as RIGHT did.
        Harness.press(Harness.SELECT);
        assertEquals(1, gui.moduleView.sectionIndex);
        // The info screen was shown by the first start and is not shown again.
        assertEquals(1, gui.state);
        // The section's clip starts by itself in the first module, but has no player here: it
        // offers Play again, and the next key finds the picture.
        assertNull(((ClipItem) gui.moduleList.getModule(0).getSection(1).getItem(5)).getControl());
        assertEquals("Play", Harness.action());
        Harness.press(Harness.UP);
        // UP from the clip lands on the picture, which offers "After"; SELECT swaps it and the
        // offer becomes "Before".
        assertEquals("After", Harness.action());
        Harness.press(Harness.SELECT);
        assertEquals("Before", Harness.action());

        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        // Three DOWN presses reach the link at the end, offered as "Finish"; UP goes back to the
        // picture, still offering "Before".
        assertEquals("Finish", Harness.action());
        Harness.press(Harness.UP);
        assertEquals("Before", Harness.action());
        Harness.pick(1);
        // Entry 1 of the menu leads back to the grid.
        assertEquals(0, gui.state);
    }

    @Test
    public void b_moduleMenuSwitchesLanguageAndShowsHelp() throws Exception {
        Harness.press(Harness.SELECT);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(2, gui.state);
        Harness.press(Harness.SELECT);
        // The menu is state 2, and its first entry opens the language list, state 10; UP then
        // SELECT picks Italian and returns to the menu.
        assertEquals(10, gui.state);
        Harness.press(Harness.UP);
        Harness.press(Harness.SELECT);
        assertEquals("it-IT", app.locale);
        assertEquals(2, gui.state);
        // Both the section title and the menu entries are now in Italian without leaving the
        // viewer.
        assertEquals("Luce e flash", gui.moduleView.lines[0]);
        assertEquals("Guida", gui.viewMenu.elementAt(1));
        Harness.pick(1);
        assertEquals(9, gui.state);
        // The help text is wrapped into lines; joined with single spaces they give it back, so no
        // word is lost.
        assertEquals(gui.helpText, String.join(" ", gui.wrappedLines));
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);
        // Two right soft keys leave the help and the menu for the viewer; a third goes back to the
        // grid.
        assertEquals(1, gui.state);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, gui.state);
    }

    @Test
    public void c_hidingTheScreenProbesPlaybackWithoutKeepingPlayersOpen() throws Exception {
        // MIDletBridge keeps its players in a private static list; its size before and after shows
        // whether a player was left open.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        int open = ((List) players.get(null)).size();
        gui.hideNotify();
        // A second call must also leave no player open while videoPlayable ends up true.
        gui.hideNotify();
        assertTrue(gui.videoPlayable);
        assertEquals(open, ((List) players.get(null)).size());
    }
}
