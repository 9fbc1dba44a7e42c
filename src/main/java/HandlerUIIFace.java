/**
 * What the settings screen calls back on the MIDlet: startMain opens the main screen after the
 * first Save, settingsClosed follows every Save or Back.
 */
public interface HandlerUIIFace {

    /**
     * Only the first Save calls this; settingsClosed still follows it.
     */
    public abstract void startMain();

    public abstract void settingsClosed();
}
