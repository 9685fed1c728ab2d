/*
 * Starts on a fresh home with phone locale "en" and checks the end of a plain start: the grid is
 * current in state 0, the splash reached 175, and of three modules only the first is active, with
 * English names.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheModuleGrid() throws Exception {
        PhotoMate app = Harness.start(Harness.home("start"), "en");
        Gui gui = Gui.getInstance();
        assertSame(gui, Harness.current());
        assertEquals(0, gui.state);
        assertEquals(175, app.splashProgress);
        assertEquals(3, gui.moduleList.getCount());
        assertTrue(gui.moduleList.isActive(0));
        assertFalse(gui.moduleList.isActive(1));
        assertFalse(gui.moduleList.isActive(2));
        assertEquals("Portraits", gui.moduleList.getModuleName(1));
    }
}
