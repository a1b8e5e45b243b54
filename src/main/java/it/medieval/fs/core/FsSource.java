/*
 * Abstract contract for a file backend. Each operation takes a folder FilePath and, where needed,
 * an item name. FsNavigator treats a null FsFolder from listFolder as a failed load, and its close
 * closes every stacked source.
 */
package it.medieval.fs.core;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FsSource implements Closeable {

    private boolean open = false;

    protected FsSource() {
    }

    public abstract FsFolder listFolder(FilePath path);

    public FsSource getSelf() {
        return this;
    }

    public abstract InputStream openInput(FilePath path, FileName name, long offset) throws Exception;

    public abstract OutputStream openOutput(FilePath path, FileName name, FormatType type, long startDate, long endDate) throws Exception;

    public abstract boolean createFolder(FilePath path, String folderName) throws Exception;

    public abstract boolean rename(FilePath path, String currentName, String newName) throws Exception;

    public abstract FilePath getRealPath(FilePath path);

    public abstract boolean remove(FilePath path, String itemName) throws Exception;

    public abstract boolean isFolder(FilePath path);

    /**
     * FsNavigator.isWritable uses this to check its current location.
     */
    public abstract boolean isWritable(FilePath path);
}
