/**
 * One transfer: a page load, kept in ItemRegistry.items.
 */
public final class ListItem {

    /**
     * The URL asked for.
     */
    public String name;

    /**
     * 2 while sending, 1 while receiving, 0 otherwise.
     */
    public int state;

    public String title;

    public String path;

    public boolean payload;

    /**
     * -1 while the length is unknown; getTransferMode gives 4 only once it is 0 or more.
     */
    public long size = -1;

    public long loaded;

    public long startTime = System.currentTimeMillis();

    /**
     * Equal to startTime until bytes arrive, so the wait is counted from the start.
     */
    public long lastTime = startTime;

    /**
     * getSpeed reads this once state is 0; left at 0, the span is negative and the speed reads 0.
     */
    public long endTime;

    public boolean complete;

    public boolean cancelled;

    public boolean stopped;

    public boolean error;

    public int errorCode;

    public String status = "";

    public ListItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The Content-Type once known.
     */
    public String getTitle() {
        return title;
    }

    /**
     * The address contacted.
     */
    public String getPath() {
        return path;
    }

    /**
     * 1 sending, 2 sending a payload, 3 receiving, 4 receiving with a known length, 0 idle.
     */
    public int getTransferMode() {
        if (state == 2) {
            return payload ? 2 : 1;
        }
        return state == 1 ? (size >= 0 ? 4 : 3) : 0;
    }

    public long getSize() {
        return size;
    }

    public long getLoaded() {
        return loaded;
    }

    /**
     * Bytes per second since the start, up to the end once ended.
     */
    public int getSpeed() {
        long time = (isActive() ? System.currentTimeMillis() : endTime) - startTime;
        // 5000 bytes in 2000 ms gives 2500; the product stays a long until the int cast.
        return time > 0 ? (int) (loaded * 1000 / time) : 0;
    }

    /**
     * Milliseconds since the last bytes, while active.
     */
    public int getWaitTime() {
        return isActive() ? (int) (System.currentTimeMillis() - lastTime) : 0;
    }

    public boolean isActive() {
        return state != 0;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean hasError() {
        return error;
    }

    /**
     * 0 for an I/O failure, else the HTTP status.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public String getStatus() {
        return status;
    }

    public boolean hasIcon() {
        return name != null && name.startsWith("https");
    }
}
