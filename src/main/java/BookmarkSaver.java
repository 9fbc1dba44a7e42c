import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class BookmarkSaver implements Runnable {

    private static final Integer defaultType = new Integer(0);

    private static final byte[] emptyBytes = new byte[0];

    private static int currentDepth;

    private static int addedBookmarks;

    private static int skippedBookmarks;

    private static int addedSpeedDial;

    private static int skippedSpeedDial;

    private static int addedSearchers;

    private static int skippedSearchers;

    private TextFormatter formatter;

    public int imageMode;

    private boolean cancelled;

    private int mode;

    private byte retryCount;

    private Thread worker;

    private boolean seenBookmarks;

    private boolean seenSpeedDial;

    private boolean seenSearchers;

    private int currentSection;

    private String lastStatus;

    public BookmarkSaver(TextFormatter formatter) {
        this.formatter = formatter;
    }

    private Vector[] parseHtml(char[] chars, Vector[] sections, boolean parseBookmarks, boolean parseSpeedDial, boolean parseSearchers) throws Throwable {
        if (chars != null && chars.length != 0) {
            int i = 0;
            boolean isFolder = false;
            int length = chars.length;
            Object[] entry = CommonUtils.createEntry(currentSection == 0, true);
            StringBuffer href = new StringBuffer();
            StringBuffer title = new StringBuffer();

            do {
                if (cancelled) {
                    throw new Exception();
                }

                char c = chars[i];
                if (c == '\n' && (href.length() != 0 || title.length() != 0)) {
                    // end of the entry line: store the collected entry
                    if ((!parseBookmarks && currentSection == 0) || (!parseSpeedDial && currentSection == 1) || (!parseSearchers && currentSection == 2)) {
                        sections[currentSection].addElement(null);
                    } else {
                        if (currentSection == 0 && isFolder && CommonUtils.getEntryType(entry) != 4) {
                            entry[3] = new Integer(12);
                        } else if (currentSection == 0 && !isFolder && CommonUtils.getEntryType(entry) != 0) {
                            entry[3] = new Integer(8);
                        }

                        if (entry.length == 10 && currentSection > 0) {
                            // remove path element from speed dial elements
                            Object[] newEntry = new Object[9];
                            System.arraycopy(entry, 0, newEntry, 0, 9);
                            entry = newEntry;
                        }

                        if (entry.length == 10 && ((String)entry[9]).length() == 0) {
                            // use the root path when none was given
                            entry[9] = "/";
                        }

                        sections[currentSection].addElement(entry);
                    }

                    return sections;
                }

                if (c == '<') {
                    // check for a new section
                    if (!seenBookmarks
                            && CommonUtils.isNullOrEmpty((String)entry[1])
                            && matchesAt(chars, "<H1>Bookmarks</H1>", i)) {
                        seenBookmarks = true;
                        currentSection = 0;
                    } else if (!seenSpeedDial
                            && CommonUtils.isNullOrEmpty((String)entry[1])
                            && matchesAt(chars, "<H1>Speeddial</H1>", i)) {
                        seenSpeedDial = true;
                        currentSection = 1;
                    } else if (!seenSearchers
                            && CommonUtils.isNullOrEmpty((String)entry[1])
                            && matchesAt(chars, "<H1>Searchers</H1>", i)) {
                        seenSearchers = true;
                        currentSection = 2;
                    }

                    switch (chars[i + 1]) {
                        case 'a':
                        case 'A':
                            // <A anchor
                            if (chars[i + 2] == ' ' && chars[i + 3] != '\n') {
                                // <A URL, get it
                                while (true) {
                                    if (chars[i] != '"' && chars[i] != '\n') {
                                        // skip to the opening quote
                                        i++;
                                        continue;
                                    }

                                    while (true) {
                                        i++;
                                        if (chars[i] != '"' && chars[i] != '\n') {
                                            href.append(chars[i]);
                                        } else {
                                            break;
                                        }
                                    }

                                    String url = href.toString();
                                    if ("op:bkmfolder".equals(url)) {
                                        entry[0] = CommonUtils.getString(903);
                                        isFolder = true;
                                    } else {
                                        entry[0] = url;
                                        isFolder = false;
                                    }

                                    break;
                                }

                                while (chars[i] != '>') {
                                    i++;
                                }

                                i++;
                                // get link name
                                while (chars[i] != '<') {
                                    title.append(chars[i++]);
                                }

                                entry[1] = title.toString();
                            }
                            break;

                        case 'i':
                        case 'I':
                            // <img
                            if (matchesAt(chars, "mg", i + 2)) {
                                while (true) {
                                    if (matchesAt(chars, "src", i) || chars[i + 3] == '\n') {
                                        break;
                                    }

                                    i++;
                                }

                                String src;
                                while (chars[i] != '"' && chars[i] != '\n') {
                                    i++;
                                }

                                i++;
                                // get src
                                StringBuffer source = new StringBuffer();
                                while (chars[i] != '"' && chars[i] != '\n') {
                                    source.append(chars[i++]);
                                }

                                if ((src = source.toString()) == null || src.length() < 5) {
                                    // image source is missing or too short
                                    entry[2] = null;
                                } else if (src.toLowerCase().startsWith("data:image/png;base64,")) {
                                    // inline base64 png image
                                    setStatus(CommonUtils.getString(528));

                                    try {
                                        entry[2] = CommonUtils.decodeBase64(src.substring(22).getBytes());
                                    } catch (Throwable ignored) {
                                    }
                                } else {
                                    // url of a png image
                                    source.setLength(0);
                                    setStatus(source.append(CommonUtils.getString(528)).append('\n').append(src).toString());
                                    source.setLength(0);
                                    entry[2] = loadBytes(source.append(formatter.getDirectory()).append(src).toString());
                                }
                            }
                            break;

                        case 'p':
                        case 'P':
                            // <PARAM tag
                            if (matchesAt(chars, "ar", i + 2)) {
                                i += 15;
                                while (true) {
                                    if (matchesAt(chars, "val", i) || chars[i + 3] == '\n') {
                                        break;
                                    }

                                    i++;
                                }

                                i += 4;
                                while (chars[i] != '"' && chars[i] != '\n') {
                                    i++;
                                }

                                i++;
                                StringBuffer type = new StringBuffer();
                                while (chars[i] != ':' && chars[i] != '\n') {
                                    type.append(chars[i++]);
                                }

                                int typeCode = CommonUtils.parseInt(type.toString());
                                if (!seenSpeedDial && !seenSearchers && typeCode < 8) {
                                    typeCode |= 8;
                                }

                                entry[3] = new Integer(typeCode);
                                i--;
                                if (chars[i + 1] == ':') {
                                    i++;
                                    i++;
                                    StringBuffer path = new StringBuffer();
                                    while (chars[i] != '"' && chars[i] != '\n') {
                                        path.append(chars[i++]);
                                    }

                                    if (seenSpeedDial || seenSearchers) {
                                        break;
                                    }

                                    entry[9] = path.toString();
                                } else {
                                    // add a root path if it was omitted
                                    entry[9] = "/";
                                }

                                if (BookmarkList.isFolder(entry)) {
                                    entry[3] = new Integer(12);
                                }
                            }
                            break;

                        case 'd':
                        case 'D':
                            // "data" tag
                            if (matchesAt(chars, "ata", i + 2)) {
                                while (true) {
                                    if (matchesAt(chars, "nam", i) || chars[i + 3] == '\n') {
                                        break;
                                    }

                                    i++;
                                }

                                i += 4;
                                while (chars[i] != '"' && chars[i] != '\n') {
                                    i++;
                                }

                                i++;
                                StringBuffer property = new StringBuffer();
                                while (chars[i] != '"' && chars[i] != '\n') {
                                    property.append(chars[i++]);
                                }

                                while (true) {
                                    if (matchesAt(chars, "val", i) || chars[i + 3] == '\n') {
                                        break;
                                    }

                                    i++;
                                }

                                i += 4;
                                while (chars[i] != '"' && chars[i] != '\n') {
                                    i++;
                                }

                                i++;
                                StringBuffer value = new StringBuffer();
                                while (chars[i] != '"' && chars[i] != '\n') {
                                    value.append(chars[i++]);
                                }

                                int propertyCode;
                                switch ((propertyCode = CommonUtils.parseInt(property.toString().substring(3)))) {
                                    case 4:
                                    case 5:
                                    case 6:
                                        entry[propertyCode] = new Integer(CommonUtils.parseInt(value.toString()));
                                        break;

                                    case 7:
                                    case 8:
                                        entry[propertyCode] = CommonUtils.fromHex(value.toString());
                                }
                            }
                    }
                }
            } while (++i < length);

            return sections;
        } else {
            return null;
        }
    }

    private static boolean matchesAt(char[] chars, String tag, int start) {
        int count;
        if ((count = start + tag.length()) > chars.length) {
            return false;
        }

        boolean result = true;
        int j = 0;
        while (start < count) {
            if (CommonUtils.toLowerCase(chars[start]) != CommonUtils.toLowerCase(tag.charAt(j))) {
                result = false;
                break;
            }

            j++;
            start++;
        }

        return result;
    }

    private static String getSectionName(Vector bookmarkList, Vector speedDialList, Vector searcherList) {
        if (bookmarkList != null) {
            return "<H1>Bookmarks</H1>";
        } else if (speedDialList != null) {
            return "<H1>Speeddial</H1>";
        } else {
            return searcherList != null ? "<H1>Searchers</H1>" : "<HR>";
        }
    }

    private static StringBuffer appendDepth(StringBuffer buffer, int depth, boolean omitIndent) {
        String indent = getIndent(depth);

        if (currentDepth < depth) {
            // deeper level: open a new list
            buffer.append(getIndent(currentDepth)).append("<DL><P>").append("\n").append(indent);
        } else if (currentDepth > depth) {
            // go up the levels
            while (currentDepth > depth) {
                buffer.append(getIndent(--currentDepth)).append("</DL><P>").append("\n");
            }

            if (!omitIndent) {
                buffer.append(getIndent(depth));
            }
        } else {
            // another entry at the same level
            buffer.append(indent);
        }

        currentDepth = depth;
        return buffer;
    }

    private static String getIndent(int depth) {
        StringBuffer indent = new StringBuffer();

        while (--depth >= 0) {
            indent.append("    ");
        }

        return indent.toString();
    }

    private static String getImageName(int index) {
        return CommonUtils.concat(String.valueOf(index), ".png");
    }

    private static StringBuffer appendImage(StringBuffer buffer, int index, byte[] value) {
        buffer.append("<img src=\"");

        if (index != -1) {
            buffer.append(getImageName(index));
        } else if (value != null) {
            buffer.append("data:image/png;base64,").append(new String(HandlerSettingsCanvas.base64Encode(value, value.length)));
        }

        return buffer.append("\" alt=\"\" width=\"12\" height=\"12\"/>");
    }

    private static Object valueOr(Object[] array, int index, Object fallback) {
        return array != null && array.length > index && array[index] != null && array[index].getClass().equals(fallback.getClass()) ? array[index] : fallback;
    }

    private static StringBuffer appendData(StringBuffer buffer, int field, String value) {
        return buffer.append("<DATA NAME=\"dat").append(field).append("\" VALUE=\"").append(value).append("\">");
    }

    private static String encodeBytes(byte[] bytes) {
        StringBuffer encoded = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            encoded.append(CommonUtils.toHex(bytes[i]));
        }

        return encoded.toString();
    }

    private String[] writeEntries(DataOutputStream destination, Vector entries, int imageMode, int fileIndex, int section) throws Throwable {
        if (entries != null) {
            String[] imageNames = new String[entries.size()];
            int size = entries.size();

            for (int i = 0; i < size; i++) {
                Object[] entry = (Object[])entries.elementAt(i);
                int level = 0;
                if (entry != null && entry.length > 9) {
                    String[] links;
                    if ((links = CommonUtils.split((String)entry[9], 0, '/')) != null) {
                        level = links.length;
                    }
                } else if (entry != null && entry.length == 9) {
                    level = 1;
                }

                setStatus(CommonUtils.concatSeven(CommonUtils.getString(386), "\n", section == 0 ? CommonUtils.getString(7) : section == 1 ? CommonUtils.getString(33) : CommonUtils.getString(918), "\n", String.valueOf(i), "/", String.valueOf(size)));
                boolean isFolder;
                StringBuffer html = appendDepth(new StringBuffer(1024), level, false).append("<DT>");

                isFolder = (Integer)valueOr(entry, 3, defaultType) == 12
                        || (Integer)valueOr(entry, 3, defaultType) == 10;
                if (isFolder) {
                    html.append("<H3>");
                }

                byte[] imageBytes = (byte[])valueOr(entry, 2, emptyBytes);

                if (!isFolder) {
                    if (imageMode == 1 && imageBytes != null && imageBytes.length > 0) {
                        // save bookmark image in a separate file
                        appendImage(html, fileIndex + i + 1, null);
                        imageNames[i] = getImageName(fileIndex + i + 1);
                    } else {
                        if (imageMode == 2 && imageBytes != null && imageBytes.length > 0) {
                            appendImage(html, -1, imageBytes);
                        } else {
                            // empty image tag when there is nothing to embed
                            appendImage(html, -1, null);
                        }

                        imageNames[i] = null;
                    }
                } else {
                    imageNames[i] = null;
                }

                appendData(
                        appendData(
                                appendData(
                                        appendData(
                                                appendData(
                                                        html.append("<A HREF=\"")
                                                                .append(isFolder ? "op:bkmfolder" : (String)valueOr(entry, 0, ""))
                                                                .append("\"")
                                                                .append(">")
                                                                .append((String)valueOr(entry, 1, ""))
                                                                .append("</A>")
                                                                .append("<PARAM NAME=")
                                                                .append("\"fav\"")
                                                                .append(" VALUE=")
                                                                .append("\"")
                                                                .append((Integer)valueOr(entry, 3, defaultType) >= 8 ? (Integer)valueOr(entry, 3, defaultType) - 8 : (Integer)valueOr(entry, 3, defaultType))
                                                                .append(':')
                                                                .append((String)valueOr(entry, 9, ""))
                                                                .append("\">"), 4, String.valueOf(((Integer)valueOr(entry, 4, defaultType)).intValue())),
                                                5, String.valueOf(((Integer)valueOr(entry, 5, defaultType)).intValue())),
                                        6, String.valueOf(((Integer)valueOr(entry, 6, defaultType)).intValue())),
                                7, encodeBytes((byte[])valueOr(entry, 7, emptyBytes))),
                        8, encodeBytes((byte[])valueOr(entry, 8, emptyBytes)));

                if (isFolder) {
                    html.append("</H3>");
                }

                writeString(destination, html.append("\n").toString());
            }

            if (currentDepth > 1) {
                writeString(destination, appendDepth(new StringBuffer(), 1, true).toString());
            }

            return imageNames;
        } else {
            return null;
        }
    }

    private boolean saveImages(Vector entries, String[] imageNames) throws Throwable {
        boolean result = true;
        StringBuffer buffer = new StringBuffer();

        Connection destination;

        int count = entries.size();

        for (int i = 0; i < count; i++) {
            if (cancelled) {
                throw new IOException();
            }

            String filename;
            byte[] image;
            if ((filename = imageNames[i]) != null && (image = (byte[])valueOr((Object[])entries.elementAt(i), 2, emptyBytes)) != null && image.length > 0) {
                buffer.setLength(0);
                setStatus(buffer.append(CommonUtils.getString(387)).append('\n').append(i + 1).append('/').append(count).toString());
                ConnectionUtil connectionUtil;
                (connectionUtil = CommonUtils.createConnectionUtil()).setBaseUrl(CommonUtils.concat(formatter.getDirectory(), filename));
                destination = null;

                try {
                    destination = TextFormatter.openWriteConnection();
                    connectionUtil.writeAll(destination, image);
                } catch (IOException ignored) {
                    result = false;
                } finally {
                    CommonUtils.closeObject(destination);
                }
            }
        }

        return result;
    }

    private void writeString(DataOutputStream output, String string) throws Throwable {
        if (cancelled) {
            throw new IOException();
        } else {
            output.write(CommonUtils.toUtf8(string));
        }
    }

    private void exportFile(Vector bookmarkList, Vector speedDialList, Vector searcherList, String filename, int imageMode) throws Throwable {
        CommonUtils.collectGarbage();
        setStatus(CommonUtils.concatThree(CommonUtils.getString(385), "\n", CommonUtils.getString(261)));
        if (bookmarkList != null && !bookmarkList.isEmpty()) {
            BookmarkList.sort(bookmarkList, true);
            bookmarkList = BookmarkList.flatten(bookmarkList, new Vector(), "/");
        }

        if ((bookmarkList != null ? bookmarkList.size() : 0) + (speedDialList != null ? speedDialList.size() : 0)
                + (searcherList != null ? searcherList.size() : 0) == 0) {
            // nothing to export
            Browser.instance.repaintView();
            Browser.instance.refreshMenu();
            formatter.finish();
        } else {
            Connection destination = null;
            DataOutputStream destinationStream = null;

            try {
                ConnectionUtil connectionUtil;
                (connectionUtil = CommonUtils.createConnectionUtil()).setBaseUrl(CommonUtils.concat(formatter.getDirectory(), filename));
                destination = TextFormatter.openWriteConnection();
                if (connectionUtil.isOpen(destination)) {
                    // replace an existing file
                    connectionUtil.delete(destination);
                }

                connectionUtil.create(destination);
                destinationStream = connectionUtil.openDataOutput(destination);
                writeString(destinationStream,
                        "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<!--This is generated file from Opera Mini mod v.4.20.\nIt will be read and overwritten.\nDo Not Edit! -->\n<TITLE>Bookmarks</TITLE>");
                writeString(destinationStream, "\n");
                currentDepth = 1;
                int imageIndex = 0;

                if (bookmarkList != null) {
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, "<HR>");
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, getSectionName(bookmarkList, null, null));
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, "<DL><P>");
                    writeString(destinationStream, "\n");
                    String[] imageNames;
                    if ((imageNames = writeEntries(destinationStream, bookmarkList, imageMode, 0, 0)) != null) {
                        saveImages(bookmarkList, imageNames);
                        imageIndex = imageNames.length;
                    }

                    writeString(destinationStream, "</DL><P>");
                    writeString(destinationStream, "\n");
                    CommonUtils.bookmarks.changed = false;
                }

                if (speedDialList != null) {
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, "<HR>");
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, getSectionName(null, speedDialList, null));
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, "<DL><P>");
                    writeString(destinationStream, "\n");
                    String[] imageNames;
                    if ((imageNames = writeEntries(destinationStream, speedDialList, imageMode, imageIndex, 1)) != null) {
                        saveImages(speedDialList, imageNames);
                        imageIndex += imageNames.length;
                    }

                    writeString(destinationStream, "</DL><P>");
                    writeString(destinationStream, "\n");
                }

                if (searcherList != null) {
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, "<HR>");
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, getSectionName(null, null, searcherList));
                    writeString(destinationStream, "\n");
                    writeString(destinationStream, "<DL><P>");
                    writeString(destinationStream, "\n");
                    String[] imageNames;
                    if ((imageNames = writeEntries(destinationStream, searcherList, imageMode, imageIndex, 2)) != null) {
                        saveImages(searcherList, imageNames);
                    }

                    writeString(destinationStream, "</DL><P>");
                    writeString(destinationStream, "\n");
                }
            } finally {
                Browser.instance.endWait(false, Browser.instance.bookmarkView);
                Browser.instance.repaintView();
                Browser.instance.refreshMenu();
                CommonUtils.closeObject(destinationStream);
                CommonUtils.closeObject(destination);
                formatter.finish();
            }
        }
    }

    private void importFile(String filename, boolean importBookmarks, boolean importSpeedDial, boolean importSearchers) throws Throwable {
        if (filename.toLowerCase().endsWith(".htm")) {
            CommonUtils.bookmarks.setLocked(true);
            CommonUtils.collectGarbage();
            setStatus(CommonUtils.getString(388));
            Vector[] lists = new Vector[]{
                    new Vector(0), new Vector(0), new Vector(0)
            };
            Connection source = null;
            DataInputStream sourceStream = null;

            try {
                // read data from the file
                ConnectionUtil connectionUtil;
                (connectionUtil = CommonUtils.createConnectionUtil()).setBaseUrl(CommonUtils.concat(formatter.getDirectory(), filename));
                source = TextFormatter.openConnection(Connector.READ);
                long fileSize;
                if (!connectionUtil.isOpen(source)) {
                    return;
                }

                fileSize = connectionUtil.getSize(source);
                int total = 0;
                sourceStream = connectionUtil.openDataInput(source);
                seenBookmarks = false;
                seenSpeedDial = false;
                seenSearchers = false;
                currentSection = 0;
                setStatus(CommonUtils.getString(388));

                while (true) {
                    char[] line = formatter.readText(sourceStream, 0, (int)fileSize, true).toCharArray();
                    total += formatter.bytesRead;
                    if (cancelled) {
                        throw new Exception();
                    }

                    setStatus(CommonUtils.concatThree(CommonUtils.getString(385), "\n", currentSection == 0 ? CommonUtils.getString(7) : currentSection == 1 ? CommonUtils.getString(33) : CommonUtils.getString(918)));
                    parseHtml(line, lists, importBookmarks, importSpeedDial, importSearchers);
                    if (total >= fileSize || formatter.bytesRead <= 0) {
                        break;
                    }
                }
            } finally {
                CommonUtils.closeObject(sourceStream);
                CommonUtils.closeObject(source);
            }

            // merge with current bookmarks
            if (!lists[0].isEmpty() || !lists[1].isEmpty() || !lists[2].isEmpty()) {
                mergeBookmarks(lists);
                CommonUtils.bookmarks.changed = false;
                Browser.instance.repaintView();
                Browser.instance.refreshMenu();
            }
        }
    }

    private static byte[] loadBytes(String url) {
        if (url != null && url.length() >= 4) {
            Connection connection = null;
            byte[] content = null;

            try {
                ConnectionUtil connectionUtil;
                (connectionUtil = CommonUtils.createConnectionUtil()).setBaseUrl(url);
                connection = TextFormatter.openConnection(Connector.READ);
                if (!connectionUtil.isOpen(connection)) {
                    return null;
                }

                content = connectionUtil.readAll(connection);
            } catch (Exception ignored) {
                return null;
            } finally {
                CommonUtils.closeObject(connection);
            }

            return content;
        } else {
            return null;
        }
    }

    private static void mergeBookmarks(Vector[] lists) {
        CommonUtils.bookmarks.setLocked(true);
        CommonUtils.bookmarks.setDirty(true);
        StringBuffer sharedBuffer = new StringBuffer(0);
        if (CommonUtils.bookmarks.importIntoFolder) {
            // import in folder mode
            boolean isFolder;

            for (int i = 0; i < lists[0].size(); i++) {
                Object[] entry;
                if ((entry = (Object[])lists[0].elementAt(i)) != null && entry.length == 10) {
                    isFolder = CommonUtils.getEntryType(entry) == 12 || CommonUtils.getEntryType(entry) == 10;
                    // prefix the entry path with the target folder path
                    if (CommonUtils.bookmarks.importIntoFolder) {
                        sharedBuffer.setLength(0);
                        entry[9] = sharedBuffer.append(
                                CommonUtils.bookmarks.getPath(Browser.instance.bookmarkView.folderId)
                        ).append(entry[9] != null && ((String)entry[9]).length() > 1 ? ((String)entry[9]).substring(1) : "").toString();
                    }

                    // skip entries that already exist
                    if (!isFolder && BookmarkList.findMatches(CommonUtils.bookmarks.items, entry, -1).isEmpty()
                            || isFolder && !BookmarkList.containsFolder(CommonUtils.bookmarks.items, (String)entry[1], (String)entry[9])) {
                        CommonUtils.bookmarks.addEntry(entry);
                        addedBookmarks++;
                    } else {
                        skippedBookmarks++;
                    }
                } else {
                    skippedBookmarks++;
                }
            }

            skippedSpeedDial = lists[1].size();
            skippedSearchers = lists[2].size();
            BookmarkList.sort(CommonUtils.bookmarks.items, false);
            CommonUtils.saveList(CommonUtils.bookmarks.items, true);
        } else {
            // import in sections mode
            if (CommonUtils.useBookmarks) {
                CommonUtils.bookmarks.items.removeAllElements();
                CommonUtils.bookmarks.setLocked(true);
            }

            if (CommonUtils.useSpeedDial) {
                CommonUtils.speedDial.removeAllElements();
            }

            if (CommonUtils.useSearchers) {
                CommonUtils.searchers.removeAllElements();
            }

            CommonUtils.refreshLists();
            int i;
            Object[] entry;
            if (CommonUtils.useBookmarks) {
                for (i = 0; i < lists[0].size(); i++) {
                    if ((entry = (Object[])lists[0].elementAt(i)) != null && entry.length == 10) {
                        CommonUtils.bookmarks.addEntry(entry);
                        addedBookmarks++;
                    } else {
                        skippedBookmarks++;
                    }
                }

                lists[0] = null;
                BookmarkList.sort(CommonUtils.bookmarks.items, false);
                CommonUtils.saveList(CommonUtils.bookmarks.items, true);
            } else {
                skippedBookmarks = lists[0].size();
            }

            if (CommonUtils.useSpeedDial) {
                i = 0;

                for (int j = 0; j < lists[1].size(); j++) {
                    if ((entry = (Object[])lists[1].elementAt(j)) != null && entry.length == 9 && i < 9) {
                        CommonUtils.speedDial.setElementAt(entry, i++);
                        addedSpeedDial++;
                    } else {
                        skippedSpeedDial++;
                    }
                }

                lists[1] = null;
                CommonUtils.saveList(CommonUtils.speedDial, true);
            } else {
                skippedSpeedDial = lists[1].size();
            }

            if (CommonUtils.useSearchers) {
                for (i = 0; i < lists[2].size(); i++) {
                    if ((entry = (Object[])lists[2].elementAt(i)) != null && entry.length == 9) {
                        CommonUtils.searchers.addElement(entry);
                        addedSearchers++;
                    } else {
                        skippedSearchers++;
                    }
                }

                lists[2] = null;
                if (CommonUtils.searchers.isEmpty()) {
                    // fall back to the default searchers
                    CommonUtils.searchers = CommonUtils.loadList(false, null, 67);
                }

                CommonUtils.saveList(CommonUtils.searchers, true);
            } else {
                skippedSearchers = lists[2].size();
            }

            CommonUtils.bookmarks.openFolder("/", true, -1);
        }

        if (ScreenUtils.currentScreen != ScreenUtils.homeScreen) {
            Browser.instance.bookmarkView.showMessage(CommonUtils.getString(49), null, null);
        }

        Browser.instance.bookmarkView.select(-1, 0);
        CommonUtils.storeEncoded(CommonUtils.encodeList(CommonUtils.bookmarks.items));
        CommonUtils.storeEncoded(CommonUtils.encodeList(CommonUtils.speedDial));
    }

    private void setStatus(String status) {
        if (!status.equals(lastStatus)) {
            lastStatus = status;
            Browser.instance.beginWait(false, Browser.instance.bookmarkView);
            Browser.instance.showProgress(status, CommonUtils.concat(CommonUtils.getString(389), "..."));
        }
    }

    public final void run() {
        boolean failed = false;
        String message;
        cancelled = false;

        try {
            if (mode == 27) {
                exportFile(CommonUtils.useBookmarks ? CommonUtils.bookmarks.useSelection ? CommonUtils.bookmarks.getSelection() : CommonUtils.bookmarks.items : null, CommonUtils.useSpeedDial ? CommonUtils.speedDial : null, CommonUtils.useSearchers ? CommonUtils.searchers : null, formatter.exportFileName, imageMode);
                CommonUtils.bookmarks.setDirty(true);
            } else if (mode == 28) {
                // reset import counters
                addedBookmarks = 0;
                skippedBookmarks = 0;
                addedSpeedDial = 0;
                skippedSpeedDial = 0;
                addedSearchers = 0;
                skippedSearchers = 0;
                importFile(formatter.importFileName, CommonUtils.useBookmarks, CommonUtils.useSpeedDial, CommonUtils.useSearchers);
            }
        } catch (SecurityException e) {
            failed = true;
            message = CommonUtils.getString(150);
            ScreenUtils.showError(message);
        } catch (OutOfMemoryError e) {
            CommonUtils.collectGarbage();
            if (++retryCount < 3 && (mode == 27 || mode == 28 && !CommonUtils.bookmarks.importIntoFolder)) {
                run();
            } else {
                failed = true;
                message = CommonUtils.getString(53);
                ScreenUtils.showError(message);
            }
        } catch (Throwable e) {
            failed = true;
            message = cancelled ? CommonUtils.getString(639) : e.toString();
            ScreenUtils.showError(message);
        }

        Browser.instance.repaintView();
        Browser.instance.endWait(true, Browser.instance.bookmarkView);
        CommonUtils.bookmarks.importIntoFolder = false;
        worker = null;

        if (!failed && mode == 28) {
            message = CommonUtils.concatSeven(CommonUtils.getString(7), ":\n ", CommonUtils.getString(932), String.valueOf(addedBookmarks), "\n ", CommonUtils.getString(933), String.valueOf(skippedBookmarks));
            String speedDialMessage = CommonUtils.concatSeven(CommonUtils.getString(33), ":\n ", CommonUtils.getString(932), String.valueOf(addedSpeedDial), "\n ", CommonUtils.getString(933), String.valueOf(skippedSpeedDial));
            String searchersMessage = CommonUtils.concatSeven(CommonUtils.getString(918), ":\n ", CommonUtils.getString(932), String.valueOf(addedSearchers), "\n ", CommonUtils.getString(933), String.valueOf(skippedSearchers));
            ScreenUtils.showInfo(CommonUtils.getString(260), CommonUtils.concatFive(message, "\n", speedDialMessage, "\n", searchersMessage));
        }

        mode = 0;
        CommonUtils.showScreen(Browser.instance);
    }

    public final void start(int n) {
        if (!isBusy()) {
            mode = n;
            worker = CommonUtils.startThread(this);
        }
    }

    public final void cancel() {
        cancelled = true;
    }

    public static boolean isBusy() {
        return CommonUtils.bookmarkSaver != null && CommonUtils.bookmarkSaver.mode != 0;
    }

}
