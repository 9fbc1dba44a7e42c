import java.util.Vector;

/**
 * The bookmarks: entries (Object[]: 0 URL, 1 title, 2 icon PNG, 3 type, 4-8 data, 9 folder path)
 * and the folder open in the Bookmarks page.
 */
public final class BookmarkList {

    public Vector items = new Vector();

    public boolean changed;

    public boolean importIntoFolder;

    public boolean useSelection;

    /**
     * Either one has the view rebuilt on the next repaintView or openFolder; while locked the
     * view's entries are not opened.
     */
    boolean dirty;

    boolean locked;

    public void addEntry(Object[] entry) {
        items.addElement(entry);
        changed = true;
    }

    /**
     * "/" for -1, else the path of the folder's contents.
     */
    public String getPath(int folderId) {
        if (folderId == -1) {
            return "/";
        }
        Object[] folder = (Object[]) items.elementAt(folderId);
        // A folder's contents sit under its own path plus its title and "/": folder "News" at "/"
        // holds the entries whose path is "/News/".
        return CommonUtils.concatThree((String) folder[9], (String) folder[1], "/");
    }

    /**
     * Copies of the entries inside the folder open in the view, at any depth, re-rooted so that
     * the folder's contents sit at "/".
     */
    public Vector getSelection() {
        String path = getPath(Browser.instance.bookmarkView.folderId);
        Vector selection = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Object[] entry = (Object[]) items.elementAt(i);
            // Every entry below the folder, at any depth, has a path starting with the folder's
            // contents path. At the root that path is "/", so every entry is taken.
            if (((String) entry[9]).startsWith(path)) {
                Object[] copy = new Object[entry.length];
                // The array is copied so that re-rooting element 9 leaves the stored entry
                // unchanged. The elements themselves are shared.
                System.arraycopy(entry, 0, copy, 0, entry.length);
                // With path "/News/", an entry at "/News/Sport/" becomes "/Sport/" and one at
                // "/News/" becomes "/".
                copy[9] = CommonUtils.concat("/", ((String) entry[9]).substring(path.length()));
                selection.addElement(copy);
            }
        }
        return selection;
    }

    /**
     * The view shows the folder at path with entry select chosen; repaint also repaints the
     * browser.
     */
    public void openFolder(String path, boolean repaint, int select) {
        BookmarkView view = Browser.instance.bookmarkView;
        view.build(path);
        view.select(select, 0);
        // Opening a folder clears both flags, so repaintView rebuilds again only after a new
        // setDirty or setLocked.
        dirty = false;
        locked = false;
        if (repaint) {
            Browser.instance.repaint();
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * By path, then folders first when asked, then by title.
     */
    public static void sort(Vector list, boolean foldersFirst) {
        Object[] entries = new Object[list.size()];
        list.copyInto(entries);
        // Merge sort keeps entries that compare equal in their existing order.
        mergeSort(entries, new Object[entries.length], 0, entries.length, foldersFirst);
        for (int i = 0; i < entries.length; i++) {
            // The result is written back into the same Vector, so anyone holding the list sees the
            // new order.
            list.setElementAt(entries[i], i);
        }
    }

    private static void mergeSort(Object[] entries, Object[] merged, int from, int to, boolean foldersFirst) {
        if (to - from < 2) {
            return;
        }
        // The unsigned shift gives the right midpoint even when from + to overflows int.
        int middle = (from + to) >>> 1;
        mergeSort(entries, merged, from, middle, foldersFirst);
        mergeSort(entries, merged, middle, to, foldersFirst);
        // The range is copied out first because the merge below overwrites entries in place.
        System.arraycopy(entries, from, merged, from, to - from);
        for (int i = from, left = from, right = middle; i < to; i++) {
            // On a tie the left half goes first, which keeps the sort stable. Once either half
            // runs out, the other one is drained.
            entries[i] = right >= to || left < middle && compare((Object[]) merged[left], (Object[]) merged[right], foldersFirst) <= 0
                    ? merged[left++] : merged[right++];
        }
    }

    private static int compare(Object[] a, Object[] b, boolean foldersFirst) {
        // Entries of fewer than 10 elements have no path, so they count as sharing one.
        int result = a.length > 9 && b.length > 9 ? ((String) a[9]).compareTo((String) b[9]) : 0;
        if (result == 0 && foldersFirst && isFolder(a) != isFolder(b)) {
            result = isFolder(a) ? -1 : 1;
        }
        return result != 0 ? result : ((String) a[1]).toLowerCase().compareTo(((String) b[1]).toLowerCase());
    }

    /**
     * The entries at path into out, each folder followed by its contents, depth first.
     */
    public static Vector flatten(Vector list, Vector out, String path) {
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            // Only direct children of path are taken, and each folder is followed at once by its
            // contents. Every level scans the whole list again.
            if (path.equals(entry[9])) {
                out.addElement(entry);
                if (isFolder(entry)) {
                    flatten(list, out, CommonUtils.concatThree(path, (String) entry[1], "/"));
                }
            }
        }
        return out;
    }

    /**
     * The entries other than the one at skip with the entry's URL and path.
     */
    public static Vector findMatches(Vector list, Object[] entry, int skip) {
        Vector matches = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Object[] other = (Object[]) list.elementAt(i);
            // A skip of -1 leaves no index out.
            if (i != skip && entry[0].equals(other[0]) && entry[9].equals(other[9])) {
                matches.addElement(other);
            }
        }
        return matches;
    }

    public static boolean containsFolder(Vector list, String name, String path) {
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            if (isFolder(entry) && name.equals(entry[1]) && path.equals(entry[9])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFolder(Object[] entry) {
        // An entry whose element 3 is not an Integer is type 0, so it is never a folder.
        int type = CommonUtils.getEntryType(entry);
        return type == 12 || type == 10;
    }
}
