/*
 * Declares a file-system style contract built on javax.microedition.io Connection handles: a base
 * URL, openers that turn a path into a Connection, listing and attribute queries, stream and
 * whole-array I/O, and attribute setters. A second group of methods takes no Connection at all
 * (reset, flush, commit, close, getCount, getTotalBytes, openOutputAt, openInput, listAll), so
 * those must work on state the implementing object keeps between calls. No behavior is defined
 * here; each method is left to an implementation.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;

public interface ConnectionUtil {

    public abstract String getBaseUrl();

    public abstract void setBaseUrl(String base);

    public abstract Connection openConnection(String path);

    public abstract Connection openConnectionMode(String path, int mode);

    public abstract Enumeration listConnections();

    public abstract String[] listNames();

    /**
     * Takes a caller-supplied output Vector along with the prefix and also returns a Vector.
     */
    public abstract Vector collectMatches(String prefix, Vector output);

    public abstract Enumeration listEntries(Connection connection);

    public abstract Enumeration listEntriesFiltered(Connection connection, String match,
                                            boolean exclusive);

    public abstract boolean isOpen(Connection connection);

    public abstract boolean isReadable(Connection connection);

    public abstract boolean isWritable(Connection connection);

    public abstract boolean exists(String path);

    public abstract boolean isDirectory(Connection connection);

    public abstract boolean renameTo(Connection connection, String target);

    /**
     * Along with readAll, writeAll and writeBytes, create and delete are the only methods here
     * that declare IOException; the getters, setters and stream openers declare none.
     */
    public abstract void create(Connection connection) throws IOException;

    public abstract void delete(Connection connection) throws IOException;

    public abstract OutputStream openOutputStream(Connection connection);

    public abstract DataOutputStream openDataOutput(Connection connection);

    public abstract DataInputStream openDataInput(Connection connection);

    public abstract InputStream openInputStream(Connection connection);

    public abstract long getSize(Connection connection);

    public abstract long getLastModified(Connection connection);

    public abstract long getFreeSpace(Connection connection);

    public abstract long getTotalSpace(Connection connection);

    public abstract long getPosition(Connection connection);

    public abstract void closeConnection(Connection connection);

    /**
     * readAll hands back the content as one array, while writeAll and writeBytes report a boolean
     * as well as being able to throw IOException.
     */
    public abstract byte[] readAll(Connection connection) throws IOException;

    public abstract boolean writeAll(Connection connection, byte[] data) throws IOException;

    public abstract boolean writeBytes(Connection connection, byte[] data, int offset)
            throws IOException;

    /**
     * One comparison method serves both sort orders through the descending flag.
     */
    public abstract int compareNames(String a, String b, boolean descending);

    public abstract boolean isHidden(Connection connection);

    public abstract boolean isArchive(Connection connection);

    public abstract boolean isSystem(Connection connection);

    public abstract void setHidden(Connection connection, boolean hidden);

    public abstract void setWritable(Connection connection, boolean writable);

    public abstract void setSystem(Connection connection, boolean system);

    public abstract boolean isReserved(String type);

    public abstract boolean isAvailable();

    public abstract void reset();

    public abstract void flush();

    public abstract long getCount();

    public abstract long getTotalBytes();

    public abstract OutputStream openOutputAt(long position);

    public abstract void commit();

    public abstract void close();

    public abstract String[] listAll();

    public abstract InputStream openInput();

}
