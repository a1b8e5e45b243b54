/*
 * Presents an entry inside the virtual file system under its own owner, parent, path and name,
 * while all attribute queries and getSelf are answered by the wrapped entry.
 */
package it.medieval.a.e.virtual;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;

/* Entry shown by the virtual file system; its attributes come from the wrapped entry. */
public final class DelegatingItem extends FsEntry {
    /**
     * Holds the unwrapped entry, because the constructor stores source.getSelf(), so wrapping a
     * DelegatingItem again points at its target rather than building a chain.
     */
    private final FsEntry target;

    public DelegatingItem(FsEntry source, FsSource owner, FsFolder parent, FilePath path, String name, FormatType format) {
        super(owner, parent, path, name, format);
        this.target = source.getSelf();
    }

    /**
     * Returns the target, not this wrapper, which is how callers reach the real entry and its
     * source.
     */
    @Override
    public final FsEntry getSelf() {
        return this.target;
    }

    @Override
    public final boolean isFile() {
        return this.target.isFile();
    }

    @Override
    public final boolean isDirectory() {
        return this.target.isDirectory();
    }

    @Override
    public final long getSize() {
        return this.target.getSize();
    }

    @Override
    public final long getLastModified() {
        return this.target.getLastModified();
    }

    @Override
    public final boolean canRead() {
        return this.target.canRead();
    }

    @Override
    public final boolean canWrite() {
        return this.target.canWrite();
    }

    @Override
    public final boolean isHidden() {
        return this.target.isHidden();
    }

    @Override
    public final boolean canDelete() {
        return this.target.canDelete();
    }

    @Override
    public final boolean isSymlink() {
        return this.target.isSymlink();
    }
}
