/*
 * Holds a folder listing. Every entry goes into children and also into folders or files, chosen by
 * isDirectory when it is added. remove drops an entry from all three lists, and the getters hand
 * out the live vectors.
 */
package it.medieval.fs.core;

import java.util.Vector;

public class FsFolder {

    protected final FsSource source;
    protected final FilePath path;
    protected final Vector<FsEntry> children;
    protected final Vector<FsEntry> folders;
    protected final Vector<FsEntry> files;

    public FsFolder(FsSource source, FilePath path) {
        this.source = source;
        // Copied, so later edits to the caller's path do not move this folder; null becomes root.
        this.path = FilePath.copyOf(path);
        children = new Vector<>();
        folders = new Vector<>();
        files = new Vector<>();
    }

    public final FsSource getSource() {
        return source;
    }

    public void add(FsEntry entry) {
        if (entry != null) {
            // There is no duplicate check, so adding an entry twice lists it twice.
            children.add(entry);

            if (entry.isDirectory()) {
                folders.add(entry);
            } else {
                files.add(entry);
            }
        }
    }

    public void remove(FsEntry entry) {
        if (entry != null) {
            // Vector.remove uses equals, so one entry matching by source, path and name is removed
            // from each list.
            children.remove(entry);
            folders.remove(entry);
            files.remove(entry);
        }
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }

    public Vector<FsEntry> getChildren() {
        return children;
    }

    public Vector<FsEntry> getFolders() {
        return folders;
    }

    public Vector<FsEntry> getFiles() {
        return files;
    }
}
