import java.util.TimerTask;

/**
 * Repaints the browser on every tick while active.
 */
public final class RefreshTask extends TimerTask {

    public final int id;

    public long startTime;

    public boolean active;

    public RefreshTask(int id) {
        this.id = id;
    }

    public final void run() {
        // Clearing active stops repaints without cancelling the timer.
        if (active) {
            Browser.instance.repaint();
        }
    }
}
