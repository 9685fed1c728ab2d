/*
 * Checks the main menu's enabled entries, help, the language switch, moving about the module grid
 * and exiting, all on one app in name order, with z_ last because it quits.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GridTest {
    private static PhotoMate app;
    private static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        app = Harness.start(Harness.home("grid"), "en");
        gui = Gui.getInstance();
    }

    @Test
    public void a_mainMenuEnablesItsEntriesByTheModulesAndOffersHelpAndLanguages() throws Exception {
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(2, gui.state);
        boolean[] disabled = (boolean[]) Harness.field(gui, "disabledItems");
        assertFalse(disabled[1]);
        // Only the fixed module is installed, so there is nothing to uninstall.
        assertTrue(disabled[2]);

        // Entry 5 shows the intro text as help, state 9, and DOWN scrolls it by one line.
        Harness.pick(5);
        assertEquals(9, gui.state);
        assertEquals(gui.introText, String.join(" ", gui.wrappedLines));
        Harness.press(Harness.DOWN);
        assertEquals(1, Harness.field(gui, "scrollOffset"));
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(2, gui.state);

        // UP to entry 4 opens the language list, state 10; entry 2 switches to es-ES, which
        // relabels the menu and module names and is saved to the preferences.
        Harness.press(Harness.UP);
        Harness.press(Harness.SELECT);
        assertEquals(10, gui.state);
        Harness.pick(2);
        assertEquals("es-ES", app.locale);
        assertEquals(2, gui.state);
        assertEquals("Buscar actualizaciones", gui.mainMenu.elementAt(0));
        assertEquals("Luz y flash", gui.moduleList.getModuleName(0));
        assertTrue(new String(app.readPreferences(), "UTF-8").startsWith("microLocale: es-ES\r\n"));
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, gui.state);
    }

    @Test
    public void b_gridMovesByThreeAndByOneWithWrapping() throws Exception {
        assertEquals(0x3070c0, Harness.pixel(12, 81));
        Harness.press(Harness.RIGHT);
        assertEquals(1, gui.selected);
        // The selected module shows its large icon, dim while it is not installed.
        assertEquals(0x606060, Harness.pixel(120 - 30, 81));
        // With three modules in one row, LEFT from 1 reaches 0 and then wraps to 2, and RIGHT from
        // 2 wraps to 0.
        Harness.press(Harness.LEFT);
        Harness.press(Harness.LEFT);
        assertEquals(2, gui.selected);
        Harness.press(Harness.RIGHT);
        assertEquals(0, gui.selected);

        for (int id = 3; id < 5; id++) {
            Module module = new Module();
            module.setId(id);
            gui.moduleList.addModule(module);
        }
        // With five modules, DOWN from 0 moves three to 3, DOWN again wraps to 0 as 6 is past the
        // end, and UP from 1 wraps to 4.
        Harness.press(Harness.DOWN);
        assertEquals(3, gui.selected);
        Harness.press(Harness.DOWN);
        assertEquals(0, gui.selected);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.UP);
        assertEquals(4, gui.selected);

        // SELECT on the added, uninstalled module 4 shows message string 47 in state 3.
        Harness.press(Harness.SELECT);
        assertEquals(3, gui.state);
        assertEquals(gui.strings.getString(47), String.join(" ", gui.messageLines));
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, gui.state);
    }

    @Test
    public void z_exitInTheMainMenuQuits() throws Exception {
        // UP from the first main menu entry wraps to the last one, Exit, and the app quits.
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.UP);
        Harness.press(Harness.SELECT);
        assertTrue(Harness.quit(app));
    }
}
