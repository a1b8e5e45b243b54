/*
 * Abstract base for one listed item, file or folder. It records the item's source, its containing
 * folder, that folder's path, its name and a format tag, and subclasses supply the attributes. The
 * name's hash is cached case-insensitively and refreshed by setName. Equality compares source,
 * path and name exactly, so equal entries always share a hash. copyPathWithName joins the folder
 * path and the name into the item's full path.
 */
package it.medieval.fs.core;

public abstract class FsEntry {

    protected final FsSource source;
    protected final FsFolder parent;
    protected final FormatType type;
    /**
     * The containing folder's path, stored as the object passed in rather than a copy, so
     * setPathSegment also changes it for anyone else holding that object.
     */
    protected final FilePath path;
    protected String name;
    /**
     * Always hashKey of name, and must be updated whenever name changes.
     */
    private int hash;

    public FsEntry(FsSource source, FsFolder parent, FilePath path, String name) {
        this(source, parent, path, name, FormatType.DEFAULT);
    }

    public FsEntry(FsSource source, FsFolder parent, FilePath path, String name, FormatType type) {
        this.source = source;
        this.parent = parent;
        this.type = type != null ? type : FormatType.DEFAULT;
        this.path = path != null ? path : new FilePath();
        this.name = name != null ? name : "";
        hash = hashKey(this.name);
    }

    // Case-insensitive hash of a name
    public static final int hashKey(String name) {
        // Lower-casing first makes "Readme" and "README" share a hash; null maps to 0.
        return name != null ? name.toLowerCase().hashCode() : 0;
    }

    protected static final boolean sameEntry(final FsEntry left, final FsEntry right) {
        // The name comparison is case-sensitive. Both entries need a non-null source, because
        // source.equals is called.
        return left.source.equals(right.source) && left.path.equals(right.path) && left.name.equals(right.name);
    }

    /**
     * True when the entry is a file.
     */
    public abstract boolean isFile();

    public final FsSource getSource() {
        return source;
    }

    public boolean setPathSegment(String segment, int position) {
        return path.setSegment(segment, position);
    }

    public final FilePath copyPath() {
        // Returns a fresh FilePath, so callers can edit it without touching this entry.
        return new FilePath(path);
    }

    public boolean setName(String newName) {
        boolean success;

        if (newName != null) {
            // The hash is recomputed together with the name so the two stay in step. null is
            // refused and leaves both unchanged.
            hash = hashKey(newName);
            name = newName;
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    public final String getName() {
        return name;
    }

    public final int getNameHash() {
        return hash;
    }

    public final FileName getFileName() {
        return new FileName(name);
    }

    public final FormatType getType() {
        return type;
    }

    public abstract boolean isDirectory();

    public abstract long getSize();

    public abstract long getLastModified();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    /**
     * True when the entry can be deleted.
     */
    public abstract boolean canDelete();

    public abstract boolean isSymlink();

    public FsEntry getSelf() {
        return this;
    }

    public final FilePath copyPathWithName() {
        final FilePath filePath = copyPath();

        // Example: path "a/b" and name "c" give "a/b/c", and an empty name leaves the folder path
        // alone.
        filePath.appendPath(name);

        return filePath;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;

        if (obj == this) {
            result = true;
        } else if (obj != null && obj instanceof FsEntry) {
            result = sameEntry(this, (FsEntry) obj);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }
}
