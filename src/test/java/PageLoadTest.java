/*
 * Exercises page loading through the browser's per-profile settings: a real load over the local
 * test server as a proxy, the address rewriting rules, the progress label of the transfers screen,
 * and how failed or cut loads are marked. set writes a row the way the settings screen does, and
 * clearRules resets the profile rows after each test, because the settings are static and shared
 * by every test class in the JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;

public class PageLoadTest {

    /**
     * Index of the first address rule row; the rows after it are reached as offsets from it.
     */
    private final int filter = HandlerSettingsCanvas.queryBase;

    /**
     * Index of the proxy address row, with its type row just before it and user and password rows
     * after it.
     */
    private final int proxy = HandlerSettingsCanvas.configBase;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot();
    }

    /**
     * The profile's address rules and proxy back to none.
     */
    @After
    public void clearRules() {
        // Every per-profile row is reset: rows of type '2' are emptied and the others get "0".
        for (int i = HandlerSettingsCanvas.sharedRows; i < HandlerSettingsCanvas.itemAmount; i++) {
            set(i, HandlerSettingsCanvas.itemTypes.charAt(i) == '2' ? "" : "0");
        }
        HandlerSettingsCanvas.proxyType = 0;
    }

    /**
     * A pending edit of the selected profile's row, as the settings screen makes it.
     */
    private static void set(int row, String value) {
        // Shared rows keep their own index; a profile row is offset by the selected profile, e.g.
        // with OpSel 1 and perProfile 40, row 30 goes to slot 70.
        int slot = row < HandlerSettingsCanvas.sharedRows ? row : HandlerSettingsCanvas.OpSel * HandlerSettingsCanvas.perProfile + row;
        HandlerSettingsCanvas.instance.putValue(value, slot);
        // values is updated as well, so processUrl sees the new rule without reloading the store.
        HandlerSettingsCanvas.values[row] = value;
    }

    @Test
    public void aLoadGoesThroughTheProxySettingsAndShowsThePage() throws Exception {
        set(1, "2");
        set(proxy - 1, "1");
        set(proxy, "127.0.0.1:" + Host.server.getAddress().getPort());
        set(proxy + 1, "user");
        set(proxy + 2, "secret");
        // Opening the settings and pressing -6 saves them, as a user would, and returns to the
        // browser.
        HandlerSettingsCanvas.showSettings();
        HandlerSettingsCanvas.instance.keyPressed(-6);

        // java.net sends Proxy-Authorization only through a proxy, so the JVM's goes to the server
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Host.server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        ListItem item;
        try {
            item = Host.go("http://origin.test/news?id=7");
        } finally {
            // Only the host property is cleared; without it the other two properties send nothing
            // through a proxy.
            System.clearProperty("http.proxyHost");
        }

        HttpExchange request = Host.lastRequest();
        // The request reached the configured proxy address with the page's path and query.
        assertEquals(Host.url("/news?id=7"), request.getRequestURI().toString());
        // The original host travels in X-Online-Host, since the request itself went to the proxy.
        assertEquals("origin.test", request.getRequestHeaders().getFirst("X-Online-Host"));
        // The expected Basic credentials for the user and password rows.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", request.getRequestHeaders().getFirst("Proxy-Authorization"));
        assertEquals(HandlerSettingsCanvas.userAgents[1], request.getRequestHeaders().getFirst("User-Agent"));
        assertTrue(item.isComplete());
        assertSame(Browser.instance.webPage, Browser.instance.currentPage);
        // The page shown holds the server's body, and its address stays the one that was asked
        // for.
        assertEquals("Page " + Host.url("/news?id=7"), new String(Browser.instance.webPage.chars));
        assertEquals("http://origin.test/news?id=7", Browser.instance.webPage.url);
    }

    @Test
    public void addressRulesApplyInTheirOrder() {
        set(filter + 3, "news.test(old\\new)");
        // Every "old" in a news.test address is replaced, in the path and in the file name alike,
        // while other hosts are left as they are.
        assertEquals("http://news.test/new/new.htm", HandlerSettingsCanvas.processUrl("http://news.test/old/old.htm"));
        assertEquals("http://other.test/old", HandlerSettingsCanvas.processUrl("http://other.test/old"));
        set(filter + 3, "news.test(old\\new");
        // Without the closing parenthesis the rule still applies.
        assertEquals("http://news.test/new", HandlerSettingsCanvas.processUrl("http://news.test/old"));
        set(filter + 3, "");

        set(filter + 4, "81");
        // Row filter + 4 adds a port to an address without one.
        assertEquals("http://a.test:81/p", HandlerSettingsCanvas.processUrl("http://a.test/p"));
        // The colon in the query is not taken for a port, so the port goes after the host.
        assertEquals("http://a.test:81/p?t=1:2", HandlerSettingsCanvas.processUrl("http://a.test/p?t=1:2"));
        assertEquals("http://a.test:8080/p", HandlerSettingsCanvas.processUrl("http://a.test:8080/p"));
        set(filter + 5, "1");
        // With row filter + 5 set to 1, an existing port is replaced too.
        assertEquals("http://a.test:81/p", HandlerSettingsCanvas.processUrl("http://a.test:8080/p"));
        set(filter + 4, "");
        set(filter + 5, "0");

        set(proxy, "proxy.test:3128");
        HandlerSettingsCanvas.proxyType = 1;
        set(filter, "pre.");
        set(filter + 1, "/q");
        set(filter + 2, "&z=1");
        // With proxy type 1 the address goes to the proxy: "pre." before its host, "/q" before the
        // path, and "&z=1" after the query.
        assertEquals("http://pre.proxy.test:3128/q/p?a=1&z=1", HandlerSettingsCanvas.processUrl("http://a.test/p?a=1"));
        // The original host is kept in remoteAdr.
        assertEquals("a.test", HandlerSettingsCanvas.remoteAdr);
    }

    @Test
    public void progressShowsPercentAndKilobytesOrOnlyTheBytesSoFar() {
        ItemListCanvas transfers = Browser.instance.transfers;
        CommonUtils.currentTask = new ListItem("http://a.test/");
        // 2621440 bytes of 5242880 are shown as 2560 of 5120, with 1024 bytes to a unit, and as
        // 50%.
        transfers.updateProgress(false, System.currentTimeMillis() - 2000, 5242880, 2621440, false, null);
        assertEquals("2560#367/5120#367 (50%)", transfers.getLabel());
        // Here only the bytes so far are shown: 3072 bytes appear as 3 between the label's fixed
        // texts.
        transfers.updateProgress(true, 0, 3072, 0, false, null);
        assertEquals("#3653#367", transfers.getLabel());
        // With no bytes yet, a "?" stands in for the amount.
        transfers.updateProgress(true, 0, 0, 0, false, null);
        assertEquals("#365?", transfers.getLabel());
    }

    @Test
    public void aRefusedConnectionMarksTheTransfersErrorAndAShortReplyStopped() throws Exception {
        // Nothing listens at that port, so the load fails with error code 0 and the browser shows
        // the transfers page; -7 leaves it.
        ListItem refused = Host.go(Host.refusedUrl());
        assertTrue(refused.hasError());
        assertEquals(0, refused.getErrorCode());
        assertSame(Browser.instance.transferPage, Browser.instance.currentPage);
        Browser.instance.keyPressed(-7);

        ListItem missing = Host.go(Host.url("/missing"));
        // A 404 reply is kept as the transfer's error code.
        assertEquals(404, missing.getErrorCode());

        // The server announces 100 bytes more than it sends, so the transfer counts as stopped,
        // neither failed nor complete.
        ListItem cut = Host.go(Host.url("/short"));
        assertTrue(cut.isStopped());
        assertFalse(cut.hasError() || cut.isComplete());
    }
}
