/*
 * Draws the current page under a soft-key bar and sends each key and tap by state. While a wait or
 * a load runs, only the right soft key acts. With the menu open, keys move through it. Otherwise
 * they go to the transfer list, the bookmark view or the web page. The constructor loads the three
 * lists from the record store, builds the bookmark saver and opens the root folder. Menu choices
 * open text boxes or forms, and commandAction reads them back by inputMode to start a load, an SMS
 * sender, or an export or import run. Page loads run on a thread of their own through run.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main screen: the page shown with a soft-key bar, and its menu of the jobs. The left soft
 * key opens the menu, the right one goes back, or cancels what is being waited for.
 */
public class Browser extends Canvas implements Runnable, CommandListener {

    /**
     * The menu shows these by position: refreshMenu stores indexes into this array, and paint and
     * choose work from those indexes, so entries must stay in the order of the constants below.
     */
    public static final String[] MENU = {"Go to address", "Transfers", "Bookmarks", "Export bookmarks",
            "Import bookmarks", "Send link by SMS", "Settings", "Exit"};

    /**
     * Positions in MENU, compared against by refreshMenu, choose and commandAction; reordering
     * MENU needs these changed with it.
     */
    private static final int GO = 0, TRANSFERS = 1, BOOKMARKS = 2, EXPORT = 3, IMPORT = 4, SMS = 5,
            SETTINGS = 6, EXIT = 7;

    /**
     * Set first in the constructor, because openFolder and getSelection reach the bookmark view
     * through it.
     */
    public static Browser instance;

    /**
     * Cancelled on Exit and when the MIDlet is destroyed.
     */
    public Timer timer = new Timer();

    /**
     * The page paint draws and keys are sent to; the transfer page is painted by transfers instead
     * of by its own lines.
     */
    public TextRenderer currentPage;

    /**
     * -1 while the menu is closed, else the time it opened.
     */
    public long menuTime = -1;

    public BookmarkView bookmarkView = new BookmarkView();

    /**
     * The menu's entries, as indexes into MENU, and the chosen one.
     */
    public int[] menu;

    public int menuIndex;

    final TextRenderer webPage = new TextRenderer();

    final TextRenderer transferPage = new TextRenderer();

    /**
     * Draws and runs the transfer list on transferPage; show starts and stops its timer.
     */
    final ItemListCanvas transfers = new ItemListCanvas(transferPage);

    /**
     * Handed to the bookmark saver and given the export or import file name before each run.
     */
    private final TextFormatter formatter = new TextFormatter();

    /**
     * commandAction acts only on this command; any other command just returns to the canvas.
     */
    final Command ok = new Command("Ok", Command.OK, 1);

    private final Command cancel = new Command("Cancel", Command.CANCEL, 2);

    /**
     * Between beginWait and endWait; the right soft key then cancels the bookmark saver run and
     * the menu key does nothing.
     */
    private boolean waiting;

    /**
     * True for the whole of openUrl; the right soft key then marks the current task cancelled.
     */
    private boolean loading;

    /**
     * Status and title are drawn in a centred panel only while waiting is set.
     */
    private String waitStatus;

    private String waitTitle;

    /**
     * Handed from load to the worker thread that run starts.
     */
    private String pendingUrl;

    /**
     * The menu entry whose form or text box is open.
     */
    private int inputMode;

    private TextField fileName;

    /**
     * Form fields read back in commandAction; images is only built for export, so it is read only
     * then.
     */
    private ChoiceGroup sections;

    private ChoiceGroup images;

    /**
     * Order matters: instance must be set and the lists loaded before openFolder builds the view
     * through Browser.instance, and sizeChanged must run first so the root is laid out at the
     * screen width.
     */
    public Browser() {
        instance = this;
        ScreenUtils.homeScreen = this;
        // Record numbers 1 to 3 match the first byte encodeList writes for each list.
        CommonUtils.bookmarks.items = CommonUtils.loadList(true, CommonUtils.LISTS, 1);
        CommonUtils.speedDial = CommonUtils.loadList(true, CommonUtils.LISTS, 2);
        CommonUtils.searchers = CommonUtils.loadList(true, CommonUtils.LISTS, 3);
        // Pads or cuts the speed dial to nine slots after loading, since a missing record gives an
        // empty list.
        CommonUtils.refreshLists();
        CommonUtils.bookmarkSaver = new BookmarkSaver(formatter);
        setFullScreenMode(true);
        // Called directly so the pages have their sizes before the root folder is laid out below.
        sizeChanged(getWidth(), getHeight());
        // -1 leaves no entry selected in the root.
        CommonUtils.bookmarks.openFolder("/", false, -1);
        currentPage = webPage;
        refreshMenu();
    }

