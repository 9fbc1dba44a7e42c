/*
 * Drives bookmark export and import end to end through the browser's own menu screens in the
 * emulated device, then checks the files written and the lists rebuilt. fill sets the shared
 * static state: the bookmark list, the speed dial, the searchers and the open folder. run then
 * submits an export or import form and waits for the background saver to finish, while file maps a
 * name to where the program writes on the host disk. Every test starts from fill, because each run
 * rewrites those static lists for the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarksTest {

    /**
     * Icon bytes given to some entries; they are compared byte for byte after a round trip, so
     * their values only need to be distinctive.
     */
    private static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xFE};

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    /**
     * Builds a list entry by slot: 0 address, 1 title, 2 icon, 3 type, 4 title length, 7 two fixed
     * bytes and 9 the folder path. Slot 9 is set only when a path is given, which is also what
     * createEntry is told.
     */
    private static Object[] entry(String url, String title, int type, String path, byte[] icon) {
        Object[] entry = CommonUtils.createEntry(path != null, true);
        entry[0] = url;
        entry[1] = title;
        // Slot 2 is never null here, so an entry without an icon reads as an empty array.
        entry[2] = icon != null ? icon : new byte[0];
        entry[3] = new Integer(type);
        // Slot 4 follows the title, e.g. "News" gives 4, and must come back equal after import.
        entry[4] = new Integer(title.length());
        entry[7] = new byte[]{1, (byte) 0xAB};
        if (path != null) {
            entry[9] = path;
        }
        return entry;
    }

    /**
     * Bookmarks in nested folders, a speed dial entry and a searcher, all in use, the root open.
     */
    private static void fill() {
        CommonUtils.bookmarks.items = new Vector();
        CommonUtils.bookmarks.items.addElement(entry("", "News", 12, "/", null));
        CommonUtils.bookmarks.items.addElement(entry("http://a.test/", "A", 8, "/News/", ICON));
        CommonUtils.bookmarks.items.addElement(entry("", "Sub", 12, "/News/", null));
        CommonUtils.bookmarks.items.addElement(entry("http://c.test/", "C", 8, "/News/Sub/", ICON));
        CommonUtils.bookmarks.items.addElement(entry("http://b.test/", "B", 8, "/", null));
        CommonUtils.speedDial = new Vector();
        CommonUtils.refreshLists();
        // setElementAt fails unless index 0 already exists, so this has to follow refreshLists,
        // which gives the speed dial its slots.
        CommonUtils.speedDial.setElementAt(entry("http://dial.test/", "Dial", 0, null, ICON), 0);
        CommonUtils.searchers = new Vector();
        CommonUtils.searchers.addElement(entry("http://find.test/?q=%s", "Find", 1, null, null));
        // With the root open, an export takes every bookmark; the folder test opens /News/ to
        // narrow it.
        CommonUtils.bookmarks.openFolder("/", false, -1);
    }

    /**
     * Runs export (with imageMode) or import from the browser's menu; returns the text of the
     * alert that follows, or null when the browser comes back without one.
     */
    private static String run(String label, String file, int imageMode) throws Exception {
        // Field 0 of the form holds the file name and, on the export form, choice group 2 the
        // image mode; -1 leaves the choice alone, since the import form is not touched there.
        Form form = (Form) Host.open(label);
        ((TextField) form.get(0)).setString(file);
        if (imageMode != -1) {
            ((ChoiceGroup) form.get(2)).setSelectedIndex(imageMode, true);
        }
        Browser.instance.commandAction(Browser.instance.ok, form);
        // The run ends once the saver is idle and the display shows either the browser again or an
        // alert.
        Host.waitFor(() -> !BookmarkSaver.isBusy() && (Host.current() == Browser.instance || Host.current() instanceof Alert));
        // settle lets screen changes still queued on the display thread land, so an alert is not
        // read before it appears.
        Host.settle();
        String alert = Host.current() instanceof Alert ? ((Alert) Host.current()).getString() : null;
        // Shows the browser again so the next Host.open starts from its menu.
        Display.getDisplay(HandlerSettingsCanvas.midlet).setCurrent(Browser.instance);
        return alert;
    }

    /**
     * The file in the folder the program writes to: its first storage root.
     */
    private static File file(String name) {
        // Drops the first eight characters of the directory the program reports and places the
        // rest under MicroEmulator's filesystem folder in the temporary home.
        return new File(Host.home, ".microemulator/filesystem/" + new TextFormatter().getDirectory().substring(8) + name);
    }

    private static Object[] find(Vector list, String title, String path) {
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            // Null slots are skipped, and a null path matches an entry in any folder.
            if (entry != null && title.equals(entry[1]) && (path == null || path.equals(entry[9]))) {
                return entry;
            }
        }
        return null;
    }

    @Test
    public void exportThenImportGivesTheSameEntriesInEachImageMode() throws Exception {
        // Image modes 0 to 2: mode 0 keeps no icons, mode 1 writes each icon to its own file and
        // mode 2 keeps them without separate files, as the checks below show.
        for (int mode = 0; mode < 3; mode++) {
            fill();
            Vector original = CommonUtils.bookmarks.items;
            // A successful export shows no alert, so run returns null.
            assertEquals(null, run("Export bookmarks", "round" + mode + ".htm", mode));
            assertTrue(file("round" + mode + ".htm").exists());
            // separate files are named by place in the written list: C is third, Dial sixth
            assertEquals(mode == 1, file("3.png").exists() && file("6.png").exists());
            // a file dated 2024-06-10, whose time in ms ends in 32 zero bits, is read to its end
            file("round" + mode + ".htm").setLastModified(400L << 32);

            // Emptying all three lists means every entry checked below has to come from the file.
            CommonUtils.bookmarks.items = new Vector();
            CommonUtils.speedDial = new Vector();
            CommonUtils.searchers = new Vector();
            // The import ends with a report alert, and its exact text is compared.
            assertEquals("#7:\n #9325\n #9330\n#33:\n #9321\n #9330\n#918:\n #9321\n #9330",
                    run("Import bookmarks", "round" + mode + ".htm", -1));

            for (int i = 0; i < original.size(); i++) {
                Object[] before = (Object[]) original.elementAt(i);
                // Entries are matched by title and folder, since import may reorder them.
                Object[] after = find(CommonUtils.bookmarks.items, (String) before[1], (String) before[9]);
                assertNotNull(after);
                assertEquals(before[3], after[3]);
                assertEquals(before[4], after[4]);
                assertArrayEquals((byte[]) before[7], (byte[]) after[7]);
                // Folders carry no address or icon to compare, so only links are checked further.
                if (!BookmarkList.isFolder(before)) {
                    assertEquals(before[0], after[0]);
                    // In mode 0 the icon is dropped, and a null icon counts as empty; in modes 1
                    // and 2 the original bytes must return.
                    assertArrayEquals(mode == 0 ? new byte[0] : (byte[]) before[2], after[2] == null ? new byte[0] : (byte[]) after[2]);
                }
            }
            Object[] dial = (Object[]) CommonUtils.speedDial.elementAt(0);
            assertEquals("http://dial.test/", dial[0]);
            // The speed dial slot has a null icon in mode 0, where a bookmark's can be empty
            // instead.
            assertArrayEquals(mode == 0 ? null : ICON, (byte[]) dial[2]);
            assertEquals("http://find.test/?q=%s", ((Object[]) CommonUtils.searchers.elementAt(0))[0]);
            // Reads the stored lists back from the record store, so the import must also have been
            // saved, not only kept in memory.
            assertEquals(5, CommonUtils.loadList(true, CommonUtils.LISTS, 1).size());
            assertEquals(9, CommonUtils.loadList(true, CommonUtils.LISTS, 2).size());
            // Removing the image files matters, because the next mode checks that they exist only
            // when the mode is 1.
            file("3.png").delete();
            file("6.png").delete();
        }
    }

    @Test
    public void inAFolderExportTakesItAndImportSkipsWhatIsAlreadyThere() throws Exception {
        fill();
        // With speed dial and searchers off, only bookmarks are exported; the finally block turns
        // them back on for the other tests, since these flags are static.
        CommonUtils.useSpeedDial = false;
        CommonUtils.useSearchers = false;
        try {
            // Opening /News/ limits the export to that folder and what lies below it.
            CommonUtils.bookmarks.openFolder("/News/", false, -1);
            run("Export bookmarks", "news.htm", 2);
            String text = new String(java.nio.file.Files.readAllBytes(file("news.htm").toPath()), "UTF-8");
            // C sits in /News/Sub/ and is taken; B sits in the root and is left out.
            assertTrue(text.contains("http://c.test/") && !text.contains("http://b.test/"));

            // Importing into the same folder finds every entry already there, so the list stays at
            // the five that fill made.
            assertTrue(run("Import bookmarks", "news.htm", -1).startsWith("#7:\n #9320\n #9333\n"));
            assertEquals(5, CommonUtils.bookmarks.items.size());

            // A new root folder gives the import a target where nothing exists yet.
            CommonUtils.bookmarks.items.addElement(entry("", "Copy", 12, "/", null));
            CommonUtils.bookmarks.openFolder("/Copy/", false, -1);
            assertTrue(run("Import bookmarks", "news.htm", -1).startsWith("#7:\n #9323\n #9330\n"));
            // The nested folder is rebuilt under the open one, so C lands in /Copy/Sub/.
            assertEquals("http://c.test/", find(CommonUtils.bookmarks.items, "C", "/Copy/Sub/")[0]);
            // The bookmark view of the open folder shows the two entries that now sit directly in
            // it.
            assertEquals(2, Browser.instance.bookmarkView.entries.size());
        } finally {
            CommonUtils.useSpeedDial = true;
            CommonUtils.useSearchers = true;
            CommonUtils.bookmarks.openFolder("/", false, -1);
        }
    }

    @Test
    public void cancelStopsARunAndANameNotEndingInHtmDoesNothing() throws Exception {
        fill();
        // 3000 extra links make the export long enough to be cancelled while it runs.
        for (int i = 0; i < 3000; i++) {
            CommonUtils.bookmarks.items.addElement(entry("http://many.test/" + i, "Link " + i, 8, "/", null));
        }
        Form form = (Form) Host.open("Export bookmarks");
        ((TextField) form.get(0)).setString("many.htm");
        Browser.instance.commandAction(Browser.instance.ok, form);
        // Key -7 is pressed until the saver stops, however soon the run began.
        while (BookmarkSaver.isBusy()) {
            Browser.instance.keyPressed(-7);
            Thread.sleep(1);
        }
        Host.waitFor(() -> Host.current() instanceof Alert);
        // A cancelled export ends with the alert text of string 639.
        assertEquals(CommonUtils.getString(639), ((Alert) Host.current()).getString());
        Display.getDisplay(HandlerSettingsCanvas.midlet).setCurrent(Browser.instance);

        // fill drops the 3000 links again before the import check.
        fill();
        // A name not ending in .htm is refused: the report starts as the one for an import that
        // added nothing, and no entry is added.
        assertTrue(run("Import bookmarks", "round2.txt", -1).startsWith("#7:\n #9320\n #9330\n"));
        assertEquals(5, CommonUtils.bookmarks.items.size());
        // The refused run leaves the saver idle, so the next run is not blocked.
        assertFalse(BookmarkSaver.isBusy());
    }
}
