/*
 * Implements the ConnectionUtil file operations on JSR-75 FileConnection, and also turns
 * percent-encoded transfer URLs into readable text. Every method that takes a Connection casts it
 * to FileConnection, so it must come from a file URL. Most I/O failures come back as null, false,
 * -1 or 0 rather than as exceptions, while create, delete, readAll, writeAll and writeBytes let
 * IOException through. setBaseUrl must be called before getCount, listAll, openInput, openOutputAt
 * and the static openers. finish clears the base URL for every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File side of the bookmarks export/import: ConnectionUtil over JSR-75 FileConnection.
 * The base URL is static, so openConnection(int) and openWriteConnection() open the file
 * last given to setBaseUrl on any instance.
 */
public class TextFormatter implements ConnectionUtil {

    /**
     * Shared by all instances and null until setBaseUrl. finish sets it back to null.
     */
    private static String baseUrl;

    public String exportFileName;

    public String importFileName;

    /**
     * Set by readText to the byte length of the line it read, and reset to 0 by finish.
     */
    public int bytesRead;

    /**
     * Opens the base URL with a Connector mode constant. IOException propagates to the caller.
     */
    public static Connection openConnection(int mode) throws IOException {
        return Connector.open(baseUrl, mode);
    }

    /**
     * Used by openOutputAt.
     */
    public static Connection openWriteConnection() throws IOException {
        return Connector.open(baseUrl, Connector.READ_WRITE);
    }

