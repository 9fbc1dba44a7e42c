/*
 * Checks the transfers list drawn by the browser: taps and keys that move its selection, and the
 * details line of a finished, a missing and a refused load. Three loads made once before all tests
 * give the list known entries. paint runs the browser's paint on the display thread with a
 * Graphics that only records the strings drawn, so the tests read the screen as text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransfersTest {

    /**
     * Loaded once before all tests and looked up by their place in the shared item list.
     */
    private static ListItem done;

    private static ListItem missing;

    private static ListItem refused;

    private final StringBuffer drawn = new StringBuffer();

    /**
     * Keeps the texts drawn and draws nothing.
     */
    private final Graphics recorder = new Graphics() {
        public void drawString(String s, int x, int y, int anchor) {
            drawn.append(s).append('\n');
        }

        public void setColor(int rgb) {
        }

        public void setFont(javax.microedition.lcdui.Font font) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        }

        public void fillArc(int x, int y, int w, int h, int start, int arc) {
        }

        public void drawArc(int x, int y, int w, int h, int start, int arc) {
        }

        public void drawImage(javax.microedition.lcdui.Image image, int x, int y, int anchor) {
        }
    };

    @BeforeClass
    public static void load() throws Exception {
        Host.boot();
        done = Host.go(Host.url("/done"));
        missing = Host.go(Host.url("/missing"));
        refused = Host.go(Host.refusedUrl());
    }

    private int indexOf(ListItem item) {
        return ItemRegistry.items.indexOf(item);
    }

    /**
     * The transfers page painted on the display's thread, with the row at index selected.
     */
    private String paint(final int index) throws Exception {
        drawn.setLength(0);
        Host.onDisplay(() -> {
            Browser.instance.transfers.selectedIndex = index;
            // Painting on the display thread keeps it from running alongside the display's own
            // paints.
            Browser.instance.paint(recorder);
        });
        return drawn.toString();
    }

    @Test
    public void aTapSelectsTheRowUnderItAndATapElsewhereNone() throws Exception {
        Host.choose("Transfers");
        Browser browser = Browser.instance;
        ItemListCanvas transfers = browser.transfers;
        assertFalse(transfers.paused);
        // Scrolling to the top first makes the row positions below start from a known offset.
        browser.transferPage.view.scrollTo(0, 0);
        // The paint fixes the layout that the tap below is measured against.
        paint(0);
        int row = ItemListCanvas.getRowHeight();
        // Rows begin 8 pixels below the page's start, moved up by the scroll.
        int top = browser.transferPage.startY + 8 - browser.transferPage.view.scrollY;
        final int[] picked = new int[3];
        Host.onDisplay(() -> {
            // Half a row below the second row's top hits row 1.
            browser.pointerPressed(20, top + row + row / 2);
            picked[0] = transfers.selectedIndex;
            picked[1] = transfers.hasSelection() ? 1 : 0;
            // A point just above the menu bar finds no row, so -1.
            picked[2] = transfers.findItemAt(20, ScreenUtils.screenHeight - ScreenUtils.menuBarHeight - 4);
        });
        assertEquals(1, picked[0]);
        assertEquals(1, picked[1]);
        assertEquals(-1, picked[2]);
        browser.keyPressed(-7);
    }

    @Test
    public void theSelectionStaysInTheListAndIsNoneForAnEmptyOne() throws Exception {
        Host.choose("Transfers");
        ItemListCanvas transfers = Browser.instance.transfers;
        transfers.selectedIndex = ItemRegistry.items.size() - 1;
        // DOWN on the last row keeps the selection there.
        Host.press(Canvas.DOWN);
        assertEquals(ItemRegistry.items.size() - 1, transfers.selectedIndex);
        Vector items = ItemRegistry.items;
        // The shared list is swapped out and restored in finally, since the other tests find their
        // entries by index in it.
        ItemRegistry.items = new Vector();
        try {
            // more rows than fit: down to the last scrolls, up to the first scrolls back
            for (int i = 0; i < 12; i++) {
                ItemRegistry.items.addElement(new ListItem("http://a.test/" + i));
            }
            transfers.selectedIndex = 11;
            Host.press(Canvas.DOWN);
            // Twelve rows do not fit, so reaching row 11 scrolls the page down.
            paint(11);
            assertTrue(transfers.hasSelection() && Browser.instance.transferPage.view.scrollY > 0);
            transfers.selectedIndex = 1;
            Host.press(Canvas.UP);
            paint(0);
            assertTrue(transfers.hasSelection());
            ItemRegistry.items.removeAllElements();
            Host.press(Canvas.UP);
            // In an empty list UP leaves no selection, and the page draws only the soft key
            // labels.
            assertEquals(-1, transfers.selectedIndex);
            assertEquals("", paint(-1).replace("Menu\n", "").replace("Back\n", ""));
        } finally {
            ItemRegistry.items = items;
            Browser.instance.keyPressed(-7);
        }
    }

    @Test
    public void theDetailsShowDoneOrTheErrorMessageOfTheCode() throws Exception {
        Host.choose("Transfers");
        try {
            // A finished load shows text 0.
            assertTrue(paint(indexOf(done)).contains(CommonUtils.getText(0)));
            String details = paint(indexOf(refused));
            // A refused load shows text 344 and not the text 38 of a server error.
            assertTrue(details.contains(CommonUtils.getText(344)));
            assertFalse(details.contains(CommonUtils.getText(38)));
            details = paint(indexOf(missing));
            assertTrue(details.contains(CommonUtils.getText(38)));
            // A 404 load shows text 38 along with its path.
            assertTrue(details.contains(missing.getPath()));
        } finally {
            Browser.instance.keyPressed(-7);
        }
    }
}
