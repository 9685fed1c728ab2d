/*
 * Exercises the module model of an app started once for the whole class: an index rewritten by
 * writeToIndex and read back by ModuleParser, a module document parsed into typed items, and file
 * lookups for a module that is not installed. All tests share the Gui instance taken at start. The
 * parsing test swaps in empty module lists and restores the started one in finally, so the other
 * tests still see the three modules of the start.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class ModelTest {
    private static Gui gui;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start(Harness.home("model"), "en");
        gui = Gui.getInstance();
    }

    /**
     * Collects the type code of each item of a section in order, so a whole section is checked
     * with one array assertion.
     */
    private static int[] types(Section section) {
        int[] types = new int[section.getItemCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = section.getItem(i).getType();
        }
        return types;
    }

    @Test
    public void indexRewriteIsReadBackByTheParser() throws Exception {
        String path = gui.basePath + gui.localIndexFile;
        String index = new String(ModuleLoader.getInstance().readFile(path), "UTF-8");
        // Module 1 becomes installed with local version 2.0, remote version 2.5 and a German name,
        // and a new module 3 with only a remote version 1.5 is appended, so the rewritten index
        // should hold four modules.
        Module updated = gui.moduleList.getModule(1);
        updated.setActive(true);
        updated.setLocalVersion(2.0);
        updated.setRemoteVersion(2.5);
        Hashtable names = new Hashtable();
        names.put("de-DE", "Bildnisse");
        updated.setNames(names);
        Module added = new Module();
        added.setId(3);
        added.setRemoteVersion(1.5);
        index = added.writeToIndex(updated.writeToIndex(index));

        // The parser reports progress on the splash, which is gone once the app runs.
        Field splash = PhotoMate.class.getDeclaredField("splashCanvas");
        splash.setAccessible(true);
        // The parser reports to the splash, so a fresh SplashCanvas is set into the private field;
        // it is an inner class and is built on the app's single instance.
        splash.set(PhotoMate.getInstance(), PhotoMate.getInstance().new SplashCanvas());
        Gui.ModuleList started = gui.moduleList;
        // parseModules fills gui.moduleList, so an empty list is put in place first; otherwise
        // parsed modules would mix with the started ones.
        gui.moduleList = gui.new ModuleList();
        try {
            ModuleParser.parseModules(index.getBytes("UTF-8"));
            Gui.ModuleList parsed = gui.moduleList;
            // The three modules of the start plus the appended id 3 give 4.
            assertEquals(4, parsed.getCount());
            assertTrue(parsed.isActive(1));
            assertTrue(parsed.getModule(1).isMarked());
            assertEquals("Bildnisse", parsed.getModule(1).getLocalizedName("de-DE"));
            // A locale with no name yields the empty string, not null.
            assertEquals("", parsed.getModule(1).getLocalizedName("en-UK"));
            assertEquals("Landscapes", parsed.getModuleName(2));
            // Module 0 reads as not available, while the appended module 3, with a remote version
            // but not installed, reads as available.
            assertFalse(parsed.getModule(0).isAvailable());
            Module read = parsed.getModule(3);
            assertFalse(read.isActive());
            assertTrue(read.isAvailable());
            assertEquals("", read.getLocalizedName("en-UK"));
            read.setActive(true);
            // Setting the read module active is enough for isMarked to become true.
            assertTrue(read.isMarked());

            // An index whose last row has no line break keeps its last module and reads that row.
            gui.moduleList = gui.new ModuleList();
            // The last value has no line break after it, yet the module is kept and its installed
            // flag is read, so the parser does not need a closing CRLF.
            ModuleParser.parseModules("=module=\r\n=id=\r\n0\r\n=installed=\r\ntrue\r\n=remoteversion=\r\n1.5".getBytes("UTF-8"));
            assertEquals(1, gui.moduleList.getCount());
            assertTrue(gui.moduleList.getModule(0).isMarked());
        } finally {
            gui.moduleList = started;
        }
    }

    @Test
    public void documentIsParsedIntoTypedItemsInOrder() throws Exception {
        Module module = gui.moduleList.getModule(0);
        // Module 0 has two sections, and asking for section 2 gives null rather than an exception.
        assertEquals(2, module.getSectionCount());
        assertNull(module.getSection(2));
        Section first = module.getSection(0);
        // The casts below tie the codes to classes: 1 is a HeadingItem, 2 a TextItem and 8 a
        // LinkItem, here the section's last item with value 0.
        assertArrayEquals(new int[] {1, 2, 9, 3, 8}, types(first));
        assertEquals("Light", ((HeadingItem) first.getItem(0)).getText("en-UK"));
        String text = ((TextItem) first.getItem(1)).getText("en-UK");
        assertTrue(text, text.contains("Press key 1 on your phone"));
        assertEquals(0, ((LinkItem) first.getItem(4)).getValue());

        // The second section is read after start(); after unload() below it has no items, so its
        // items belong to the started module.
        module.start();
        Section second = module.getSection(1);
        assertArrayEquals(new int[] {1, 7, 2, 9, 9, 5, 8}, types(second));
        ImageItem image = (ImageItem) second.getItem(1);
        assertEquals(0, image.getFlag());
        assertEquals(1, image.getValue());
        // getValue gives 1 and then 0 on the next call, so reading it changes the item, and the
        // assertions rely on this order.
        assertEquals(0, image.getValue());
        // No player is made for the clip in this environment, so its control is null.
        assertNull(((ClipItem) second.getItem(5)).getControl());
        assertEquals(1, ((LinkItem) second.getItem(6)).getFlag());

        module.unload();
        // After unload only section 0 stays cached; completeUpdate then drops the document and
        // every section.
        assertTrue(module.isCached(0));
        assertFalse(module.isCached(1));
        assertEquals(0, second.getItemCount());
        module.completeUpdate();
        assertFalse(module.hasDocument());
        assertEquals(0, module.getSectionCount());
    }

    @Test
    public void filesOfAModuleThatIsNotInstalledAreNotFound() {
        ModuleLoader loader = ModuleLoader.getInstance();
        assertFalse(gui.moduleList.isActive(2));
        // Module 2 is not active, so the loader returns null for its picture and clip even for
        // paths in its folder.
        assertNull(loader.getImage(gui.basePath + "module_2/before.png"));
        assertNull(loader.createPlayer(gui.basePath + "module_2/clip.3gp"));
    }
}