    /**
     * Returns a transfer's URL readable: %XX sequences decoded as UTF-8, other characters kept.
     */
    public static String format(String name) {
        if (name == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(name.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length = name.length();
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            // A '%' counts as an escape only when at least two characters follow it. For "%4" at
            // the end, or "%zg", the '%' is kept as a literal and the characters after it go
            // through the loop as ordinary characters.
            int high = c == '%' && i + 2 < length ? Character.digit(name.charAt(i + 1), 16) : -1;
            int low = high >= 0 ? Character.digit(name.charAt(i + 2), 16) : -1;
            if (low >= 0) {
                // Escaped bytes collect in a run, so multi-byte sequences decode together:
                // "%C3%A9" gives bytes 0xC3 0xA9, which decode to "é". "%41" gives 'A'.
                bytes.write(high << 4 | low);
                // Skips the two hex digits; the loop's own i++ moves past the '%'.
                i += 2;
            } else {
                // Flushes the pending run first so decoded text keeps its place before the literal
                // character.
                appendUtf8(buffer, bytes);
                buffer.append(c);
            }
        }

        // Flushes a run that reaches the end of the string, as in "a%41".
        appendUtf8(buffer, bytes);
        return buffer.toString();
    }

    private static void appendUtf8(StringBuffer buffer, ByteArrayOutputStream bytes) {
        if (bytes.size() > 0) {
            buffer.append(decode(bytes.toByteArray(), true));
            bytes.reset();
        }
    }

    /**
     * With utf8 false, or when UTF-8 is unsupported, the platform default encoding is used.
     */
    private static String decode(byte[] data, boolean utf8) {
        try {
            return utf8 ? new String(data, "UTF-8") : new String(data);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * A connection that is not a FileConnection throws ClassCastException here.
     */
    private static FileConnection file(Connection connection) {
        return (FileConnection)connection;
    }

    /**
     * Returns "file:///" and the first file system root, ending with "/".
     */
    public String getDirectory() {
        Enumeration roots = listConnections();
        String root = roots != null && roots.hasMoreElements() ? (String)roots.nextElement() : "";
        return root.length() == 0 || root.endsWith("/") ? "file:///" + root : "file:///" + root + "/";
    }

    /**
     * Skips skip bytes, then reads one line (up to and including '\n', at most limit bytes);
     * bytesRead is set to the bytes read, 0 at end of stream.
     */
    public String readText(DataInputStream in, int skip, int limit, boolean utf8) throws IOException {
        if (skip > 0) {
            in.skipBytes(skip);
        }

        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // The size check runs before each read, so at most limit bytes are consumed. A limit of 0
        // or less reads nothing and gives bytesRead 0, the same as end of stream. A '\n' stays in
        // the returned text, and a line cut off by the limit has none.
        while (line.size() < limit && (b = in.read()) >= 0) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }

        bytesRead = line.size();
        return decode(line.toByteArray(), utf8);
    }

    public void finish() {
        bytesRead = 0;
        baseUrl = null;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String base) {
        baseUrl = base;
    }

    /**
     * Returns null on IOException, so callers must check for null before using the result.
     */
    public Connection openConnection(String path) {
        try {
            return Connector.open(path);
        } catch (IOException e) {
            return null;
        }
    }

    public Connection openConnectionMode(String path, int mode) {
        try {
            return Connector.open(path, mode);
        } catch (IOException e) {
            return null;
        }
    }

    public Enumeration listConnections() {
        return FileSystemRegistry.listRoots();
    }

    public String[] listNames() {
        // The empty prefix matches every root.
        Vector roots = collectMatches("", new Vector());
        String[] names = new String[roots.size()];
        roots.copyInto(names);
        return names;
    }

    /**
     * Adds the file system roots starting with prefix to output.
     */
    public Vector collectMatches(String prefix, Vector output) {
        for (Enumeration roots = listConnections(); roots.hasMoreElements(); ) {
            String root = (String)roots.nextElement();
            if (root.startsWith(prefix)) {
                output.addElement(root);
            }
        }

        return output;
    }

    public Enumeration listEntries(Connection connection) {
        try {
            return file(connection).list();
        } catch (IOException e) {
            return null;
        }
    }

    public Enumeration listEntriesFiltered(Connection connection, String match, boolean exclusive) {
        try {
            return file(connection).list(match, exclusive);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when the connection is open and its file exists.
     */
    public boolean isOpen(Connection connection) {
        // The null check comes first, so a null connection gives false without a cast; the other
        // methods here do not check for null.
        return connection != null && file(connection).isOpen() && file(connection).exists();
    }

    public boolean isReadable(Connection connection) {
        return file(connection).canRead();
    }

    public boolean isWritable(Connection connection) {
        return file(connection).canWrite();
    }

    public boolean exists(String path) {
        // The connection is opened only to test the file, and is passed to closeConnection in the
        // finally block even when the open returned null.
        Connection connection = openConnection(path);
        try {
            return connection != null && file(connection).exists();
        } finally {
            closeConnection(connection);
        }
    }

    public boolean isDirectory(Connection connection) {
        return file(connection).isDirectory();
    }

    public boolean renameTo(Connection connection, String target) {
        try {
            file(connection).rename(target);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void create(Connection connection) throws IOException {
        file(connection).create();
    }

    public void delete(Connection connection) throws IOException {
        file(connection).delete();
    }

    public OutputStream openOutputStream(Connection connection) {
        try {
            return file(connection).openOutputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public DataOutputStream openDataOutput(Connection connection) {
        try {
            return file(connection).openDataOutputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public DataInputStream openDataInput(Connection connection) {
        try {
            return file(connection).openDataInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream openInputStream(Connection connection) {
        try {
            return file(connection).openInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public long getSize(Connection connection) {
        try {
            return file(connection).fileSize();
        } catch (IOException e) {
            // -1 marks a size that could not be read; getPosition turns it into 0.
            return -1;
        }
    }

    public long getLastModified(Connection connection) {
        return file(connection).lastModified();
    }

    public long getFreeSpace(Connection connection) {
        return file(connection).availableSize();
    }

    public long getTotalSpace(Connection connection) {
        return file(connection).totalSize();
    }

    /**
     * The position after the last byte, i.e. the file size; 0 when unknown.
     */
    public long getPosition(Connection connection) {
        return Math.max(getSize(connection), 0);
    }

    public void closeConnection(Connection connection) {
        CommonUtils.closeObject(connection);
    }

    public byte[] readAll(Connection connection) throws IOException {
        // The array is sized from fileSize, cast to int. The stream is closed in the finally
        // block, but the connection stays open for the caller.
        DataInputStream in = file(connection).openDataInputStream();
        try {
            byte[] data = new byte[(int)file(connection).fileSize()];
            in.readFully(data);
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file's contents with data, creating the file when missing.
     */
    public boolean writeAll(Connection connection, byte[] data) throws IOException {
        // Truncating an existing file keeps a shorter write from leaving the old tail behind; a
        // missing file is created first.
        if (file(connection).exists()) {
            file(connection).truncate(0);
        } else {
            file(connection).create();
        }

        return write(file(connection).openOutputStream(), data);
    }

    public boolean writeBytes(Connection connection, byte[] data, int offset) throws IOException {
        // Writes from offset onward over the existing bytes; the file must already exist.
        return write(file(connection).openOutputStream(offset), data);
    }

    /**
     * The stream is closed even when the write throws. true is returned only after a complete
     * write; otherwise the exception propagates.
     */
    private static boolean write(OutputStream out, byte[] data) throws IOException {
        try {
            out.write(data);
            return true;
        } finally {
            out.close();
        }
    }

    public int compareNames(String a, String b, boolean descending) {
        // Compares case-insensitively through toLowerCase: "b" and "A" give a positive result, and
        // descending flips its sign.
        int result = a.toLowerCase().compareTo(b.toLowerCase());
        return descending ? -result : result;
    }

    public boolean isHidden(Connection connection) {
        return file(connection).isHidden();
    }

    /**
     * No archive or system attributes exist on FileConnection, so these report false and setSystem
     * does nothing.
     */
    public boolean isArchive(Connection connection) {
        return false;
    }

    public boolean isSystem(Connection connection) {
        return false;
    }

    public void setHidden(Connection connection, boolean hidden) {
        try {
            file(connection).setHidden(hidden);
        } catch (IOException ignored) {
        }
    }

    public void setWritable(Connection connection, boolean writable) {
        try {
            file(connection).setWritable(writable);
        } catch (IOException ignored) {
        }
    }

    public void setSystem(Connection connection, boolean system) {
    }

    public boolean isReserved(String type) {
        return false;
    }

    /**
     * True when the JSR-75 file API is present.
     */
    public boolean isAvailable() {
        // The JSR-75 version property is defined only where the file API is present.
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public void reset() {
    }

    public void flush() {
    }

    /**
     * Size of the file at the base URL, 0 when it cannot be read.
     */
    public long getCount() {
        // Reads the size through a read-only connection that is always closed in the finally
        // block. A failed open or an unknown size gives 0.
        Connection connection = openConnectionMode(baseUrl, Connector.READ);
        try {
            return connection != null ? getPosition(connection) : 0;
        } finally {
            closeConnection(connection);
        }
    }

    public long getTotalBytes() {
        return getCount();
    }

    public OutputStream openOutputAt(long position) {
        try {
            // Opens its own read-write connection on the base URL and starts writing at position.
            // null on IOException.
            return file(openWriteConnection()).openOutputStream(position);
        } catch (IOException e) {
            return null;
        }
    }

    public void commit() {
    }

    public void close() {
    }

    /**
     * Names of the entries in the base URL's directory.
     */
    public String[] listAll() {
        // null means the directory could not be opened or listed; an empty array means it has no
        // entries.
        Connection connection = openConnectionMode(baseUrl, Connector.READ);
        try {
            Enumeration entries = connection != null ? listEntries(connection) : null;
            if (entries == null) {
                return null;
            }

            Vector names = new Vector();
            while (entries.hasMoreElements()) {
                names.addElement(entries.nextElement());
            }

            String[] result = new String[names.size()];
            names.copyInto(result);
            return result;
        } finally {
            closeConnection(connection);
        }
    }

    public InputStream openInput() {
        try {
            // Reads the base URL directly through Connector without keeping a Connection object.
            // null on IOException.
            return Connector.openInputStream(baseUrl);
        } catch (IOException e) {
            return null;
        }
    }

}
