import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A page of the browser: its text, word-wrapped into lines for its area, and its painting.
 */
public class TextRenderer {

    public int startX;

    public int startY;

    public int endX;

    public int viewHeight;

    public int areaHeight;

    /**
     * 2 while shown.
     */
    public int state;

    public PageView view = new PageView();

    public char[] chars = new char[0];

    public int lineCount;

    public int visibleLines;

    public int firstLine;

    /**
     * lineStarts[i] is where line i begins in chars; lineStarts[lineCount] is the end.
     */
    public int[] lineStarts = new int[1];

    /**
     * The address the text came from, null for the program's own pages.
     */
    public String url;

    public String title;

    public void setContent(String text, String url, String title) {
        // text must not be null.
        chars = text.toCharArray();
        this.url = url;
        this.title = title;
        firstLine = 0;
        view.scrollY = 0;
        view.ready = true;
        // Only fetched pages, those with a url, start active.
        view.active = url != null;
        relayout(false);
    }

    /**
     * listRows: the page shows the transfer list, so its content is that list's rows.
     */
    public void relayout(boolean listRows) {
        splitLines();
        measureLines();
        if (listRows) {
            // Must follow measureLines, whose height it replaces with one row per transfer.
            view.contentHeight = ItemRegistry.items.size() * ItemListCanvas.getRowHeight();
        }
    }

    /**
     * Breaks at '\n', and before a word that would pass the right edge; a word wider than the
     * page is broken where it reaches the edge.
     */
    public void splitLines() {
        Font font = CommonUtils.getFont(0);
        // Leaves 2 pixels on each side, matching the startX + 2 that paintLines draws at.
        int width = endX - startX - 4;
        int[] starts = new int[16];
        int count = 0;
        int start = 0;
        while (start < chars.length) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            // The width is added before the test; end == start admits one character even if it is
            // too wide, so every line advances.
            while (end < chars.length && chars[end] != '\n'
                    && ((lineWidth += font.charWidth(chars[end])) <= width || end == start)) {
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            // Room for this start plus the final chars.length entry.
            if (count + 2 > starts.length) {
                int[] grown = new int[starts.length * 2];
                System.arraycopy(starts, 0, grown, 0, count);
                starts = grown;
            }
            starts[count++] = start;
            // The '\n' stays in this line's range and is skipped; paintLines trims it.
            if (end < chars.length && chars[end] == '\n') {
                start = end + 1;
            } else {
                // Restart after the last space: "ab cd" overflowing at 'd' restarts at 'c'. With
                // no space, the word is cut at the edge.
                start = end < chars.length && lastSpace != -1 ? lastSpace + 1 : end;
            }
        }
        // The sentinel means empty text gives lineCount 0 and lineStarts {0}.
        starts[count] = chars.length;
        lineStarts = starts;
        lineCount = count;
    }

    public void measureLines() {
        int lineHeight = CommonUtils.fontHeight(0);
        // Only whole lines count: 100 px with 16 px lines gives 6.
        visibleLines = viewHeight / lineHeight;
        view.contentHeight = lineCount * lineHeight;
    }

    public void paintLines(Graphics g, int first) {
        int lineHeight = CommonUtils.fontHeight(0);
        g.setColor(0);
        // Draws only the lines that fit whole within viewHeight.
        for (int i = first, y = startY; i < lineCount && y + lineHeight <= startY + viewHeight; i++, y += lineHeight) {
            int end = lineStarts[i + 1];
            // Drops trailing spaces, the '\n' and any other characters up to ' '.
            while (end > lineStarts[i] && chars[end - 1] <= ' ') {
                end--;
            }
            drawString(g, 0, new String(chars, lineStarts[i], end - lineStarts[i]), startX + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The browser's menu over the bottom left of the page, the chosen entry highlighted.
     */
    public void paintMenu(Graphics g) {
        Browser browser = Browser.instance;
        int lineHeight = CommonUtils.fontHeight(0) + 4;
        int width = ScreenUtils.screenWidth * 2 / 3;
        int height = browser.menu.length * lineHeight + 4;
        // Bottom-aligned: 3 entries with a 12 px font take 3 * 16 + 4 = 52 px.
        int y = startY + areaHeight - height;
        drawPanel(g, startX, y, startX + width, height);
        for (int i = 0; i < browser.menu.length; i++) {
            if (i == browser.menuIndex) {
                CommonUtils.fillRect(g, startX + 2, y + 2 + i * lineHeight, width - 3, lineHeight, CommonUtils.colors[61]);
            }
            g.setColor(i == browser.menuIndex ? 0xFFFFFF : 0);
            drawString(g, 0, Browser.MENU[browser.menu[i]], startX + 6, y + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        g.setFont(CommonUtils.getFont(font));
        g.drawString(s, x, y, anchor);
    }

    /**
     * A light box from x to right with a grey frame.
     */
    public static void drawPanel(Graphics g, int x, int y, int right, int height) {
        CommonUtils.fillRect(g, x, y, right - x, height, 0xF0F0F0);
        g.setColor(0x808080);
        // drawRect spans width + 1 pixels, so the frame runs from x to right inclusive and stays
        // within height rows.
        g.drawRect(x, y, right - x, height - 1);
    }
}