    protected void sizeChanged(int w, int h) {
        ScreenUtils.screenWidth = w;
        ScreenUtils.screenHeight = h;
        ScreenUtils.menuBarHeight = CommonUtils.fontHeight(0) + 2;
        // Each page spans the full width and the height above the soft-key bar.
        TextRenderer[] pages = {webPage, transferPage, bookmarkView};
        for (int i = 0; i < pages.length; i++) {
            pages[i].endX = w;
            pages[i].areaHeight = h - ScreenUtils.menuBarHeight;
            pages[i].viewHeight = pages[i].areaHeight;
            pages[i].relayout(false);
        }
        // the list's rows end above the details panel of five rows
        transferPage.viewHeight -= 5 * (CommonUtils.fontHeight(0) + 3) + 10;
    }

    /**
     * Loads url over HTTP (POST with payload when it is not null) as a transfer, through the
     * address rules and headers of the settings, then shows the page.
     */
    public void openUrl(String payload, String url) {
        // Registered as a transfer and made the current task so the right soft key can cancel it
        // mid-read.
        ListItem item = new ListItem(url);
        CommonUtils.currentTask = item;
        ItemRegistry.items.addElement(item);
        loading = true;
        transfers.startTime = item.startTime;
        transfers.clearLog();
        show(transferPage);
        HttpConnection connection = null;
        InputStream in = null;
        try {
            item.payload = payload != null;
            // State 2 while connecting, 1 while reading the body, 0 once finished; the catch uses
            // 1 to tell a cut-off body from a failure.
            item.state = 2;
            transfers.updateProgress(true, item.startTime, 0, 0, true, null);
            item.path = HandlerSettingsCanvas.processUrl(url);
            connection = (HttpConnection) Connector.open(item.path);
            connection.setRequestMethod(payload == null ? HttpConnection.GET : HttpConnection.POST);
            HandlerSettingsCanvas.setRequestHeaders(connection);
            // values[1] picks the agent: 0 means the custom string in values[2], otherwise a
            // 1-based index into userAgents, so "2" sends userAgents[1]; text that is not a number
            // parses to 0 and sends the custom string.
            int agent = CommonUtils.parseInt(HandlerSettingsCanvas.values[1]);
            connection.setRequestProperty("User-Agent", agent == 0 ? HandlerSettingsCanvas.values[2] : HandlerSettingsCanvas.userAgents[agent - 1]);
            transfers.appendLog("> ", CommonUtils.concatThree(connection.getRequestMethod(), " ", item.path));
            // The POST body is written before getResponseCode, which is the call that sends the
            // request and waits for the reply.
            if (payload != null) {
                OutputStream out = connection.openOutputStream();
                out.write(CommonUtils.toUtf8(payload));
                out.close();
            }
            int code = connection.getResponseCode();
            item.status = CommonUtils.concatThree(String.valueOf(code), " ", connection.getResponseMessage());
            transfers.appendLog("< ", item.status);
            item.title = connection.getType();
            item.size = connection.getLength();
            // Thrown while state is still 2, so the catch sets error rather than stopped; a 404
            // reply ends with errorCode 404 and error true.
            if (code >= 400) {
                item.errorCode = code;
                throw new IOException(item.status);
            }
            item.state = 1;
            in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // cancelled is checked before each read, so a cancel takes hold within one 1024-byte
            // buffer.
            while (!item.cancelled && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
                item.loaded += n;
                item.lastTime = System.currentTimeMillis();
                // A reply with no length (getLength gives -1) is shown as indeterminate progress.
                transfers.updateProgress(item.size < 0, item.startTime, item.size, item.loaded, true, item.title);
            }
            // A body shorter than its declared length counts as stopped: size 5000 with 3000
            // loaded gives stopped true and complete false; with size -1 it is never stopped.
            item.stopped = !item.cancelled && item.size >= 0 && item.loaded < item.size;
            item.complete = !item.cancelled && !item.stopped;
            // A cancelled body is dropped and the old page content stays, but the web page is
            // still shown.
            if (!item.cancelled) {
                // The body is decoded as UTF-8 whatever content type the reply gives.
                webPage.setContent(new String(body.toByteArray(), "UTF-8"), url, item.title);
            }
            show(webPage);
        } catch (Exception e) {
            // a reply that ends before its length is stopped, any other failure an error
            item.stopped = item.state == 1 && item.size > item.loaded;
            item.error = !item.stopped;
            item.status = e.toString();
            transfers.appendLog("! ", item.status);
        } finally {
            // Runs on success, failure and cancel alike, so loading always clears and the soft
            // keys are redrawn.
            item.state = 0;
            item.endTime = System.currentTimeMillis();
            CommonUtils.closeObject(in);
            CommonUtils.closeObject(connection);
            loading = false;
            repaint();
        }
    }

