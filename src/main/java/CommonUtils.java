/*
 * Holds the state the screens share: the bookmark object, the speed dial and searcher lists, the
 * section switches, the palette and the current transfer. Alongside it sit static helpers for
 * text, numbers, threads, closing and drawing. Lists go to the record store as a tagged byte
 * stream: encodeList writes the record number first, storeEncoded writes the data to that record,
 * and loadList reads the same layout back, ending with whatever it has read so far on a failure.
 * Text helpers treat null parts as absent and clip strings with "..." to a pixel width measured
 * with one of two small fonts.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Shared state and helpers: the bookmark lists and their record store, texts, threads and
 * drawing.
 */
public final class CommonUtils {

    /**
     * Record store of the three lists: record 1 bookmarks, 2 speed dial, 3 searchers.
     */
    public static final String LISTS = "Lists";

    /**
     * Built by the Browser constructor; export, import and the cancel key go through it.
     */
    public static BookmarkSaver bookmarkSaver;

    /**
     * Its items vector is replaced at start-up by the list loaded from record 1.
     */
    public static BookmarkList bookmarks = new BookmarkList();

    public static Vector speedDial = new Vector();

    public static Vector searchers = new Vector();

    /**
     * Which lists an export or import covers, set from the form's Sections choices.
     */
    public static boolean useBookmarks = true;

    public static boolean useSpeedDial = true;

    public static boolean useSearchers = true;

    /**
     * The transfer the right soft key cancels while a page loads.
     */
    public static ListItem currentTask;

    /**
     * Palette: 14-15 bar fill, 16-17 bar track, 18-20 track edge, 53-56 item states (done,
     * failed, cancelled, running), 61 selection.
     */
    public static int[] colors = new int[62];

    /**
     * The wait in ms that fills the arc of a transfer with no new bytes.
     */
    public static int arcScale = 10000;

    public static int displayMode;

    public static boolean fullScreen;

    public static int scrollBarWidth = 3;

    public static boolean logEnabled = true;

    public static boolean trimLog = true;

    /**
     * Index 0 is the plain font used for page text and fitText, index 1 the bold one used for wait
     * titles.
     */
    private static final Font[] fonts = {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };

    private static final String HEX = "0123456789abcdef";

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    static {
        // Only the slots listed in the palette comment are set; the rest stay 0, which is black.
        colors[14] = 0x5A9BE6;
        colors[15] = 0x1F5FAF;
        colors[16] = 0xF4F4F4;
        colors[17] = 0xD0D0D0;
        colors[18] = 0x808080;
        colors[19] = 0xA0A0A0;
        colors[20] = 0xC0C0C0;
        colors[53] = 0x007F00;
        colors[54] = 0xCC0000;
        colors[55] = 0x808080;
        colors[56] = 0x000000;
        colors[61] = 0x3366FF;
    }

    /**
     * The program's texts are kept out of it: each is shown by its number.
     */
    public static String getString(int id) {
        return "#" + id;
    }

    public static String getText(int id) {
        return getString(id);
    }

    /**
     * Every concat variant fills the unused slots with null, which concatSeven leaves out.
     */
    public static String concat(String a, String b) {
        return concatSeven(a, b, null, null, null, null, null);
    }

    public static String concatThree(String a, String b, String c) {
        return concatSeven(a, b, c, null, null, null, null);
    }

    public static String concatFour(String a, String b, String c, String d) {
        return concatSeven(a, b, c, d, null, null, null);
    }

    public static String concatFive(String a, String b, String c, String d, String e) {
        return concatSeven(a, b, c, d, e, null, null);
    }

