import javax.microedition.lcdui.Graphics;

/**
 * The scroll state of a page and its highlight painting.
 */
public final class PageView {

    public boolean ready;

    public boolean active;

    public int contentHeight;

    public int scrollY;

    /**
     * Clamped to the content; pages scroll only vertically.
     */
    public void scrollTo(int x, int y) {
        // Keeps y within 0..contentHeight; x is ignored.
        scrollY = CommonUtils.max(0, CommonUtils.min(y, contentHeight));
    }

    /**
     * A translucent fill shading from topArgb to bottomArgb, with a border; rounded gives it
     * round corners.
     */
    public void drawHighlight(Graphics g, int x, int y, int w, int h, int topArgb, int bottomArgb,
                              int borderArgb, boolean rounded) {
        int[] row = new int[w];
        for (int i = 0; i < h; i++) {
            int color = ScreenUtils.blend(topArgb, bottomArgb, i, h);
            for (int j = 0; j < w; j++) {
                row[j] = color;
            }
            // processAlpha is true, so the colours' alpha bytes blend with what is already drawn.
            g.drawRGB(row, 0, w, x, y + i, w, 1, true);
        }
        // setColor takes RGB only, so the border is always opaque.
        g.setColor(borderArgb & 0xFFFFFF);
        if (rounded) {
            g.drawRoundRect(x, y, w - 1, h - 1, 4, 4);
        } else {
            g.drawRect(x, y, w - 1, h - 1);
        }
    }
}