    /**
     * The worker of a page load, shown in the single-transfer view.
     */
    public void run() {
        // paused keeps FIRE and taps from starting loads out of the list until the Transfers menu
        // entry clears it.
        transfers.paused = true;
        transfers.load(pendingUrl, null);
    }

    private void load(String url) {
        pendingUrl = url;
        CommonUtils.startThread(this);
    }

    private void show(TextRenderer page) {
        // The transfer timer only stops when leaving the transfer page, and starts again each time
        // it is entered.
        if (currentPage == transferPage && page != transferPage) {
            transfers.stopTimer();
        }
        currentPage = page;
        if (page == transferPage) {
            transfers.open();
            transfers.startTimer();
        }
        repaint();
    }

    /**
     * While waiting, the status is shown over page and the right soft key cancels the work.
     */
    public void beginWait(boolean repaint, TextRenderer page) {
        waiting = true;
        currentPage = page;
        if (repaint) {
            repaint();
        }
    }

    public void endWait(boolean repaint, TextRenderer page) {
        waiting = false;
        if (repaint) {
            repaint();
        }
    }

    public void showProgress(String status, String title) {
        waitStatus = status;
        waitTitle = title;
        repaint();
    }

    /**
     * Rebuilds the bookmark view when the list has changed, then repaints.
     */
    public void repaintView() {
        // A locked list is rebuilt too; openFolder clears both flags and keeps the same selected
        // index.
        if (CommonUtils.bookmarks.dirty || CommonUtils.bookmarks.locked) {
            CommonUtils.bookmarks.openFolder(bookmarkView.path, false, bookmarkView.selected);
        }
        repaint();
    }

    /**
     * Export and import are not offered while a run is busy.
     */
    public void refreshMenu() {
        // Sized for every entry, then cut to count: while a run is busy this gives the six indexes
        // 0, 1, 2, 5, 6 and 7.
        int[] entries = new int[MENU.length];
        int count = 0;
        for (int i = 0; i < MENU.length; i++) {
            if (!(BookmarkSaver.isBusy() && (i == EXPORT || i == IMPORT))) {
                entries[count++] = i;
            }
        }
        menu = new int[count];
        System.arraycopy(entries, 0, menu, 0, count);
    }

