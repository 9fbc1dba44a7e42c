import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The screen's size, alerts and shared painting.
 */
public final class ScreenUtils {

    /**
     * The screen shown, and the browser that alerts return to.
     */
    public static Displayable currentScreen;

    public static Displayable homeScreen;

    public static int screenWidth;

    public static int screenHeight;

    public static int menuBarHeight;

    public static void showAlert(String title, String text) {
        show(new Alert(title, text, null, null));
    }

    public static void showError(String text) {
        show(new Alert(null, text, null, AlertType.ERROR));
    }

    public static void showInfo(String title, String text) {
        show(new Alert(title, text, null, AlertType.INFO));
    }

    /**
     * An alert asked for that the display has not shown yet.
     */
    static Alert pendingAlert;

    /**
     * Shows alert after the screen changes asked for before it, which would otherwise cover it.
     */
    private static void show(final Alert alert) {
        // FOREVER keeps the alert until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        final Display display = Display.getDisplay(HandlerSettingsCanvas.midlet);
        synchronized (ScreenUtils.class) {
            pendingAlert = alert;
            // callSerially runs after the events and repaints already queued.
            display.callSerially(new Runnable() {
                public void run() {
                    // When dismissed, the alert returns to homeScreen, whatever was shown before
                    // it.
                    display.setCurrent(alert, homeScreen);
                    synchronized (ScreenUtils.class) {
                        // A newer alert may have replaced this one; clear only our own.
                        if (pendingAlert == alert) {
                            pendingAlert = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Dims the whole screen, darker with each level.
     */
    public static void drawOverlay(Graphics g, int level) {
        int[] row = new int[screenWidth];
        for (int i = 0; i < row.length; i++) {
            // Alpha rises by 0x40 per level up to 0xC0; level 0 draws nothing, and the colour is
            // black.
            row[i] = CommonUtils.min(level * 0x40, 0xC0) << 24;
        }
        for (int y = 0; y < screenHeight; y++) {
            g.drawRGB(row, 0, screenWidth, 0, y, screenWidth, 1, true);
        }
    }

    /**
     * A vertical gradient from the colour at the top to the one at the bottom.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to) {
        for (int i = 0; i < h; i++) {
            g.setColor(blend(from, to, i, h));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    /**
     * The ARGB colour at step of steps on the way from one colour to the other.
     */
    static int blend(int from, int to, int step, int steps) {
        int color = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = from >>> shift & 255;
            // Each byte (B, G, R, A) moves linearly: step 0 gives from, step steps-1 gives to;
            // 0x00 to 0xFF over 3 steps gives 0x7F at step 1. steps of 1 or less divides by 1.
            color |= (a + ((to >>> shift & 255) - a) * step / CommonUtils.max(steps - 1, 1)) << shift;
        }
        return color;
    }
}
