/*
 * Starts the app on module files placed in the emulated file system beforehand, with French saved
 * while the phone says "en", then changes language and downloads a module. The index and module
 * 0's files are copied from target/classes under the home folder, so the app must run on them
 * without downloading. Later a local ModuleServer on port 8347 serves stubs/modules, and the
 * download must land in the same storage folder.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import host.ModuleServer;

public class PreinstalledTest {

    @Test
    public void runsOnFilesWithTheSavedLanguage() throws Exception {
        File home = Harness.home("preinstalled");
        Path storage = home.toPath().resolve(".microemulator/filesystem/root1/photomate");
        Path resources = new File("target/classes").toPath();
        Files.createDirectories(storage.resolve("module_0"));
        Files.copy(resources.resolve("photomate_index.txt"), storage.resolve("photomate_index.txt"));
        // These five files are all module 0 needs; the picture at item 3 of section 0 must load
        // from them.
        for (String name : new String[] {"0.data", "picture.png", "before.png", "after.png", "still.png"}) {
            Files.copy(resources.resolve("module_0/" + name), storage.resolve("module_0/" + name));
        }
        Path preferences = storage.resolve("photomate_preferences.txt");
        // The file has no final line break; after the language change only the locale value may
        // differ, and the second line must come back as written.
        Files.write(preferences, "microLocale: fr-FR\r\nhasDiscoveredImageBA: false".getBytes(StandardCharsets.UTF_8));

        PhotoMate app = Harness.start(home, "en");
        Gui gui = Gui.getInstance();
        assertFalse(app.downloaded);
        assertEquals("fr-FR", app.locale);
        assertEquals("Lumière et flash", gui.moduleList.getModuleName(0));
        assertNotNull(((PictureItem) gui.moduleList.getModule(0).getSection(0).getItem(3)).getImage());

        // Entry 4 of the grid menu and then entry 1 of the list choose Italian, it-IT.
        Harness.choose(4);
        Harness.pick(1);
        assertEquals("it-IT", app.locale);
        assertEquals("microLocale: it-IT\r\nhasDiscoveredImageBA: false",
                new String(Files.readAllBytes(preferences), StandardCharsets.UTF_8));

        // A download goes to files too.
        HttpServer server = ModuleServer.start(8347, new File("stubs/modules"));
        try {
            Harness.press(Harness.RIGHT_SOFT);
            Harness.press(Harness.RIGHT);
            Harness.press(Harness.SELECT);
            Harness.press(Harness.SELECT);
            // The download is done once the viewer state 1 is reached.
            Harness.waitFor(() -> gui.state == 1);
            assertTrue(Files.isRegularFile(storage.resolve("module_1/1.data")));
            String index = new String(Files.readAllBytes(storage.resolve("photomate_index.txt")), StandardCharsets.UTF_8);
            // Splitting with limit -1 gives one more piece than matches, so 3 pieces mean exactly
            // two installed modules: module 0 and the downloaded module 1.
            assertEquals(3, index.split("=installed=\r\ntrue\r\n", -1).length);
        } finally {
            server.stop(0);
        }
    }
}