    /**
     * Drawn back to front: white background, page, soft-key bar, wait panel, then the menu on top.
     */
    protected void paint(Graphics g) {
        int width = ScreenUtils.screenWidth;
        int height = ScreenUtils.screenHeight;
        CommonUtils.fillRect(g, 0, 0, width, height, 0xFFFFFF);
        if (currentPage == transferPage) {
            transfers.paint(g);
        } else {
            currentPage.paintLines(g, currentPage.firstLine);
        }
        CommonUtils.fillRect(g, 0, height - ScreenUtils.menuBarHeight, width, ScreenUtils.menuBarHeight, 0);
        g.setColor(0xFFFFFF);
        // The right key's label follows the same order keyPressed tests: Cancel while waiting or
        // loading, Close with the menu open, Back away from the web page, else nothing.
        String back = waiting || loading ? "Cancel" : menuTime != -1 ? "Close" : currentPage != webPage ? "Back" : "";
        // The Menu label is hidden while the left soft key does nothing.
        TextRenderer.drawString(g, 0, waiting || loading ? "" : "Menu", 2, height, Graphics.BOTTOM | Graphics.LEFT);
        TextRenderer.drawString(g, 0, back, width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
        if (waiting && waitStatus != null) {
            // A null title is skipped by concatThree, leaving a leading empty line that split
            // keeps, so the status still lands on the second line.
            String[] lines = CommonUtils.split(CommonUtils.concatThree(waitTitle, "\n", waitStatus), 0, '\n');
            int lineHeight = CommonUtils.fontHeight(0) + 2;
            int y = (height - lines.length * lineHeight) / 2;
            TextRenderer.drawPanel(g, 8, y - 4, width - 8, lines.length * lineHeight + 8);
            g.setColor(0);
            for (int i = 0; i < lines.length; i++) {
                // The first line, the title, is drawn in the bold font.
                TextRenderer.drawString(g, i == 0 ? 1 : 0, CommonUtils.fitText(lines[i], width - 24, false), 12, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (menuTime != -1) {
            currentPage.paintMenu(g);
        }
    }

    /**
     * Held keys repeat as presses, so scrolling continues while a key is held.
     */
    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        // -6 and -7 are the left and right soft keys; giving them action 0 keeps them from
        // matching any game action.
        int action = keyCode == -6 || keyCode == -7 ? 0 : getGameAction(keyCode);
        if (waiting || loading) {
            if (keyCode == -7 && waiting) {
                CommonUtils.bookmarkSaver.cancel();
            } else if (keyCode == -7) {
                CommonUtils.currentTask.cancelled = true;
            }
        } else if (menuTime != -1) {
            if (action == UP || action == DOWN) {
                // Adding length - 1 steps back with wrap-around: with eight entries, UP from 0
                // gives 7.
                menuIndex = (menuIndex + (action == UP ? menu.length - 1 : 1)) % menu.length;
            } else if (action == FIRE || keyCode == -6) {
                menuTime = -1;
                choose(menu[menuIndex]);
            } else if (keyCode == -7) {
                menuTime = -1;
            }
        } else if (keyCode == -6) {
            // Rebuilt on each opening, so Export and Import show according to whether a run is
            // busy at that moment.
            refreshMenu();
            menuIndex = 0;
            menuTime = System.currentTimeMillis();
        } else if (currentPage == transferPage) {
            if (keyCode == -7) {
                show(webPage);
            } else if (action == UP || action == DOWN) {
                transfers.selectedIndex += action == UP ? -1 : 1;
                transfers.scrollToSelected();
            } else if (action == FIRE && !transfers.paused && transfers.hasSelection()) {
                // Reloads the selected transfer by its name on the worker thread.
                load(((ListItem) ItemRegistry.items.elementAt(transfers.selectedIndex)).getName());
            }
        } else if (currentPage == bookmarkView) {
            bookmarkKey(keyCode, action);
        } else if (action == UP || action == DOWN) {
            // Clamped to 0..lineCount - visibleLines with max applied last, so a page of 5 lines
            // in a 10-line view stays at 0.
            webPage.firstLine = CommonUtils.max(0, CommonUtils.min(webPage.firstLine + (action == UP ? -1 : 1), webPage.lineCount - webPage.visibleLines));
        }
        repaint();
    }

    /**
     * Fire opens a folder or loads a link; Back goes up a folder, and from the root back to the
     * page.
     */
    private void bookmarkKey(int keyCode, int action) {
        BookmarkList bookmarks = CommonUtils.bookmarks;
        int selected = bookmarkView.selected;
        if (keyCode == -7) {
            String path = bookmarkView.path;
            if (path.equals("/")) {
                show(webPage);
            } else {
                // Searching back from length - 2 skips the trailing slash: "/A/B/" gives "/A/",
                // and "/A/" gives "/".
                bookmarks.openFolder(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1), false, -1);
            }
        } else if (action == UP || action == DOWN) {
            // Clamped to the entries; an empty folder gives index 0, which the FIRE check below
            // rejects.
            bookmarkView.select(CommonUtils.max(0, CommonUtils.min(selected + (action == UP ? -1 : 1), bookmarkView.entries.size() - 1)), -1);
        } else if (action == FIRE && !bookmarks.locked && selected >= 0 && selected < bookmarkView.entries.size()) {
            Object[] entry = (Object[]) bookmarkView.entries.elementAt(selected);
            if (BookmarkList.isFolder(entry)) {
                // indexOf finds this same array in the full list, whose index getPath needs to
                // form the path of the folder's contents.
                bookmarks.openFolder(bookmarks.getPath(bookmarks.items.indexOf(entry)), false, -1);
            } else {
                load((String) entry[0]);
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        // Taps on the bar act as soft keys: the left half as -6, the right half as -7.
        if (y >= ScreenUtils.screenHeight - ScreenUtils.menuBarHeight) {
            keyPressed(x < ScreenUtils.screenWidth / 2 ? -6 : -7);
        } else if (currentPage == transferPage && !transfers.paused && menuTime == -1) {
            // the list's tap regions are kept relative to the page's top
            transfers.findItemAt(x, y - transferPage.startY);
            repaint();
        }
    }

    private void choose(int entry) {
        if (entry == GO) {
            showInput(new TextBox(MENU[GO], webPage.url != null ? webPage.url : "http://", 512, TextField.URL), GO);
        } else if (entry == TRANSFERS) {
            transfers.paused = false;
            show(transferPage);
        } else if (entry == BOOKMARKS) {
            show(bookmarkView);
            // Rebuilds the view first if the list changed while it was hidden.
            repaintView();
        } else if (entry == EXPORT || entry == IMPORT) {
            Form form = new Form(MENU[entry]);
            form.append(fileName = new TextField("File", "bookmarks.htm", 128, TextField.ANY));
            form.append(sections = new ChoiceGroup("Sections", Choice.MULTIPLE, new String[]{"Bookmarks", "Speed dial", "Searchers"}, null));
            sections.setSelectedFlags(new boolean[]{CommonUtils.useBookmarks, CommonUtils.useSpeedDial, CommonUtils.useSearchers});
            if (entry == EXPORT) {
                form.append(images = new ChoiceGroup("Images", Choice.EXCLUSIVE, new String[]{"None", "Separate files", "Inline"}, null));
                // Preselects the image mode of the last export.
                images.setSelectedIndex(CommonUtils.bookmarkSaver.imageMode, true);
            }
            showInput(form, entry);
        } else if (entry == SMS) {
            showInput(new TextBox(MENU[SMS], "", 32, TextField.PHONENUMBER), SMS);
        } else if (entry == SETTINGS) {
            HandlerSettingsCanvas.showSettings();
        } else if (entry == EXIT) {
            // The timer is stopped before the MIDlet ends so its thread does not keep running.
            timer.cancel();
            HandlerSettingsCanvas.midlet.notifyDestroyed();
        }
    }

    private void showInput(Displayable input, int mode) {
        // inputMode tells commandAction how to read the screen it gets back.
        inputMode = mode;
        input.addCommand(ok);
        input.addCommand(cancel);
        input.setCommandListener(this);
        CommonUtils.showScreen(input);
    }

    public void commandAction(Command c, Displayable d) {
        // The canvas comes back for both Ok and Cancel; only Ok goes on.
        CommonUtils.showScreen(this);
        if (c != ok) {
            return;
        }
        if (inputMode == GO) {
            load(((TextBox) d).getString());
        } else if (inputMode == SMS) {
            CommonUtils.startThread(new SmsSender(((TextBox) d).getString(), webPage.url));
        } else {
            // Reached for export and import only, whose forms built sections; the choices are kept
            // as the new defaults.
            CommonUtils.useBookmarks = sections.isSelected(0);
            CommonUtils.useSpeedDial = sections.isSelected(1);
            CommonUtils.useSearchers = sections.isSelected(2);
            // a folder other than the root open in the Bookmarks page limits the run to it
            boolean inFolder = bookmarkView.folderId != -1;
            if (inputMode == EXPORT) {
                formatter.exportFileName = fileName.getString();
                CommonUtils.bookmarks.useSelection = inFolder;
                CommonUtils.bookmarkSaver.imageMode = images.getSelectedIndex();
                CommonUtils.bookmarkSaver.start(27);
            } else {
                formatter.importFileName = fileName.getString();
                CommonUtils.bookmarks.importIntoFolder = inFolder;
                CommonUtils.bookmarkSaver.start(28);
            }
        }
    }
}
