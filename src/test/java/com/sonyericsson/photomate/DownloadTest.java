/*
 * Drives downloading, the update check, update downloads, uninstalling and Mark several against a
 * module server on local port 8347 serving stubs/modules. All tests share one app, home folder and
 * server, so each starts from the modules and screen the previous one leaves. Changes are checked
 * in the index file that Module.writeToIndex rewrites.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import host.ModuleServer;

/**
 * Name order is run order, which the shared state needs: every later test relies on module 1
 * having been installed by a_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    private static File home;
    private static HttpServer server;
    private static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        server = ModuleServer.start(8347, new File("stubs/modules"));
        home = Harness.home("download");
        Harness.start(home, "en");
        gui = Gui.getInstance();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static String index() throws Exception {
        return new String(ModuleLoader.getInstance().readFile(gui.basePath + gui.localIndexFile), "UTF-8");
    }

    private static boolean installedInIndex(int id) throws Exception {
        String index = index();
        // Finds the module's id row, then the first installed row after it, and checks that the
        // value line after that header starts with true.
        int row = index.indexOf("=installed=\r\n", index.indexOf("=id=\r\n" + id + "\r\n")) + "=installed=\r\n".length();
        return index.startsWith("true", row);
    }

    @Test
    public void a_downloadedModuleIsUnpackedRecordedAndOpened() throws Exception {
        // RIGHT selects module 1, which is not installed yet, so SELECT asks to download it before
        // opening it.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        assertEquals("Download module?", String.join(" ", gui.messageLines));
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> gui.state == 1);
        Harness.settle();
        assertTrue(gui.moduleList.isActive(1));
        assertEquals(1, gui.selected);
        // Its files are registered under the module's own key, by path under basePath.
        assertTrue(((java.util.Hashtable) ModuleLoader.moduleFileHashtables.get("se_photomate_module_1")).containsKey(gui.basePath + "module_1/1.data"));
        assertTrue(index().contains("=id=\r\n1\r\n=name=\r\n=en-UK=\r\nPortraits\r\n"));
        assertTrue(installedInIndex(1));
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, gui.state);
        // Started again, the module is still installed and opens.
        assertEquals(1, Harness.startElsewhere(home, "en", Harness.RIGHT, Harness.SELECT));
    }

    @Test
    public void b_updateCheckSavesVersionsAndAddsNewModules() throws Exception {
        // The first main menu entry checks for updates; the server offers a newer module 0 and a
        // module 3 missing from the index.
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> gui.state == 0);
        assertEquals(4, gui.moduleList.getCount());
        assertTrue(gui.moduleList.getModule(0).isMarked());
        String[] name = gui.moduleList.getModule(0).getWrappedName("en-UK", FontSet.small, 230);
        // The asterisk shows because module 0 is installed with a remote version above its local
        // one.
        assertEquals("Light and flash *", name[0]);
        assertFalse(gui.moduleList.isActive(3));
        // Module 3 came only from the server list, so it has no English name.
        assertEquals("", gui.moduleList.getModuleName(3));
        assertTrue(index().contains("=remoteversion=\r\n1.1\r\n"));
        assertTrue(index().contains("=id=\r\n3\r\n"));
    }

    @Test
    public void c_updateDownloadPopupOffersSelectedOnlyWhenNeededAndDownloadsAll() throws Exception {
        Harness.choose(1);
        assertEquals(14, gui.state);
        // The selected module 1 is installed and up to date.
        assertTrue(((boolean[]) Harness.field(gui, "disabledSubItems"))[0]);
        Harness.press(Harness.DOWN);
        // keyPressed alone lets the title be read before the download ends; 1/3 counts module 0
        // with its newer version and the uninstalled modules 2 and 3, skipping the up-to-date
        // module 1.
        gui.keyPressed(Harness.SELECT);
        assertEquals("Downloading (1/3)", gui.progressTitle);
        Harness.waitFor(() -> gui.state == 0 && !ModuleLoader.busy);
        for (int i = 0; i < 4; i++) {
            assertTrue(gui.moduleList.isActive(i));
            assertFalse(gui.moduleList.getModule(i).isMarked());
        }
        assertEquals("Close-ups", gui.moduleList.getModuleName(3));
    }

    @Test
    public void d_uninstallRemovesTheSelectedOrEveryRemovableModule() throws Exception {
        assertEquals(0, gui.selected);
        // The fixed module 0 cannot be uninstalled, so CLEAR only shows a message that SELECT
        // closes.
        Harness.press(Harness.CLEAR);
        assertEquals("Cannot uninstall module", String.join(" ", gui.infoLines));
        Harness.press(Harness.SELECT);
        Harness.choose(2);
        // In the uninstall popup, state 13, the selected-only entry is disabled for the fixed
        // module; two RIGHT_SOFT presses back out.
        assertEquals(13, gui.state);
        assertTrue(((boolean[]) Harness.field(gui, "disabledSubItems"))[0]);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);

        // Two RIGHT presses select module 2, which CLEAR offers to uninstall.
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.CLEAR);
        assertEquals("Uninstall module?", String.join(" ", gui.messageLines));
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> !gui.moduleList.isActive(2));
        Harness.settle();
        assertFalse(installedInIndex(2));
        assertFalse(ModuleLoader.moduleFileHashtables.containsKey("se_photomate_module_2"));

        // Back on module 1, the popup's first entry uninstalls only it, and its second then
        // removes every removable module left, here 3.
        Harness.press(Harness.LEFT);
        Harness.choose(2);
        Harness.press(Harness.SELECT);
        Harness.waitFor(() -> !gui.moduleList.isActive(1));
        Harness.choose(2);
        Harness.pick(1);
        Harness.waitFor(() -> !gui.moduleList.isActive(3));
        Harness.settle();
        assertTrue(gui.moduleList.isActive(0));
        assertFalse(installedInIndex(1));
        assertFalse(installedInIndex(3));
        assertTrue(installedInIndex(0));
    }

    @Test
    public void e_markSeveralDownloadsAndUninstallsTheTickedModules() throws Exception {
        // In Mark several, state 12, selection starts from module 0, so RIGHT reaches module 1 and
        // then 3, and SELECT ticks each, the action label turning to Unmark.
        Harness.choose(3);
        Harness.press(Harness.SELECT);
        assertEquals(12, gui.state);
        gui.selected = 0;
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        assertTrue(gui.moduleList.getModule(1).hasSubItems());
        assertEquals("Unmark", Harness.action());
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.SELECT);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(2, gui.state);
        // With two uninstalled modules ticked, the first menu entry is enabled, the second
        // disabled, and the first downloads both, hence 1/2.
        boolean[] disabled = (boolean[]) Harness.field(gui, "disabledItems");
        assertFalse(disabled[0]);
        assertTrue(disabled[1]);
        gui.keyPressed(Harness.SELECT);
        assertEquals("Downloading (1/2)", gui.progressTitle);
        Harness.waitFor(() -> gui.state == 0 && !ModuleLoader.busy);
        assertTrue(gui.moduleList.isActive(1));
        assertFalse(gui.moduleList.isActive(2));
        assertTrue(gui.moduleList.isActive(3));

        // The ticked installed modules 1 and 3 are then uninstalled, while the fixed module 0
        // stays.
        Harness.choose(3);
        Harness.pick(1);
        assertTrue(gui.moduleList.getModule(2).hasSubItems());
        Harness.choose(1);
        Harness.waitFor(() -> !gui.moduleList.isActive(1) && !gui.moduleList.isActive(3));
        assertTrue(gui.moduleList.isActive(0));

        Harness.choose(3);
        Harness.press(Harness.SELECT);
        Harness.choose(2);
        assertTrue(gui.moduleList.getModule(3).hasSubItems());
        // The menu's rules are taken when it opens: with ticks, Unmark all is offered.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.choose(3);
        assertFalse(gui.moduleList.getModule(3).hasSubItems());
        // Two more RIGHT_SOFT presses leave the menu for state 12 and then the grid.
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(12, gui.state);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, gui.state);
    }
}
