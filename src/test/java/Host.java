import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Boots the MIDlet once per JVM in MicroEmulator, headless and in this class loader, with its
 * files under a temporary home.
 */
final class Host {

    /**
     * Replaces user.home, so every file the emulator writes lands under this folder.
     */
    static File home;

    static HttpServer server;

    /**
     * The requests the server received, each as it came.
     */
    static Vector requests = new Vector();

    static synchronized void boot() throws Exception {
        if (home == null) {
            // The temporary file only reserves a unique name; it is replaced by a directory of
            // that name.
            home = File.createTempFile("home", "");
            home.delete();
            home.mkdirs();
            // Both properties must be set before the emulator starts.
            System.setProperty("user.home", home.getPath());
            System.setProperty("sms.outbox", new File(home, "outbox.txt").getPath());
            // The system class loader makes the MIDlet's static fields the same ones the tests
            // read and set.
            Headless.main(new String[]{"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "BrowserMIDlet"});
            // the first start shows the settings; Save opens the browser
            HandlerSettingsCanvas.instance.keyPressed(-6);
            // Port 0 picks a free port; url() reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Host::serve);
            server.start();
        }
    }

    /**
     * "Page <path>" as text; a path with "missing" gives 404, one with "short" declares more
     * bytes than it sends.
     */
    private static void serve(HttpExchange exchange) throws java.io.IOException {
        // Recorded before replying, so lastRequest() sees it once the load has ended.
        requests.addElement(exchange);
        String path = exchange.getRequestURI().toString();
        byte[] body = ("Page " + path).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        // Declaring 100 bytes more than are sent makes the client see the stream end early.
        exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length + (path.contains("short") ? 100 : 0));
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        exchange.close();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * An address on this machine where nothing listens.
     */
    static String refusedUrl() throws java.io.IOException {
        // Once closed, the port is free, so a connection to it is refused unless something else
        // takes it meanwhile.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    static HttpExchange lastRequest() {
        return (HttpExchange) requests.lastElement();
    }

    /**
     * Loads url as the browser's Go to address does and waits until the load has ended.
     */
    static ListItem go(String url) throws Exception {
        // Waits for a new item rather than the last one, since earlier loads stay in the registry.
        final int before = ItemRegistry.items.size();
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) open("Go to address");
        box.setString(url);
        Browser.instance.commandAction(Browser.instance.ok, box);
        waitFor(() -> ItemRegistry.items.size() > before && ((ListItem) ItemRegistry.items.lastElement()).endTime != 0);
        return (ListItem) ItemRegistry.items.lastElement();
    }

    static Displayable current() {
        return Display.getDisplay(HandlerSettingsCanvas.midlet).getCurrent();
    }

    /**
     * Presses the key of a game action (Canvas.UP, DOWN, FIRE) on the browser.
     */
    static void press(int action) {
        Browser.instance.keyPressed(Browser.instance.getKeyCode(action));
    }

    /**
     * Opens the browser's menu and chooses the entry with that label.
     */
    static void choose(String label) {
        Browser browser = Browser.instance;
        browser.keyPressed(-6);
        // The label must be in the menu, or this loop never ends.
        while (!Browser.MENU[browser.menu[browser.menuIndex]].equals(label)) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /**
     * Chooses the menu entry and returns the screen it opens.
     */
    static Displayable open(String label) throws Exception {
        final Displayable browser = Browser.instance;
        settle();
        shows(browser);
        choose(label);
        waitFor(() -> current() != browser);
        return current();
    }

    /**
     * Runs r on the display's thread, after what the display was asked to do before, so that
     * none of its own paints runs meanwhile.
     */
    static void onDisplay(final Runnable r) throws Exception {
        // An array, so the lambda can set the flag.
        final boolean[] done = {false};
        Display.getDisplay(HandlerSettingsCanvas.midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * Waits until the display has made the screen changes asked for so far.
     */
    static void settle() throws Exception {
        // A screen change asked for during the first run is made before the second one runs.
        onDisplay(() -> { });
        onDisplay(() -> { });
    }

    /**
     * Waits until d is shown: the display changes screens on its own thread.
     */
    static void shows(final Displayable d) throws Exception {
        waitFor(() -> current() == d);
    }

    static void waitFor(Condition condition) throws Exception {
        // Gives up after 10 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean met() throws Exception;
    }
}
