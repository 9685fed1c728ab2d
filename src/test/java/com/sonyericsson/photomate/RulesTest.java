/*
 * Checks the string, package and key rules of the app: text wrapping, splitting, size formatting,
 * tag extraction, line replacement, placeholders, reading a map back from its text, unpacking a
 * module package and key groups. The app is started once for the class, and the unpacker test
 * writes under the started Gui's base path.
 */
package com.sonyericsson.photomate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start(Harness.home("rules"), "en");
    }

    @Test
    public void wrapTextKeepsLinesWithinTheWidthAndCutsLongWords() {
        Font font = FontSet.small;
        // Every line must fit in 80 pixels, and joining the lines with single spaces must give the
        // input back, so wrapping breaks only at spaces and drops no word.
        String[] lines = StringUtils.wrapText("Coloured modules are already installed on your phone", 80, font);
        String joined = "";
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 80);
            joined += (i > 0 ? " " : "") + lines[i];
        }
        assertEquals("Coloured modules are already installed on your phone", joined);
        // A word wider than the line is cut at the width of eight letters; the rest goes to the
        // next line whole, even though it is wider than the width.
        String[] cut = StringUtils.wrapText("abcdefghijklmnopqrstuvwxyz", font.stringWidth("abcdefgh"), font);
        assertArrayEquals(new String[] {"abcdefgh", "ijklmnopqrstuvwxyz"}, cut);
        // The rest of a cut word stays when the next word does not fit beside it.
        cut = StringUtils.wrapText("abcdefghabcd efghab", font.stringWidth("abcdefgh"), font);
        // "abcdefghabcd" is cut into "abcdefgh" and "abcd"; "efghab" would not fit beside "abcd",
        // so it gets a line of its own.
        assertArrayEquals(new String[] {"abcdefgh", "abcd", "efghab"}, cut);
    }

    @Test
    public void stringRulesThatTheIndexAndDownloadsUse() {
        // Empty fields are kept, the trailing one included: "a,,b," gives four fields.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils.split("a,,b,", ","));
        // The unit changes only above 1024, with one decimal: 1024 stays "1024.0 B", while 1536 /
        // 1024 = 1.5 gives "1.5 kB", and 2 MB plus 5 bytes rounds to "2.0 MB".
        assertEquals("1024.0 B", StringUtils.formatSize(1024));
        assertEquals("1.5 kB", StringUtils.formatSize(1536));
        assertEquals("2.0 MB", StringUtils.formatSize(2 * 1024 * 1024 + 5));
        String remote = "<id>0</id><version>1.0</version><id>1</id><version>1.5</version>";
        // The search starts at the given offset, so the version after id 1 is found, 1.5 rather
        // than the first 1.0.
        assertEquals("1.5", StringUtils.extractBetweenTags("version", remote, remote.indexOf("<id>1</id>")));
        // The line after the key line is replaced: "old" after "K" becomes "new", and the other
        // lines stay.
        assertEquals("K\r\nnew\r\nrest", StringUtils.replaceLine("K", "new", "K\r\nold\r\nrest", 0));
        // The two known placeholders become "key 1" and "phone", and the unknown one is dropped.
        assertEquals("Press key 1 on phone", StringUtils.expandPlaceholders("Press {$SHORTCUT_FLASH} on {$HANDSET}{$UNKNOWN}"));
    }

    @Test
    public void recordMapIsReadBackFromItsText() {
        Hashtable files = new Hashtable();
        files.put("file:///root1/photomate/module_1/1.data", new Integer(2));
        files.put("file:///root1/photomate/module_1/a.png", new Integer(3));
        Hashtable map = new Hashtable();
        map.put("se_photomate_module_1", files);
        Hashtable global = new Hashtable();
        global.put("file:///root1/photomate/photomate_index.txt", new Integer(2));
        map.put("se_photomate_global", global);
        // The text is Hashtable.toString() of a nested map; read back, the nesting is kept but
        // every value comes back as a String, so "2" is compared rather than 2.
        Hashtable read = StringUtils.parseMap(map.toString());
        Hashtable readFiles = (Hashtable) read.get("se_photomate_module_1");
        assertEquals("2", readFiles.get("file:///root1/photomate/module_1/1.data"));
        assertEquals("3", readFiles.get("file:///root1/photomate/module_1/a.png"));
        assertEquals("2", ((Hashtable) read.get("se_photomate_global")).get("file:///root1/photomate/photomate_index.txt"));
    }

    @Test
    public void unpackerWritesEachFileOfThePackageAndSkipsNamesLeavingItsFolder() throws Exception {
        String dir = Gui.getInstance().basePath;
        // The header lists three files of 3, 2 and 4 bytes, so the data "abcxxwxyz" splits into
        // "abc", "xx" and "wxyz". ../b.txt is skipped, but its two bytes are still passed over, so
        // c.png gets "wxyz".
        String header = "PhotoMate binary package | <-File information follows-> | Filename: a.txt, Size: 3 | "
                + "Filename: ../b.txt, Size: 2 | Filename: c.png, Size: 4 | <-Binary data follows-> | ";
        // Files go into a folder named after the package without ".bin", here module_5; readFile
        // of a missing file gives an empty array.
        Unpacker.unpack((header + "abcxxwxyz").getBytes("US-ASCII"), "module_5.bin", dir, true);
        ModuleLoader loader = ModuleLoader.getInstance();
        assertEquals("abc", new String(loader.readFile(dir + "module_5/a.txt"), "US-ASCII"));
        assertEquals("wxyz", new String(loader.readFile(dir + "module_5/c.png"), "US-ASCII"));
        assertEquals(0, loader.readFile(dir + "module_5/../b.txt").length);

        // With a different first word in the header, nothing is unpacked.
        Unpacker.unpack((header.replace("PhotoMate", "Other") + "abcxxwxyz").getBytes("US-ASCII"), "module_6.bin", dir, true);
        assertEquals(0, loader.readFile(dir + "module_6/a.txt").length);
    }

    @Test
    public void keyGroupsFollowTheSoftKeyParadigm() {
        // initGroups rebuilds the groups for each setting, so one key code can map differently:
        // -11 gives 0 with false but 2 with true, and -5 and -6 fall into one group only with
        // true.
        KeyGroup.initGroups(false);
        assertEquals(21, KeyGroup.findId(-5));
        assertEquals(20, KeyGroup.findId(-6));
        assertEquals(22, KeyGroup.findId(-7));
        assertEquals(4, KeyGroup.findId(-8));
        assertEquals(10, KeyGroup.findId(50));
        assertEquals(0, KeyGroup.findId(-11));
        KeyGroup.initGroups(true);
        assertEquals(1, KeyGroup.findId(-5));
        assertEquals(1, KeyGroup.findId(-6));
        assertEquals(3, KeyGroup.findId(-7));
        assertEquals(2, KeyGroup.findId(-11));
        assertEquals(0, KeyGroup.findId(7));
    }
}
