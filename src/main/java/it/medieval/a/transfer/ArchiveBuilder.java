/*
 * Packs a folder tree into a new Zip, GZip or Tar archive, chosen by archiveInfo.device, reporting
 * progress through Task. start opens the writer and walks the tree with addContents, which sends
 * folders to addDirectory and files to addFile, and addDirectory recurses back into addContents.
 * entryPath is the shared cursor for the directory inside the archive: it grows on entering a
 * folder and goUp restores it on leaving. The walk stops at the next check once the task is no
 * longer running.
 */
package it.medieval.a.transfer;

import best.app.forsharing.ConnectionInfo;
import it.medieval.archive.core.ArchiveWriter;
import it.medieval.archive.core.EntryEncoder;
import it.medieval.archive.gzip.GzipWriter;
import it.medieval.archive.tar.TarWriter;
import it.medieval.archive.zip.ZipWriter;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsSource;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;

public final class ArchiveBuilder extends Task {
    private final FilePath archiveParent;
    private final String archiveName;
    private final File archiveFile;
    /**
     * One 32 KB copy buffer reused for every file.
     */
    private final byte[] buffer = new byte[32768];
    private final ConnectionInfo archiveInfo;
    private final FsFolder sourceFolder;
    /**
     * Current directory inside the archive, used as the prefix of each entry name.
     */
    private final FilePath entryPath = new FilePath();
    private final ArchiveWriter writer;

    /**
     * The archive is named after archiveInfo.name in the real folder behind outputPath; if "a.zip"
     * and "[1] a.zip" exist, the loop settles on "[2] a.zip". A device type not listed leaves
     * writer null.
     */
    public ArchiveBuilder(FsFolder srcFolder, ConnectionInfo archiveInfo, FsSource fs, FilePath outputPath) {
        File file;
        int i = -1;
        this.archiveInfo = archiveInfo;
        this.sourceFolder = srcFolder;
        FilePath parent = fs.getRealPath(outputPath);
        // first free file name, numbering duplicates
        do {
            String name;
            i++;
            if (i > 0) {
                name = "[" + Integer.toString(i) + "] " + archiveInfo.name;
            } else {
                name = archiveInfo.name;
            }
            file = new File(parent.toString(), name);
        } while (file.exists());
        this.archiveFile = file;
        ArchiveType type = archiveInfo.device;
        switch (type) {
            case Zip:
                this.writer = new ZipWriter(this.archiveFile);
                break;
            case GZip:
                this.writer = new GzipWriter(this.archiveFile);
                break;
            case Tar:
                this.writer = new TarWriter(this.archiveFile);
                break;
            default:
                this.writer = null;
                break;
        }
        // Folder and name of the chosen file, compared in addFile so the archive is never packed
        // into itself.
        this.archiveParent = new FilePath(this.archiveFile.getParent());
        this.archiveName = this.archiveFile.getName();
    }

    /**
     * Finishes an entry, ignoring null and any failure so cleanup never throws.
     */
    private static final void closeEncoder(EntryEncoder enc) {
        if (enc != null) {
            try {
                enc.finish();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Publishes the folder as the current source with 0 of 1 done, then stores or recurses. Errors
     * while listing or packing are swallowed and goUp still runs afterwards, so one bad folder
     * does not shift the paths of later entries.
     */
    private final void addDirectory(FsEntry f) {
        if (isRunning()) {
            FilePath dirPath = f.copyPath();
            dirPath.appendPath(f.getName());
            try {
                this.entryPath.appendPath(f.getName());
                setDetail(null);
                setSource(this.entryPath);
                setTotalBytes(1);
                setBytesDone(0);
                publish(true);
                try {
                    FsFolder content = f.getSource().listFolder(dirPath);
                    // An empty folder becomes a zero-size entry only for Zip and Tar; for GZip
                    // nothing is written.
                    if (content.isEmpty()) {
                        // empty folders get an entry of their own where the format keeps them
                        if (this.archiveInfo.device == ArchiveType.Zip || this.archiveInfo.device == ArchiveType.Tar) {
                            EntryEncoder enc;
                            try {
                                enc = this.writer.prepareEntry(this.entryPath.toString(), this.archiveInfo.path, 0, f.getLastModified(), 0, 0);
                            } catch (Throwable th) {
                                closeEncoder(null);
                                throw th;
                            }
                            closeEncoder(enc);
                        }
                    } else {
                        addContents(content);
                    }
                } catch (Throwable th2) {
                }
                this.entryPath.goUp();
                setDetail(null);
                setSource(this.entryPath);
                setTotalBytes(1);
                setBytesDone(0);
                publish(true);
            } catch (Throwable th3) {
            }
        }
    }

    /**
     * Folders are packed before files, and both loops stop as soon as the task is stopped.
     */
    private final void addContents(FsFolder prov) {
        for (FsEntry fsEntry : prov.getFolders()) {
            if (!isRunning()) {
                break;
            }
            addDirectory(fsEntry);
        }
        for (FsEntry fsEntry2 : prov.getFiles()) {
            if (!isRunning()) {
                break;
            }
            addFile(fsEntry2);
        }
    }

    private static final void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Returns true only when the whole stream was copied while still running; a failure or stop
     * returns false after closing both the entry and the input.
     */
    private final boolean addFile(FsEntry f) {
        InputStream in = null;
        EntryEncoder enc = null;
        boolean z = false;
        if (isRunning()) {
            FsEntry src = f.getSelf();
            // never pack the archive being written
            if (src.getSource() != LocalFileProvider.getInstance() || !src.copyPath().equals(this.archiveParent) || !src.getName().equals(this.archiveName)) {
                FileName filename = f.getFileName();
                try {
                    // The size is given to the writer up front; when it is zero or negative, the
                    // progress total falls back to in.available().
                    long size = f.getSize();
                    enc = this.writer.prepareEntry(this.entryPath.toString() + filename, this.archiveInfo.path, size, f.getLastModified(), (this.archiveInfo.priority << 16) | 8, this.archiveInfo.version);
                    in = f.getSource().openInput(f.copyPath(), f.getFileName(), size);
                    int total = (int) size;
                    if (total <= 0) {
                        total = in.available();
                    }
                    long done = 0;
                    setDetail(filename);
                    setSource(this.entryPath);
                    setBytesDone(0);
                    setTotalBytes((long) total);
                    publish(true);
                    // Each chunk is written straight to the entry and progress is published
                    // unforced, so the listener throttle applies.
                    while (isRunning()) {
                        int read = in.read(this.buffer);
                        if (read <= 0) {
                            break;
                        }
                        enc.write(this.buffer, 0, read);
                        done += (long) read;
                        setBytesDone(done);
                        publish(false);
                    }
                    if (isRunning()) {
                        z = true;
                    }
                } catch (Throwable th) {
                    closeEncoder(enc);
                    closeQuietly(in);
                    return z;
                }
                closeEncoder(enc);
                closeQuietly(in);
            }
        }
        return z;
    }

    @Override
    public final boolean start(TaskListener listener) {
        boolean z = false;
        if (!super.start(listener)) {
            return false;
        }
        setStatus(null);
        try {
            this.writer.open();
            addContents(this.sourceFolder);
        } catch (Throwable th) {
            return z;
        }
        setStatus("");
        setDetail(null);
        setSource(null);
        setTotalBytes(0);
        setBytesDone(0);
        publish(true);
        try {
            this.writer.close();
            z = true;
        } catch (Throwable th2) {
        }
        return z;
    }

    /**
     * Name of the archive file actually created, including any "[n] " prefix.
     */
    public final String snapshot() {
        return this.archiveFile.getName();
    }
}
