/*
 * Draws a page in one of two modes chosen by paused: a single transfer-status view (task name,
 * label, direction wedges, progress bar, elapsed time, extra lines, note and a scrolling log), or
 * a scrolled list of the items in ItemRegistry with a details panel for the selected one.
 * updateProgress turns byte counts and timing into strings and numbers, and setInfo stores them in
 * fields that paint reads later. startTimer schedules a RefreshTask on the browser timer every 300
 * ms until stopTimer cancels it. Each list paint records hit rectangles that findItemAt maps touch
 * points onto, while clampSelection and scrollToSelected keep the selection in range and in view.
 * load runs Browser.openUrl through run on another thread and polls a shared lock while the
 * running flag is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListCanvas implements Runnable {

    /**
     * Monitor shared by load and run: load waits on it in 10 ms slices, and run notifies it when
     * openUrl returns.
     */
    private static final Object lock = new Object();

    /**
     * True selects the single-transfer view in paint; it also makes scrollToSelected do nothing
     * and leaves a new RefreshTask inactive.
     */
    public boolean paused;

    public TextRenderer page;

    /**
     * Set by each list paint to the first and last item indexes actually drawn, or -1 when none
     * were; hasSelection tests against this range.
     */
    public int firstVisibleIndex;

    /**
     * -1 means no selection; clampSelection forces any other value into the item range.
     */
    public int selectedIndex;

    public int lastVisibleIndex;

    public static String title;

    private String subtitle;

    private String label;

    public long startTime;

    private String extraLine1;
    private String extraLine2;

    private String hint;

    private String note;

    private String logText;

    private RefreshTask refreshTask;

    /**
     * Bar maximum and fill: setInfo sets them for the paused view, and the list paint overwrites
     * them for each item it draws.
     */
    public long progress;
    public long total;

    /**
     * Indeterminate-bar position, advanced by 5 modulo 100 each time an active item of unknown
     * size is painted.
     */
    private int animPhase;

    /**
     * Rebuilt on every list paint; each entry is a short[5] of item index, x, y relative to the
     * page top, width and height.
     */
    private final Vector hitRegions;

    private String url;
    private String payload;
    private boolean running;
    /**
     * Reused by buildString, which clears it before every call.
     */
    private StringBuffer buffer;

    public ItemListCanvas(TextRenderer owner) {
        page = owner;
        selectedIndex = 0;
        hitRegions = new Vector();
    }

    public final void startTimer() {
        // Returns early while a task exists, so repeated calls never schedule a second one.
        if (refreshTask != null) {
            return;
        }
        progress = 0;
        total = 0;
        refreshTask = new RefreshTask(38);
        refreshTask.startTime = System.currentTimeMillis();
        refreshTask.active = !paused;
        // A delay of 0 makes the first run immediate, then it repeats every 300 ms.
        Browser.instance.timer.scheduleAtFixedRate(refreshTask, 0L, 300L);
    }

    public final void stopTimer() {
        if (refreshTask != null) {
            progress = 0;
            total = 0;
            // Marks the task's start time as -1 before it is cancelled and dropped, so a later
            // startTimer builds a fresh one.
            refreshTask.startTime = -1;
            CommonUtils.cancelTask(refreshTask);
            refreshTask = null;
        }
    }

    public final void updateProgress(boolean unknownSize, long startTime,
                                    long totalBytes, long currentBytes, boolean immediate, String title) {
        // Without a known size only the total, shifted down by 10 bits to kilobytes, is shown
        // (5120 bytes gives 5), or a "?" when it is not positive.
        if (unknownSize) {
            if (totalBytes > 0) {
                totalBytes >>= 10;
                setInfo(false, "", buildString(-1, CommonUtils.getText(365), (int) totalBytes,
                        CommonUtils.getText(367), -1, null), "", "", (int) totalBytes, 0,
                        immediate, title);
            } else {
                setInfo(false, "", buildString(-1, CommonUtils.getText(365), -1, "?", -1, null),
                        "", "", 0, 0, immediate, title);
            }
            return;
        }

        long totalKb = totalBytes >> 10;
        long currentKb = currentBytes >> 10;

        long bytesPerSecond;
        long elapsedTime;
        // A zero elapsed time yields a rate of 0 instead of a division by zero.
        if ((elapsedTime = System.currentTimeMillis() - startTime) == 0) {
            bytesPerSecond = 0;
        } else {
            // Bytes per second over the whole transfer: 20480 bytes in 4000 ms gives 5120.
            bytesPerSecond = (int) (1000 * currentBytes / elapsedTime);
        }

        if (totalKb > 0) {
            long surplus;
            long remainingTime;
            if (bytesPerSecond != 0) {
                // Remaining bytes divided by the rate gives seconds: 80 KB left at 5120 B/s is
                // 81920 / 5120 = 16 s, turned into 16000 ms below.
                surplus = (totalKb - currentKb) << 10;
                remainingTime = surplus / bytesPerSecond;
            } else {
                // With no rate yet, the remaining kilobytes shifted up by 10 give remaining bytes,
                // so the estimate works out as if one byte moved per second.
                surplus = totalKb - currentKb;
                remainingTime = surplus << 10;
            }
            surplus = CommonUtils.roundTime(1000 * remainingTime);

            // Percentage from the kilobyte counts: 20 KB of 100 KB gives "20%".
            setInfo(false, CommonUtils.concat(String.valueOf(currentKb * 100 / totalKb), "%"),
                    buildString((int) currentKb, CommonUtils.getText(367), -1, "/",
                            (int) totalKb, CommonUtils.getText(367)),
                    buildString(-1, CommonUtils.getText(370), -1,
                            CommonUtils.formatDuration(CommonUtils.roundTime(surplus)), -1, null),
                    buildString(-1, CommonUtils.getText(371), (int) bytesPerSecond, CommonUtils.getText(372), -1, null),
                    (int) totalKb, (int) currentKb, immediate, title);
        } else {
            // Unknown total: the bar maximum is the current kilobytes and the fill is half of it,
            // so the bar stays half full while the counter grows.
            setInfo(false, "", buildString((int) currentKb, CommonUtils.getText(367), -1, null, -1, null),
                    buildString(-1, CommonUtils.getText(371), (int) bytesPerSecond, CommonUtils.getText(372), -1, null),
                    "", (int) currentKb, (int) currentKb >> 1, immediate, title);
        }
    }

    public final void setInfo(boolean resetPage, String stats, String info,
                              String extra, String status, int maxValue, int currentValue,
                              boolean immediate, String title) {
        // Reopens the page only when it is the one showing, so a background page is not rebuilt.
        if (resetPage && Browser.instance.currentPage == page) {
            open();
        }

        // The hint line is the current task's name, fitted to the screen width less 6 pixels.
        hint = CommonUtils.fitText(TextFormatter.format(CommonUtils.currentTask.name), ScreenUtils.screenWidth - 6, true);

        label = info;
        subtitle = stats;
        if (CommonUtils.hasText(subtitle)) {
            // A non-empty stats string is appended in parentheses: info "5KB" with stats "20%"
            // becomes "5KB (20%)".
            label = CommonUtils.concatFour(label, " (", subtitle, ")");
        }
        extraLine1 = extra;
        extraLine2 = status;
        // A non-positive maxValue falls back to currentValue.
        total = maxValue > 0 ? maxValue : currentValue;
        progress = currentValue;
        note = title;

        // A repaint is requested only when asked for and only when this page is showing.
        if (immediate && Browser.instance.currentPage == page) {
            Browser.instance.repaint();
        }
    }

    public final void clearLog() {
        logText = "";
        Browser.instance.repaint();
    }

    public final void appendLog(String prefix, String text) {
        // When logging is disabled the text is dropped and no repaint is asked for.
        if (CommonUtils.logEnabled) {
            logText = CommonUtils.concatFour(logText, prefix, text, "\n");
            Browser.instance.repaint();
        }
    }

    public final String getLog() {
        return logText;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label, boolean immediate) {
        this.label = label;
        // With immediate set, a repaint is requested and serviceRepaints is called straight after.
        if (immediate) {
            Browser.instance.repaint();
            Browser.instance.serviceRepaints();
        }
    }

    public final synchronized void open() {
        // Without an owner page, the page currently showing is adopted.
        if (page == null) {
            page = Browser.instance.currentPage;
        }
        page.state = 2;
        // Placeholder content is set when there is no view, the view is not ready, or the list
        // view is shown and the view is inactive; paused picks which string is used.
        if (page.view == null || !page.view.ready || (!paused && !page.view.active)) {
            page.setContent(CommonUtils.getString(paused ? 53361 : 17456), null, null);
        }
        scrollToSelected();
    }

    /**
     * Scrolls only when content is taller than the view: down when the selected row would fall
     * below its bottom edge, capped at the last full screen, else back to the top.
     */
    public final void scrollToSelected() {
        if (paused || page.view == null) {
            return;
        }
        // Clamping comes before relayout so the scroll below works on a valid index.
        clampSelection();
        page.relayout(true);
        if (selectedIndex != -1) {
            int rowHeight = getRowHeight();
            if (page.view != null && page.view.contentHeight > page.viewHeight) {
                if ((selectedIndex + 1) * rowHeight > page.viewHeight) {
                    // With rowHeight 30, selectedIndex 5 and viewHeight 120, 6 * 30 = 180 exceeds
                    // 120, so the target is 4 * 30 + 15 = 135, capped at contentHeight -
                    // viewHeight.
                    page.view.scrollTo(0, CommonUtils.min((selectedIndex - 1) * rowHeight + (rowHeight >> 1),
                            page.view.contentHeight - page.viewHeight));
                } else {
                    page.view.scrollTo(0, 0);
                }
            }
        }
    }

    /**
     * One and a half font heights plus 10 (font 16 gives 16 + 8 + 10 = 34), which matches the
     * pitch paint advances per item: fontHeight + 3, then fontHeight / 2 + 7.
     */
    public static int getRowHeight() {
        return CommonUtils.fontHeight(0) + (CommonUtils.fontHeight(0) >> 1) + 10;
    }

    public final void paint(Graphics g) {
        // Nothing is drawn with no current page, or when this canvas's page is not the one
        // showing.
        if (Browser.instance.currentPage == null) {
            return;
        }
        if (page != null && Browser.instance.currentPage != page) {
            return;
        }
        int fontHeight;
        // Forces an odd size for the arc and highlight: 16 becomes 17, while 15 stays 15.
        int charHeight = (fontHeight = CommonUtils.fontHeight(0)) % 2 == 0 ? fontHeight + 1 : fontHeight;
        int rowHeight = fontHeight + 3;
        int separatorHeight = (fontHeight >> 1);

        int pageRight = page.endX;
        int right = pageRight - CommonUtils.scrollBarWidth;
        int left = page.startX;
        int top = page.startY;
        int width = right - left;
        // The usable height leaves out the menu bar and a 1-pixel gap unless in full-screen mode.
        int screenHeight = ScreenUtils.screenHeight - (CommonUtils.fullScreen ? 0 : ScreenUtils.menuBarHeight + 1);
        int areaHeight = page.areaHeight;

        // details panel at the bottom: five text rows plus a border
        int height = (rowHeight << 2) + rowHeight + 1;
        // Top edge of the bottom details panel; list rows stop before it.
        int scrollBottom = screenHeight - height;

        CommonUtils.fillRect(g, left, top, width, areaHeight, 0xFFFFFF);
        int y = top + 4;

        y += 4;

        if (paused) {

            int separatorY;
            // The separator sits below two text rows plus gaps, and the log box starts after four
            // more rows and 7 pixels; with font 16 (row 19, separator 8) these are top + 58 and
            // top + 141.
            int logTop = (separatorY = top + (rowHeight << 1) + 5 + separatorHeight + 7)
                    + (rowHeight << 2) + 7;
            int logHeight = screenHeight - logTop;

            int w = width - 3;

            g.setColor(0);
            if (hint != null) {
                TextRenderer.drawString(g, 0, CommonUtils.truncate(0, hint, w), left + 3, y, Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight;
            if (label != null) {
                TextRenderer.drawString(g, 0, CommonUtils.truncate(0, label, w), left + 3, y, Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight;

            int boxY = y;
            int mode;
            // Modes 1 and 2 draw green wedges and modes 3 and 4 red ones; modes 2 and 4 stack a
            // second wedge 3 pixels lower, with a darker line along the slanted edge of each.
            if ((mode = CommonUtils.currentTask.getTransferMode()) == 1 || mode == 2) {
                g.setColor(0x00FF00);
                y = drawSortUp(g, left + 2, y);
                g.setColor(0x00B200);
                g.drawLine(left + 2, boxY, left + 5, boxY + 3);
            }
            if (mode == 2) {
                g.setColor(0x00FF00);
                drawSortUp(g, left + 2, y);
                g.setColor(0x00B200);
                g.drawLine(left + 2, y, left + 5, y + 3);
            }
            if (mode == 3 || mode == 4) {
                g.setColor(0xFF0000);
                y = drawSortDown(g, left + 5, y);
                g.setColor(0xB20000);
                g.drawLine(left + 5, boxY, left + 2, boxY + 3);
            }
            if (mode == 4) {
                g.setColor(0xFF0000);
                drawSortDown(g, left + 5, y);
                g.setColor(0xB20000);
                g.drawLine(left + 4, y + 1, left + 2, y + 3);
            }

            drawProgressBar(g, left + 12, boxY + 1,
                    (right - (left + 12)) - 2,
                    (int) total, (int) progress, false, true);

            g.setColor(0);
            y = separatorY;
            // A startTime of 0 hides the elapsed-time line.
            if (startTime != 0) {
                drawText(g, CommonUtils.concat(CommonUtils.getText(373),
                        CommonUtils.formatDuration(System.currentTimeMillis() - startTime)),
                        left, y, right - left);
                y += rowHeight;
            }
            if (extraLine1 != null && extraLine1.length() != 0) {
                drawText(g, extraLine1, left, y, right - left);
                y += rowHeight;
            }
            if (extraLine2 != null) {
                drawText(g, extraLine2, left, y, right - left);
                y += rowHeight;
            }

            if (note != null && note.length() > 0) {
                y += 7;
                drawText(g, buildString(-1, CommonUtils.getText(594), -1, note, -1, null), left, y, right - left);
            }

            if (CommonUtils.hasText(logText)) {
                y = logTop;
                TextRenderer.drawPanel(g, left, y, right - 1, logHeight);
                // temporarily lay the page out inside the log box
                int m_x = page.startX;
                // Geometry and scroll state are saved so they can be put back after the log is
                // painted.
                int m_y = page.startY;
                int m_r = page.endX;
                int m_h = page.viewHeight;
                int m_pos = page.view.scrollY;
                int m_p = page.view.contentHeight;
                page.startX = left + 2;
                page.startY = y + 2;
                page.endX = right - 2;
                page.viewHeight = screenHeight - y - 4;
                page.view.scrollY = 0;
                page.chars = logText.toCharArray();
                page.splitLines();
                page.measureLines();
                if (page.lineCount >= page.visibleLines) {
                    page.firstLine = page.lineCount - page.visibleLines;
                    if (CommonUtils.trimLog && page.firstLine > 1) {
                        logText = logText.substring(page.lineStarts[page.firstLine - 1]);
                        page.chars = logText.toCharArray();
                        page.splitLines();
                        page.measureLines();
                        page.firstLine = 0;
                    }
                }
                page.paintLines(g, page.firstLine);
                // Restores the saved geometry so the page's own layout is unaffected by the log
                // pass.
                page.startX = m_x;
                page.startY = m_y;
                page.endX = m_r;
                page.viewHeight = m_h;
                page.view.scrollY = m_pos;
                page.view.contentHeight = m_p;
            }
            if (CommonUtils.displayMode == 2) {
                ScreenUtils.drawOverlay(g, 1);
            }
            return;
        }

        // Cleared before every list paint so rectangles from an earlier scroll position cannot
        // match.
        hitRegions.removeAllElements();
        if (ItemRegistry.items == null) {
            return;
        }
        clampSelection();
        // Rows are laid out in content coordinates and shifted up by the view's scroll offset.
        y = y - page.view.scrollY;
        firstVisibleIndex = -1;
        lastVisibleIndex = -1;
        for (int index = 0; index < ItemRegistry.items.size(); index++) {
            ListItem curElement;
            // Null entries are skipped and take no vertical space.
            if ((curElement = (ListItem) ItemRegistry.items.elementAt(index)) == null) {
                continue;
            }

            if (y >= scrollBottom) {
                break;
            }
            // Rows at or above the top edge are not drawn, but y still advances so lower rows land
            // in the right place.
            if (y > top) {
                if (firstVisibleIndex == -1) {
                    firstVisibleIndex = index;
                }
                lastVisibleIndex = index;

                if (selectedIndex == index) {
                    // The highlight uses colors[61], with alpha 0x29 for the first two colors and
                    // full alpha for the third.
                    int sc = CommonUtils.colors[61] & 0xffffff;
                    page.view.drawHighlight(g, left + 4, y, width - 8, charHeight - 1,
                            0x29000000 | sc, 0x29000000 | sc, 0xff000000 | sc, false);
                }

                // hit region: index, x, y, width, height
                hitRegions.addElement(new short[]{(short) index,
                        (short) (left + 1), (short) (y - 1 - top), (short) (width - 3),
                        (short) (rowHeight + separatorHeight + 1)});

                int extent = width - 3;

                // Waiting active items get a pie on the right whose clockwise sweep grows with the
                // wait: half of arcScale gives -180 degrees, with red 127 and green 128, so it
                // shifts from green to red.
                if (curElement.isActive() && curElement.getWaitTime() > 0) {
                    int sweep = -360 * curElement.getWaitTime() / CommonUtils.arcScale;
                    int sRed = 0xff & CommonUtils.abs(sweep) * 255 / 360;
                    g.setColor(sRed << 16 | 255 - sRed << 8);
                    g.fillArc(right - charHeight, y, charHeight, charHeight, 90,
                            sweep);
                    g.setColor(0xD8D8D8);
                    g.drawArc(right - charHeight, y, charHeight - 1, charHeight - 1, 90, 360);
                    // The name's width shrinks by the pie's width plus 7 pixels.
                    extent -= charHeight + 7;
                }

                int w = (right - 2);
                if (curElement.hasIcon()) {
                    g.drawImage(Icons.images[16], w, y, Graphics.TOP | Graphics.RIGHT);
                }

                // The selected row's name is drawn in black over its highlight.
                setItemColor(g, curElement, selectedIndex == index);
                TextRenderer.drawString(g, 0, CommonUtils.truncate(0, curElement.getName(), extent), left + 3, y, Graphics.TOP | Graphics.LEFT);
            }

            // The second row of an item holds its progress bar and is skipped when it would come
            // within 6 pixels of the panel.
            if ((y += rowHeight) >= scrollBottom - 6) {
                break;
            }
            if (y > top) {
                boolean animated = false;
                // total and progress are reused per item as the bar's max and fill, overwriting
                // the paused view's values.
                total = curElement.getSize();
                progress = curElement.getLoaded();
                // Unknown size: a complete item shows a full bar, an active one an indeterminate
                // bar moving by 5 per paint, and any other item a half bar (300 loaded gives max
                // 600), or a fixed 50 of 100 when nothing is loaded.
                if (total <= 0) {
                    if (curElement.isComplete()) {
                        total = progress;
                    } else {
                        if (curElement.isActive()) {
                            total = 100;
                            animPhase = (animPhase + 5) % 100;
                        } else {
                            total = progress << 1;
                            if (total <= 0) {
                                animPhase = 50;
                                progress = 50;
                                total = 100;
                            }
                        }
                        animated = true;
                    }
                }

                int arrowY = y;
                // State 2 draws two stacked green wedges, state 1 one red wedge, and any other
                // state one grey wedge, each with a darker line along its slanted edge.
                if (curElement.state == 2) {
                    g.setColor(0x00FF00);
                    arrowY = drawSortUp(g, left + 2, arrowY);
                } else if (curElement.state == 1) {
                    g.setColor(0xFF0000);
                } else {
                    g.setColor(0xDDDDDD);
                }
                drawSortUp(g, left + 2, arrowY);
                if (curElement.state == 2) {
                    g.setColor(0x00B200);
                    g.drawLine(left + 2, y + 3, left + 5, y + 6);
                } else if (curElement.state == 1) {
                    g.setColor(0xB20000);
                } else {
                    g.setColor(0x9B9B9B);
                }
                g.drawLine(left + 2, y, left + 5, y + 3);

                // Animated active items fill to animPhase in shuttle style; the bar flashes when
                // it is animated and nothing is loaded.
                drawProgressBar(g, left + 12, y + 1, (right - (left + 12))
                                - 2, total, !animated || !curElement.isActive() ? progress : animPhase,
                        progress <= 0 && animated, animated && curElement.isActive());
            }
            // Adds the gap after the bar row, which makes the per-item pitch equal getRowHeight.
            y += (separatorHeight + 7);
        }

        // The details panel is always drawn at the bottom, however many rows were drawn above it.
        y = scrollBottom;
        TextRenderer.drawPanel(g, left, y, pageRight - 1, height);
        if (CommonUtils.displayMode == 2) {
            ScreenUtils.drawOverlay(g, 1);
        }
        // Without a valid selected item the panel stays empty.
        if (ItemRegistry.items.isEmpty() || selectedIndex < 0 || selectedIndex >= ItemRegistry.items.size()) {
            return;
        }
        ListItem element;
        if ((element = (ListItem) ItemRegistry.items.elementAt(selectedIndex)) == null) {
            return;
        }
        setItemColor(g, element, false);

        // Panel lines: title, speed (only while active), path, status, then a stop or error line.
        y += 2;
        drawText(g, element.getTitle(), left + 3, y, pageRight - (left + 3));

        y += rowHeight;
        if (element.isActive()) {
            drawText(g, CommonUtils.concatThree(CommonUtils.getText(371), CommonUtils
                            .formatNumber(element.getSpeed()), CommonUtils.getText(925)),
                    left + 3, y, pageRight - (left + 3));
            y += rowHeight;
        }

        drawText(g, element.getPath(), left + 3, y, pageRight - (left + 3));
        y += rowHeight;

        // A cancelled item shows its cancel text and the panel ends there.
        if (element.isCancelled()) {
            drawText(g, CommonUtils.getText(684), left + 3, y, pageRight - (left + 3));
            return;
        } else if (!element.isComplete()) {
            drawText(g, element.getStatus(), left + 3, y, pageRight - (left + 3));
        } else {
            drawText(g, CommonUtils.getText(0), left + 3, y, pageRight - (left + 3));
        }
        y += rowHeight;

        if (element.isStopped()) {
            drawText(g, CommonUtils.getText(37), left + 3, y, pageRight - (left + 3));
        } else if (element.hasError()) {
            int error;
            // An error code of 0 or from 21 to 27 shows text 344; any other code shows text 38.
            if ((error = element.getErrorCode()) == 0 || (error >= 21 && error < 28)) {
                drawText(g, CommonUtils.getText(344), left + 3, y, pageRight - (left + 3));
            } else {
                drawText(g, CommonUtils.getText(38), left + 3, y, pageRight - (left + 3));
            }
        }
        // A menuTime other than -1 paints the menu over the list.
        if (Browser.instance.menuTime != -1) {
            page.paintMenu(g);
        }
    }

    /**
     * Checks run from complete to cancelled, stopped, error and default; stopped and error share
     * colors[54], and focus always gives black.
     */
    private static void setItemColor(Graphics g, ListItem element, boolean focus) {
        int color;
        if (element.isComplete()) {
            color = (CommonUtils.colors[53]) & 0xffffff;
        } else if (element.isCancelled()) {
            color = (CommonUtils.colors[55]) & 0xffffff;
        } else if (element.isStopped()) {
            color = (CommonUtils.colors[54]) & 0xffffff;
        } else if (element.hasError()) {
            color = (CommonUtils.colors[54]) & 0xffffff;
        } else {
            color = (CommonUtils.colors[56]) & 0xffffff;
        }
        g.setColor(focus ? 0 : color);
    }

    /**
     * Draws four rows 6, 4, 2 and 0 pixels wide, each moved right and down by 1, making a wedge
     * wide at the top and centred on x + 3; it returns the y of the last row, y + 3.
     */
    private static int drawSortUp(Graphics g, int x, int y) {
        for (int dx = 6; dx >= 0; dx -= 2) {
            g.drawLine(x, y, x + dx, y);
            x++;
            y++;
        }
        return --y;
    }

    /**
     * The mirror shape: rows 0, 2, 4 and 6 wide, each one pixel further left, making a wedge
     * centred on x that widens downward; it also returns y + 3.
     */
    private static int drawSortDown(Graphics g, int x, int y) {
        for (int dx = 0; dx <= 6; dx += 2) {
            g.drawLine(x, y, x + dx, y);
            x--;
            y++;
        }
        return --y;
    }

    private void clampSelection() {
        if (ItemRegistry.items == null || ItemRegistry.items.isEmpty()) {
            selectedIndex = -1;
            return;
        }
        // An index of 9 with 4 items becomes 3, and -1 with items present becomes 0.
        selectedIndex = CommonUtils.max(CommonUtils.min(selectedIndex, ItemRegistry.items.size() - 1), 0);
    }

    public final boolean hasSelection() {
        // True only when the selection falls in the range drawn by the last list paint.
        return selectedIndex != -1 && selectedIndex >= firstVisibleIndex
                && selectedIndex <= lastVisibleIndex;
    }

    /**
     * Returns the first recorded rectangle that contains the point, edges included, with y
     * measured from the page top; a miss returns -1. Either way the result replaces the selection.
     */
    public final int findItemAt(int x, int y) {
        short index = -1;
        for (int i = 0; i < hitRegions.size(); i++) {
            short[] entry = (short[]) hitRegions.elementAt(i);
            if (x >= entry[1] && x <= (entry[1] + entry[3]) && y >= entry[2]
                    && y <= (entry[2] + entry[4])) {
                index = entry[0];
                break;
            }
        }
        selectedIndex = index;
        return index;
    }

    private static void drawText(Graphics g, String text, int x, int y, int width) {
        TextRenderer.drawString(g, 0, CommonUtils.fitText(text, width, false), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Parts whose number is -1 or whose string is null are left out: (5, "KB", -1, "/", 100, "KB")
     * gives "5KB/100KB".
     */
    public final String buildString(int num1, String s1, int num2, String s2, int num3, String s3) {
        if (buffer == null) {
            buffer = new StringBuffer();
        } else {
            buffer.setLength(0);
        }
        if (num1 != -1) {
            buffer.append(num1);
        }
        if (s1 != null) {
            buffer.append(s1);
        }
        if (num2 != -1) {
            buffer.append(num2);
        }
        if (s2 != null) {
            buffer.append(s2);
        }
        if (num3 != -1) {
            buffer.append(num3);
        }
        if (s3 != null) {
            buffer.append(s3);
        }
        return buffer.toString();
    }

    public final void load(String url, String payload) {
        this.url = url;
        this.payload = payload;
        // The caller then waits in 10 ms slices on the shared lock for as long as running stays
        // true.
        CommonUtils.startThread(this);
        do {
            CommonUtils.waitOn(lock, 10);
        } while (running);
    }

    public final void run() {
        // running stays true for the whole openUrl call, then run wakes any waiter on lock.
        running = true;
        Browser.instance.openUrl(payload, url);
        running = false;
        CommonUtils.notifyOn(lock);
    }

    private static void drawProgressBar(Graphics g, int x, int y, int width, long max,
                                        long current, boolean flash, boolean shuttle) {
        // A value above the maximum is clamped and drawn in flashing colours.
        if (current > max) {
            current = max;
            flash = true;
        }

        // Scales the value to pixels: width 100, max 200 and current 50 give 25; a max of 0 gives
        // an empty bar.
        int barWidth = (int) (max == 0 ? 0 : width * current / max);

        drawBar(g, x, y, width, barWidth, flash, false);
        if (shuttle) {
            // The second shuttle pass starts 10 pixels short of the fill end, so only the last
            // part of the fill keeps its colour and moves as the fill changes.
            drawBar(g, x, y, width, barWidth - 10, flash, shuttle);
        }
        g.setColor(CommonUtils.colors[14]);
        // The outline is 5 pixels high, framing the 6-pixel gradients.
        g.drawRect(x, y, width, 5);
    }

    private static void drawBar(Graphics g, int x, int y, int cx, int currentPos,
                                boolean useFlashingColors, boolean shuttle) {
        // The filled part uses colors 14 and 15, bitwise-inverted when flashing.
        if (!shuttle && currentPos >= 0) {
            ScreenUtils.fillGradient(g, x, y, currentPos + 1, 6, useFlashingColors ? (~(CommonUtils.colors[14])) : CommonUtils.colors[14],
                    useFlashingColors ? (~(CommonUtils.colors[15])) : CommonUtils.colors[15]);
        }

        int remaining = cx - currentPos;
        if ((remaining > 0 && !shuttle) || (shuttle && (currentPos > 0))) {
            // In shuttle mode the fill from x up to currentPos is repainted in the empty colours:
            // with a bar width of 40 the 30-pixel pass leaves only pixels 30 to 40 filled.
            if (shuttle) {
                ScreenUtils.fillGradient(g, x, y, currentPos, 6, CommonUtils.colors[16], CommonUtils.colors[17]);
            } else {
                ScreenUtils.fillGradient(g, x + currentPos, y, remaining, 6, CommonUtils.colors[16],
                        CommonUtils.colors[17]);
                int tx = x + cx;

                // Bevel lines at the fill boundary use colors 18, 19 and 20, each drawn only when
                // at least 1, 2 or 3 pixels of empty space remain.
                if (remaining > 0) {
                    g.setColor(CommonUtils.colors[18]);
                    g.drawLine(x + currentPos, y, x + currentPos, y + 5 - 1);
                }
                if (remaining >= 2) {
                    g.setColor(CommonUtils.colors[19]);
                    g.drawLine(x + currentPos + 1, y, x + currentPos + 1, y + 5 - 1);
                    g.drawLine(x + currentPos + 1, y, tx, y);
                }
                if (remaining >= 3) {
                    g.setColor(CommonUtils.colors[20]);
                    g.drawLine(x + currentPos + 2, y + 1, x + currentPos + 2, y + 5 - 1);
                    g.drawLine(x + currentPos + 2, y + 1, tx, y + 1);
                }
            }
        }
    }
}