    /**
     * Null parts are left out.
     */
    public static String concatSeven(String a, String b, String c, String d, String e, String f, String g) {
        // Null parts are skipped, so concatSeven of all nulls gives "".
        String[] parts = {a, b, c, d, e, f, g};
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                buffer.append(parts[i]);
            }
        }
        return buffer.toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasText(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * The parts of s from start between separators: a leading empty part is kept, a trailing one
     * dropped, so "/" gives 1 part and "/A/" 2.
     */
    public static String[] split(String s, int start, char separator) {
        // A null string gives null rather than an empty array.
        if (s == null) {
            return null;
        }
        Vector parts = new Vector();
        int end;
        // Each separator closes one part; "a//b" gives "a", "" and "b", and "a/b" gives "a" and
        // "b".
        while ((end = s.indexOf(separator, start)) != -1) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        if (start < s.length()) {
            parts.addElement(s.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static char toLowerCase(char c) {
        return Character.toLowerCase(c);
    }

    public static String toHex(byte b) {
        // Masking with 15 keeps negative bytes in range: (byte) 0xAB is -85, -85 >> 4 is -6, and
        // -6 & 15 is 10, so the high digit is 'a'.
        return new String(new char[]{HEX.charAt(b >> 4 & 15), HEX.charAt(b & 15)});
    }

    public static byte[] fromHex(String hex) {
        // Reads two digits per byte; an odd last digit is ignored, and a pair that is not
        // hexadecimal throws.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] toUtf8(String s) {
        try {
            // Falls back to the platform's default encoding where UTF-8 is not supported.
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    public static int parseInt(String s) {
        try {
            // Null or text that is not a number gives 0, since the exception is caught.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads base64 text, skipping any byte outside the alphabet; "=" ends it.
     */
    public static byte[] decodeBase64(byte[] data) {
        // Each character adds 6 bits; a byte is written once 8 are pending, so four characters
        // give three bytes: after the second character, bits >> 4; after the third, bits >> 2;
        // after the fourth, bits >> 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length && data[i] != '='; i++) {
            int value = BASE64.indexOf(data[i]);
            if (value != -1) {
                // Only the low bits still pending are ever written, so older bits shifted out of
                // the int do not matter.
                bits = bits << 6 | value;
                if ((count += 6) >= 8) {
                    out.write(bits >> (count -= 8) & 255);
                }
            }
        }
        return out.toByteArray();
    }

    public static String formatNumber(long n) {
        return String.valueOf(n);
    }

    /**
     * m:ss, or h:mm:ss from an hour on.
     */
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        // The minutes and, when seconds are under 10, a leading zero for them; the seconds digits
        // are added last.
        String time = concatThree(String.valueOf(s / 60 % 60), ":", s % 60 < 10 ? "0" : "");
        // From an hour on, hours go in front and minutes get a leading zero: 3725000 ms gives
        // "1:02:05", while 65000 ms gives "1:05".
        if (s >= 3600) {
            time = concatThree(String.valueOf(s / 3600), ":", s / 60 % 60 < 10 ? concat("0", time) : time);
        }
        return concat(time, String.valueOf(s % 60));
    }

    /**
     * To the nearest whole second.
     */
    public static long roundTime(long ms) {
        // 1499 ms gives 1000 and 1500 ms gives 2000.
        return (ms + 500) / 1000 * 1000;
    }

    public static String fitText(String text, int width, boolean keepEnd) {
        return clip(0, text, width, keepEnd);
    }

    public static String truncate(int font, String text, int width) {
        return clip(font, text, width, false);
    }

    /**
     * Shortens text with "..." until it fits width, cutting at the start when keepEnd is set.
     */
    private static String clip(int font, String text, int width, boolean keepEnd) {
        // Null text gives "" so callers can append the result directly.
        if (text == null) {
            return "";
        }
        Font f = getFont(font);
        if (f.stringWidth(text) <= width) {
            return text;
        }
        // One character is removed per pass until the text with "..." fits; if none does, the loop
        // empties the text and "" is returned.
        while (text.length() > 0) {
            text = keepEnd ? text.substring(1) : text.substring(0, text.length() - 1);
            String clipped = keepEnd ? concat("...", text) : concat(text, "...");
            if (f.stringWidth(clipped) <= width) {
                return clipped;
            }
        }
        return text;
    }

    public static Font getFont(int font) {
        return fonts[font];
    }

    public static int fontHeight(int font) {
        return getFont(font).getHeight();
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    /**
     * A bookmark entry (withPath, 10 elements) or a speed dial or searcher entry (9); filled
     * entries hold "", Integer 0 and empty byte arrays.
     */
    public static Object[] createEntry(boolean withPath, boolean filled) {
        // Bookmark entries get a tenth slot for the folder path; speed dial and searcher entries
        // have none.
        Object[] entry = new Object[withPath ? 10 : 9];
        if (filled) {
            // One Integer object is shared by the four number slots.
            Integer zero = new Integer(0);
            entry[0] = "";
            entry[1] = "";
            entry[2] = new byte[0];
            entry[3] = zero;
            entry[4] = zero;
            entry[5] = zero;
            entry[6] = zero;
            entry[7] = new byte[0];
            entry[8] = new byte[0];
            if (withPath) {
                entry[9] = "";
            }
        }
        return entry;
    }

    public static int getEntryType(Object[] entry) {
        // A type that is not an Integer, including null, counts as 0.
        return entry[3] instanceof Integer ? ((Integer) entry[3]).intValue() : 0;
    }

    /**
     * The list's record number, then each entry: its length (-1 for none), then each element
     * tagged 0 null, 1 String, 2 Integer, 3 bytes.
     */
    public static byte[] encodeList(Vector list) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The first byte is the record number storeEncoded writes to: 1 for the bookmarks, 2
            // for the speed dial, and 3 for any other list.
            out.writeByte(list == bookmarks.items ? 1 : list == speedDial ? 2 : 3);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object[] entry = (Object[]) list.elementAt(i);
                // A null entry is written as length -1 with no elements, and loadList reads it
                // back as null.
                out.writeInt(entry == null ? -1 : entry.length);
                for (int j = 0; entry != null && j < entry.length; j++) {
                    Object value = entry[j];
                    if (value instanceof String) {
                        out.writeByte(1);
                        out.writeUTF((String) value);
                    } else if (value instanceof Integer) {
                        out.writeByte(2);
                        out.writeInt(((Integer) value).intValue());
                    } else if (value instanceof byte[]) {
                        out.writeByte(3);
                        out.writeInt(((byte[]) value).length);
                        out.write((byte[]) value);
                    } else {
                        // Nulls and any other type are written as tag 0 and come back as null.
                        out.writeByte(0);
                    }
                }
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            // Any failure gives null, which saveList treats as nothing to store.
            return null;
        }
    }

    /**
     * Writes an encoded list to its record.
     */
    public static void storeEncoded(byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(LISTS, true);
            // setRecord needs the record to exist, so empty records are added until ids 1 to 3 are
            // all there.
            while (store.getNumRecords() < 3) {
                store.addRecord(null, 0, 0);
            }
            // data[0] is the record number encodeList put in front.
            store.setRecord(data[0], data, 0, data.length);
        } catch (Exception e) {
            // A write failure is only printed; the list in memory is unchanged.
            System.out.println(e);
        } finally {
            closeObject(store);
        }
    }

    /**
     * store false only checks that the list can be encoded.
     */
    public static void saveList(Vector list, boolean store) {
        byte[] data = encodeList(list);
        if (store && data != null) {
            storeEncoded(data);
        }
    }

    /**
     * From the store: record id of the record store name. Otherwise list resource id, of which
     * the program has none, so the list starts empty.
     */
    public static Vector loadList(boolean fromStore, String name, int id) {
        Vector list = new Vector();
        RecordStore store = null;
        try {
            if (fromStore) {
                store = RecordStore.openRecordStore(name, true);
                // An absent or empty record gives no data, the read below fails and the catch
                // returns the empty list.
                byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // The record number byte is skipped; the record id already says which list this
                // is.
                in.readByte();
                for (int i = in.readInt(); i > 0; i--) {
                    int length = in.readInt();
                    Object[] entry = length < 0 ? null : new Object[length];
                    // Tag 0 and unknown tags leave the element null without reading further bytes.
                    for (int j = 0; j < length; j++) {
                        int tag = in.readByte();
                        if (tag == 1) {
                            entry[j] = in.readUTF();
                        } else if (tag == 2) {
                            entry[j] = new Integer(in.readInt());
                        } else if (tag == 3) {
                            in.readFully((byte[]) (entry[j] = new byte[in.readInt()]));
                        }
                    }
                    // Entries read before a failure stay in the returned list.
                    list.addElement(entry);
                }
            }
        } catch (Exception e) {
            // no record yet: the list starts empty
        } finally {
            closeObject(store);
        }
        return list;
    }

    /**
     * Speed dial back to its 9 slots.
     */
    public static void refreshLists() {
        // Filled entries pad the list up to 9, then setSize drops anything past the ninth.
        while (speedDial.size() < 9) {
            speedDial.addElement(createEntry(false, true));
        }
        speedDial.setSize(9);
    }

    public static ConnectionUtil createConnectionUtil() {
        return new TextFormatter();
    }

    public static Thread startThread(Runnable runnable) {
        // Each call starts a new thread; nothing is pooled or joined.
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    public static void waitOn(Object lock, long ms) {
        // Waits up to ms on the lock's monitor; an interrupt ends the wait silently, so callers
        // must check their own condition after it returns.
        synchronized (lock) {
            try {
                lock.wait(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public static void notifyOn(Object lock) {
        synchronized (lock) {
            // Wakes every thread waiting on the lock through waitOn.
            lock.notifyAll();
        }
    }

    public static void cancelTask(TimerTask task) {
        // A null task is ignored.
        if (task != null) {
            task.cancel();
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Quietly closes a Connection, stream or record store.
     */
    public static void closeObject(Object o) {
        // Objects of any other type are ignored, and any exception from close is swallowed.
        try {
            if (o instanceof Connection) {
                ((Connection) o).close();
            } else if (o instanceof InputStream) {
                ((InputStream) o).close();
            } else if (o instanceof OutputStream) {
                ((OutputStream) o).close();
            } else if (o instanceof RecordStore) {
                ((RecordStore) o).closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The display changes screens later, in the order asked: a screen asked for while an alert
     * is shown or waits to be shown is left out, and the alert goes to the home screen by itself.
     */
    public static void showScreen(Displayable d) {
        Display display = Display.getDisplay(HandlerSettingsCanvas.midlet);
        // Recorded as the current screen even when the display is not changed below.
        ScreenUtils.currentScreen = d;
        synchronized (ScreenUtils.class) {
            if (ScreenUtils.pendingAlert == null && !(display.getCurrent() instanceof Alert)) {
                display.setCurrent(d);
            }
        }
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        // Leaves the colour set on g, so later drawing must set its own.
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }
}
