/*
 * Drives the settings screen with keys and commands and checks what it saves and how a start
 * behaves. One test edits a shared row, the profile choice and a profile row, then reloads the
 * record store to see that only accepted edits were kept for the chosen profile. The other turns
 * off showing the settings at start and builds a new settings screen to see that the browser opens
 * instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

    /**
     * The screen is passed its own Ok and Cancel commands, as its list and text box would send
     * them.
     */
    private final Command ok = new Command("Ok", Command.OK, 1);

    private final Command cancel = new Command("Cancel", Command.CANCEL, 2);

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    /**
     * Fire on the row, as the screen does when the row is on screen.
     */
    private static void fire(int row) {
        // Row and visibility are set directly, so that fire acts on the row without scrolling to
        // it.
        HandlerSettingsCanvas.selectedIndex = row;
        HandlerSettingsCanvas.selectedVisible = true;
        HandlerSettingsCanvas.instance.keyPressed(-5);
    }

    @Test
    public void saveWritesTheStoreAndAFreshLoadReadsBackTheChosenProfile() throws Exception {
        HandlerSettingsCanvas settings = HandlerSettingsCanvas.instance;
        Host.settle();
        HandlerSettingsCanvas.showSettings();
        Host.shows(settings);
        // Opened from the browser, the screen offers Back.
        assertEquals("Back", HandlerSettingsCanvas.softKeyLabel[1]);

        // Row 1 is set to the third choice, which reads back as "2".
        fire(1);
        HandlerSettingsCanvas.list.setSelectedIndex(2, true);
        settings.commandAction(ok, HandlerSettingsCanvas.list);
        // The last shared row picks the profile; choosing index 1 makes OpSel 1.
        fire(HandlerSettingsCanvas.sharedRows - 1);
        HandlerSettingsCanvas.list.setSelectedIndex(1, true);
        settings.commandAction(ok, HandlerSettingsCanvas.list);
        fire(HandlerSettingsCanvas.configBase);
        HandlerSettingsCanvas.tb.setString("proxy.test:8080");
        settings.commandAction(ok, HandlerSettingsCanvas.tb);
        // Cancel leaves the row as it was, so "not kept" is not saved.
        fire(HandlerSettingsCanvas.configBase + 1);
        HandlerSettingsCanvas.tb.setString("not kept");
        settings.commandAction(cancel, HandlerSettingsCanvas.tb);
        settings.keyPressed(-6);
        Host.shows(Browser.instance);

        // Clearing what was loaded makes the reload below read only what Save wrote.
        HandlerSettingsCanvas.recordValues.removeAllElements();
        HandlerSettingsCanvas.values = new String[HandlerSettingsCanvas.itemAmount];
        HandlerSettingsCanvas.loadRecordStore(0, 0);
        HandlerSettingsCanvas.loadRecordStore(0, 2);
        assertEquals("2", HandlerSettingsCanvas.values[1]);
        assertEquals(1, HandlerSettingsCanvas.OpSel);
        assertEquals("proxy.test:8080", HandlerSettingsCanvas.values[HandlerSettingsCanvas.configBase]);
        assertEquals("", HandlerSettingsCanvas.values[HandlerSettingsCanvas.configBase + 1]);
        // The proxy was saved for profile 1, so the slot at configBase, which belongs to profile
        // 0, stays empty.
        assertEquals("", HandlerSettingsCanvas.recordValues.elementAt(HandlerSettingsCanvas.configBase));
    }

    @Test
    public void withShowOnStartOffTheNextStartOpensTheBrowser() throws Exception {
        Host.settle();
        HandlerSettingsCanvas.showSettings();
        // Fire on row 0 turns showing the settings at start off, and -6 saves that; the finally
        // block does the same again to turn it back on for the other tests.
        fire(0);
        HandlerSettingsCanvas.instance.keyPressed(-6);
        try {
            HandlerSettingsCanvas.hasPreviousScreen = false;
            CommonUtils.showScreen(new Form("other"));
            HandlerSettingsCanvas.recordValues.removeAllElements();
            // With no previous screen and no values loaded, the new screen reads the store as at a
            // first start and opens the browser.
            new HandlerSettingsCanvas(HandlerSettingsCanvas.midlet);
            Host.shows(Browser.instance);
        } finally {
            fire(0);
            HandlerSettingsCanvas.instance.keyPressed(-6);
        }
    }
}
