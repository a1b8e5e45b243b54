/*
 * Exposes the children of one folder as a flat virtual root, each wrapped in a DelegatingItem
 * under a unique label, and forwards path operations to the source holding the real entry. A
 * path's first segment picks a root item by label and the remaining segments are appended to that
 * item's real path; a null or root path instead falls back to a root label lookup by name. After a
 * real rename or removal succeeds, collectMatches fills the two match lists, relocateMatches or
 * removeMatchedItems updates the root items, and clearMatches empties the lists. The same update
 * runs on the wrapped folder's source when that is also a VirtualFileSystem.
 */
package it.medieval.a.e.virtual;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class VirtualFileSystem extends FsSource {
    /**
     * Root items whose entry is exactly the changed entry; pathMatches holds those at or below it.
     */
    private final ArrayList<DelegatingItem> exactMatches = new ArrayList<>();
    private final FsSource baseSource;
    /**
     * Label to root item; placeItem keeps labels unique, so a path's first segment finds one item.
     */
    private final HashMap<String, DelegatingItem> itemsByName = new HashMap<>();
    /**
     * Both match lists in one array so removeMatchedItems can walk them with a single loop.
     */
    private final ArrayList<DelegatingItem>[] matchLists;
    private final ArrayList<DelegatingItem> pathMatches = new ArrayList<>();
    private final FsFolder virtualRoot;
    private final FsFolder rootFolder;

    /**
     * Result of resolving a path: the root item, its real entry and the real path to hand to that
     * entry's source.
     */
    private static final class Resolved {
        public final FilePath path;
        public final FsEntry source;
        public final DelegatingItem wrapper;

        public Resolved(DelegatingItem wrapper, FsEntry source, FilePath path) {
            this.wrapper = wrapper;
            this.source = source;
            this.path = path;
        }
    }

    @SuppressWarnings("unchecked")
    public VirtualFileSystem(FsFolder rootFolder) {
        // getSelf of this file system therefore reports the source underneath, not the virtual
        // layer.
        this.baseSource = rootFolder.getSource().getSelf();
        this.rootFolder = rootFolder;
        this.virtualRoot = new FsFolder(this, null);
        this.matchLists = new ArrayList[]{this.exactMatches, this.pathMatches};
        for (FsEntry entry : rootFolder.getChildren()) {
            placeItem(entry, null);
        }
    }

    /**
     * Returns null for a null or empty name and throws when no root item has that label; the path
     * returned omits the entry's name, which callers pass separately.
     */
    private final synchronized Resolved findByItemName(String itemName) throws Exception {
        Resolved resolved;
        resolved = null;
        if (itemName != null) {
            if (itemName.length() > 0) {
                DelegatingItem item = this.itemsByName.get(itemName);
                if (item != null) {
                    FsEntry source = item.getSelf();
                    resolved = new Resolved(item, source, source.copyPath());
                } else {
                    throw new Exception("SearchFileSystem->findByItemname) Can't find virtual item at root level!");
                }
            }
        }
        return resolved;
    }

    /**
     * Index 0 gives the plain name; index 2 for "a.txt" gives "[2] a.txt".
     */
    private static final String uniqueLabel(FsEntry source, int duplicateIndex) {
        return duplicateIndex > 0 ? "[" + Integer.toString(duplicateIndex) + "] " + source.getName() : source.getName();
    }

    /**
     * With existing null a new item is created and added to the virtual root; otherwise existing
     * is relabelled in place, and its old label is dropped first so it can keep that label if
     * still free. Example: with "a.txt" and "[1] a.txt" taken, the loop settles on "[2] a.txt".
     */
    private final void placeItem(FsEntry source, DelegatingItem existing) {
        DelegatingItem toPlace;
        if (existing != null) {
            this.itemsByName.remove(existing.getName());
        }
        int dup = 0;
        String label = uniqueLabel(source, 0);
        while (true) {
            if (!this.itemsByName.containsKey(label)) {
                break;
            }
            dup++;
            label = uniqueLabel(source, dup);
        }
        if (existing == null) {
            toPlace = new DelegatingItem(source, this, this.virtualRoot, null, label, source.getType());
            this.virtualRoot.add(toPlace);
        } else {
            existing.setName(label);
            toPlace = existing;
        }
        this.itemsByName.put(label, toPlace);
    }

    /**
     * The first segment must label a root folder; "Music/rock" with "Music" wrapping a real folder
     * yields that folder's full path plus "rock". Errors leave through sneakyThrow, since this
     * method declares no checked exception.
     */
    private final synchronized Resolved findByPath(FilePath filepath) {
        try {
            Resolved resolved;
            resolved = null;
            if (!(filepath == null || filepath.isRoot())) {
                String[] ary = filepath.getSegments();
                DelegatingItem item = this.itemsByName.get(ary[0]);
                if (item == null) {
                    throw new Exception("SearchFileSystem->findByPathname) Can't find virtual folder at root level!");
                } else if (!item.isDirectory()) {
                    throw new Exception("SearchFileSystem->findByPathname) The item found is not a folder!");
                } else {
                    FsEntry source = item.getSelf();
                    FilePath path = source.copyPathWithName();
                    for (int n = 1; n < ary.length; n++) {
                        path.appendPath(ary[n]);
                    }
                    resolved = new Resolved(item, source, path);
                }
            }
            return resolved;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The root lists the virtual root with an empty current path; deeper folders are listed by the
     * real source. Each child gets a fresh DelegatingItem placed at the virtual folder path under
     * the child's own name.
     */
    @Override
    public final FsFolder listFolder(FilePath folder) {
        Resolved resolved = findByPath(folder);
        FsFolder contents = null;
        if (resolved == null) {
            folder = null;
        }
        FsFolder src = resolved == null ? this.virtualRoot : resolved.source.getSource().listFolder(resolved.path);
        if (src != null) {
            FilePath current = new FilePath(folder);
            FsFolder result2 = new FsFolder(this, current);
            for (FsEntry entry : src.getChildren()) {
                result2.add(new DelegatingItem(entry, this, result2, current, entry.getName(), entry.getType()));
            }
            contents = result2;
        }
        return contents;
    }

    @Override
    public final FsSource getSelf() {
        return this.baseSource;
    }

    /**
     * At the root, filename is a label, so it is swapped for the real file name before forwarding;
     * null means nothing resolved.
     */
    @Override
    public final InputStream openInput(FilePath filepath, FileName filename, long totalBytes) throws Exception {
        Resolved resolved = findByPath(filepath);
        if (resolved == null) {
            resolved = findByItemName(filename.toString());
            if (resolved != null) {
                filename = resolved.source.getFileName();
            }
        }
        return resolved == null ? null : resolved.source.getSource().openInput(resolved.path, filename, totalBytes);
    }

    /**
     * Resolves like openInput, so a root-level target is written under the real file name.
     */
    @Override
    public final OutputStream openOutput(FilePath path, FileName filename, FormatType format, long totalBytes, long lastModified) throws Exception {
        Resolved resolved = findByPath(path);
        if (resolved == null && (resolved = findByItemName(filename.toString())) != null) {
            filename = resolved.source.getFileName();
        }
        return resolved == null ? null : resolved.source.getSource().openOutput(resolved.path, filename, format, totalBytes, lastModified);
    }

    // Collects root items that are the changed entry itself or lie below it.
    protected final synchronized void collectMatches(FsSource parent, FilePath path, String name) {
        clearMatches();
        FilePath target = path.copy();
        target.appendPath(name);
        for (DelegatingItem item : this.itemsByName.values()) {
            FsEntry entry = item.getSelf();
            if (parent == entry.getSource()) {
                FilePath itemPath = entry.copyPath();
                if (itemPath.startsWithPath(target)) {
                    this.pathMatches.add(item);
                }
                if (path.equals(itemPath) && name.equalsIgnoreCase(entry.getName())) {
                    this.exactMatches.add(item);
                }
            }
        }
    }

    @Override
    public final boolean createFolder(FilePath filepath, String name) throws Exception {
        Resolved resolved = findByPath(filepath);
        return resolved == null ? false : resolved.source.getSource().createFolder(resolved.path, name);
    }

    @Override
    public final boolean rename(FilePath filepath, String name, String newName) throws Exception {
        Resolved resolved = findByPath(filepath);
        if (resolved == null) {
            resolved = findByItemName(name);
            if (resolved != null) {
                name = resolved.source.getName();
            }
        }
        if (resolved == null || !resolved.source.getSource().rename(resolved.path, name, newName)) {
            return false;
        }
        renameItem(resolved.source.getSource(), resolved.path, name, newName);
        return true;
    }

    @Override
    public final FilePath getRealPath(FilePath filepath) {
        FilePath filepath2;
        try {
            filepath2 = findByPath(filepath).path;
        } catch (Throwable th) {
            filepath2 = null;
        }
        return filepath2;
    }

    protected final synchronized void clearMatches() {
        this.exactMatches.clear();
        this.pathMatches.clear();
    }

    /**
     * Matches of the outer layer are collected alongside this one's and removed first, so both
     * layers drop the deleted entry and everything under it.
     */
    protected final synchronized void deleteItem(FsSource parent, FilePath path, String name) {
        VirtualFileSystem src;
        if (this.rootFolder.getSource() instanceof VirtualFileSystem) {
            src = (VirtualFileSystem) this.rootFolder.getSource();
        } else {
            src = null;
        }
        if (src != null) {
            src.collectMatches(parent, path, name);
        }
        collectMatches(parent, path, name);
        if (src != null) {
            src.removeMatchedItems();
        }
        removeMatchedItems();
        if (src != null) {
            src.clearMatches();
        }
        clearMatches();
    }

    @Override
    public final boolean remove(FilePath filepath, String name) throws Exception {
        Resolved resolved = findByPath(filepath);
        if (resolved == null) {
            resolved = findByItemName(name);
            if (resolved != null) {
                name = resolved.source.getName();
            }
        }
        if (resolved == null || !resolved.source.getSource().remove(resolved.path, name)) {
            return false;
        }
        deleteItem(resolved.source.getSource(), resolved.path, name);
        return true;
    }

    /**
     * depth comes from the parent path and tells relocateMatches which segment of the paths below
     * to replace.
     */
    protected final synchronized void renameItem(FsSource parent, FilePath path, String oldName, String newName) {
        VirtualFileSystem src;
        if (this.rootFolder.getSource() instanceof VirtualFileSystem) {
            src = (VirtualFileSystem) this.rootFolder.getSource();
        } else {
            src = null;
        }
        if (src != null) {
            src.collectMatches(parent, path, oldName);
        }
        collectMatches(parent, path, oldName);
        int depth = path.getDepth();
        if (src != null) {
            src.relocateMatches(newName, depth);
        }
        relocateMatches(newName, depth);
        if (src != null) {
            src.clearMatches();
        }
        clearMatches();
    }

    /**
     * Exact matches take the new name on their real entry and are relabelled through placeItem,
     * which numbers the label if another item already has it; entries below only get the segment
     * at depth replaced.
     */
    protected final synchronized void relocateMatches(String name, int depth) {
        for (DelegatingItem item : this.exactMatches) {
            FsEntry wrapped = item.getSelf();
            wrapped.setName(name);
            placeItem(wrapped, item);
        }
        for (DelegatingItem item2 : this.pathMatches) {
            item2.getSelf().setPathSegment(name, depth);
        }
    }

    @Override
    public final boolean isFolder(FilePath filepath) {
        try {
            Resolved resolved = findByPath(filepath);
            return resolved == null ? false : resolved.source.getSource().isFolder(resolved.path);
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public final boolean isWritable(FilePath filepath) {
        try {
            Resolved resolved = findByPath(filepath);
            return resolved == null ? false : resolved.source.getSource().isWritable(resolved.path);
        } catch (Throwable th) {
            return false;
        }
    }

    @Override
    public final void close() {
    }

    protected final synchronized void removeMatchedItems() {
        // Removing from both the label map and the virtual root hides the items from later lookups
        // and root listings.
        for (ArrayList<DelegatingItem> items : this.matchLists) {
            for (DelegatingItem item : items) {
                this.itemsByName.remove(item.getName());
                this.virtualRoot.remove(item);
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original Throwable escape; the RuntimeException return type
        // only allows writing throw sneakyThrow(th).
        throw (T) thrown;
    }
}
