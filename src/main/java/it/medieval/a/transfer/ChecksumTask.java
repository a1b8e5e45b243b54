/*
 * Runs one of two jobs on a single entry through the Task progress fields. For a folder,
 * countItems walks the tree recursively, summing files, subfolders and positive sizes, and
 * snapshot publishes the counts. For a file, computeChecksums reads it once, feeding SHA-1, MD5
 * and CRC32 together, and publishes the hex digests in the summary, detail and source fields.
 */
package it.medieval.a.transfer;

import it.medieval.archive.zip.ArchiveHashes;
import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.lib.io.Deserializer;
import it.medieval.util.io.HexUtils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

public final class ChecksumTask extends Task {
    /**
     * Running totals for a folder, shared across the recursion of countItems.
     */
    private long fileCount;
    private long folderCount;
    private long totalSize;
    /**
     * Bytes hashed so far, in 256-byte units.
     */
    private long checksumProgress;
    public final FsEntry item;
    public final boolean isFile;
    public final boolean isFolder;

    /**
     * start checks isFolder first.
     */
    public ChecksumTask(FsEntry item) {
        this.item = item;
        boolean z = false;
        this.isFile = item != null ? item.isFile() : false;
        if (item != null) {
            z = item.isDirectory();
        }
        this.isFolder = z;
    }

    /**
     * Example: 2 folders and 5 files give (2 << 32) | 5 = 8589934597. Publishing is forced only
     * once status is non-null, so updates during counting are throttled while the final one is
     * not.
     */
    private final void snapshot() {
        // folder count in the high 32 bits, file count in the low ones
        setTotalBytes((this.folderCount << 32) | this.fileCount);
        setBytesDone(this.totalSize);
        publish(getStatus() != null);
    }

    /**
     * Counts a folder's files before recursing into its subfolders, publishing in between. The
     * starting entry itself is not counted, sizes of zero or less add nothing, and a folder that
     * cannot be listed is skipped.
     */
    private final void countItems(FsEntry dir) {
        if (isRunning()) {
            FsFolder content = null;
            try {
                content = dir.getSource().listFolder(dir.copyPathWithName());
            } catch (Throwable th) {
            }
            if (content != null && isRunning()) {
                for (FsEntry file : content.getFiles()) {
                    try {
                        this.fileCount += 1;
                        if (!isRunning()) {
                            break;
                        }
                        long size = file.getSize();
                        if (size > 0) {
                            this.totalSize = size + this.totalSize;
                        }
                    } catch (Throwable th) {
                    }
                }
                if (isRunning()) {
                    snapshot();
                    for (FsEntry folder : content.getFolders()) {
                        this.folderCount += 1;
                        countItems(folder);
                    }
                }
            }
        }
    }

    private final void computeChecksums(FsEntry src) {
        InputStream in = null;
        if (isRunning()) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                CRC32 crc32 = new CRC32();
                byte[] buf = new byte[16384];
                if (isRunning()) {
                    in = src.getSource().openInput(src.copyPath(), src.getFileName(), src.getSize());
                    while (isRunning()) {
                        int k = in.read(buf);
                        if (k <= 0) {
                            break;
                        }
                        sha1.update(buf, 0, k);
                        md5.update(buf, 0, k);
                        crc32.update(buf, 0, k);
                        // progress is counted in units of 256 bytes
                        this.checksumProgress += ((long) k) >>> 8;
                        setBytesDone(this.checksumProgress);
                        publish(false);
                    }
                } else {
                    in = null;
                }
                if (isRunning()) {
                    // When this yields null the two extra hashes stay empty strings.
                    ArchiveHashes archiveHash = (ArchiveHashes) Deserializer.read(in, ArchiveHashes.class);
                    String firsthash = "";
                    String secondhash = "";
                    if (archiveHash != null) {
                        firsthash = HexUtils.bytesToHex(archiveHash.getFirstHash());
                        secondhash = HexUtils.bytesToHex(archiveHash.getSecondHash());
                    }
                    String md5hash = HexUtils.bytesToHex(md5.digest());
                    String shahash = HexUtils.bytesToHex(sha1.digest());
                    String crchash = HexUtils.toHex(crc32.getValue());
                    // Two results per field, split by a newline: CRC32 with the first archive
                    // hash, MD5 with the second, and SHA-1 alone in the source path. Empty status
                    // marks success.
                    setSummary(new FileName(crchash + "\n" + firsthash));
                    setDetail(new FileName(md5hash + "\n" + secondhash));
                    setSource(new FilePath(shahash));
                    setStatus("");
                    publish(true);
                }
            } catch (Throwable th) {
                // Status "none" tells the listener that hashing failed.
                setStatus("none");
                publish(true);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable th2) {
                    }
                }
            }
        }
    }

    @Override
    public final boolean start(TaskListener listener) {
        if (!super.start(listener)) {
            return false;
        }
        if (!(this.item == null || (!this.isFile && !this.isFolder))) {
            if (this.isFolder) {
                setStatus(null);
                countItems(this.item);
                setStatus("");
                snapshot();
            } else if (this.isFile) {
                setStatus(null);
                computeChecksums(this.item);
            }
        }
        return true;
    }
}
