import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The Bookmarks page: the entries of the open folder, one a line, folders first.
 */
public final class BookmarkView extends TextRenderer {

    /**
     * The open folder's index in the bookmarks, -1 for the root.
     */
    public int folderId = -1;

    public String path = "/";

    public Vector entries = new Vector();

    public int selected = -1;

    private String message;

    /**
     * Lists the folder at path again from the bookmarks.
     */
    public void build(String path) {
        Vector items = CommonUtils.bookmarks.items;
        this.path = path;
        // This stays -1 when no folder's contents path equals path, as at the root.
        folderId = -1;
        entries = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Object[] entry = (Object[]) items.elementAt(i);
            if (path.equals(entry[9])) {
                entries.addElement(entry);
            } else if (BookmarkList.isFolder(entry) && path.equals(CommonUtils.bookmarks.getPath(i))) {
                folderId = i;
            }
        }
        BookmarkList.sort(entries, true);
        // A message lasts only until the next build.
        message = null;
        layout();
    }

    private void layout() {
        StringBuffer text = new StringBuffer();
        int width = endX - startX - 4;
        if (message != null) {
            text.append(CommonUtils.fitText(message, width, false)).append('\n');
        }
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            // A blank title shows the URL instead.
            String title = CommonUtils.hasText((String) entry[1]) ? (String) entry[1] : (String) entry[0];
            text.append(CommonUtils.fitText(BookmarkList.isFolder(entry) ? CommonUtils.concatThree("[", title, "]") : title, width, false)).append('\n');
        }
        // The scroll position is saved around setContent and put back, so relayout keeps the same
        // top line.
        int first = firstLine;
        setContent(text.toString(), null, path);
        firstLine = first;
    }

    /**
     * scroll is the first line shown, or -1 to scroll just enough to show the entry.
     */
    public void select(int entry, int scroll) {
        selected = entry;
        // When a message is shown it takes the first line, so every entry sits one line lower.
        int line = entry + (message != null ? 1 : 0);
        if (scroll != -1) {
            firstLine = scroll;
        } else if (line < firstLine) {
            // Selecting -1 with no message gives line -1, which is kept at 0.
            firstLine = CommonUtils.max(line, 0);
        } else if (line >= firstLine + visibleLines) {
            firstLine = line - visibleLines + 1;
        }
    }

    /**
     * A line shown above the entries until the next folder is opened.
     */
    public void showMessage(String text, String detail, String note) {
        // A space is added only before a part that is given.
        message = CommonUtils.concatFive(text, detail != null ? " " : null, detail, note != null ? " " : null, note);
        layout();
    }

    public void paintLines(Graphics g, int first) {
        int line = selected + (message != null ? 1 : 0) - first;
        if (selected != -1 && line >= 0 && line < visibleLines) {
            CommonUtils.fillRect(g, startX, startY + line * CommonUtils.fontHeight(0), endX - startX, CommonUtils.fontHeight(0), 0xCCDDFF);
        }
        super.paintLines(g, first);
    }
}
