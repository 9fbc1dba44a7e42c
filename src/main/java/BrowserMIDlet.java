import javax.microedition.midlet.MIDlet;

/**
 * The start: the settings screen comes first and opens the browser with Save, or at once when
 * Show On Start is off.
 */
public class BrowserMIDlet extends MIDlet implements HandlerUIIFace {

    private boolean started;

    protected void startApp() {
        // startApp can run again after a pause, so the settings screen is created only once.
        if (!started) {
            started = true;
            new HandlerSettingsCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (Browser.instance != null) {
            // The browser's timer thread is stopped when the MIDlet is destroyed.
            Browser.instance.timer.cancel();
        }
    }

    public void startMain() {
        // There is one browser for the MIDlet's whole life. Later calls only show it again.
        if (Browser.instance == null) {
            new Browser();
        }
        CommonUtils.showScreen(Browser.instance);
    }

    public void settingsClosed() {
        if (Browser.instance != null) {
            Browser.instance.repaint();
        }
    }
}
