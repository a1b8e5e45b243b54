/*
 * Deletes thumbnail-cache files from a folder on a background thread, either all of them or only
 * those beyond a byte budget. Both entry points start a CleanupWorker only when runningThread is
 * empty and run under the class lock, and the worker clears that reference when it ends, so these
 * methods never start a second worker while one is registered. The worker lists the folder through
 * the local file provider, skips names that ThumbnailManager does not accept as keys, and removes
 * the rest, swallowing every failure.
 */
package best.app.forsharing;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.obex.filesystem.LocalFileProvider;

import best.app.forsharing.files.sorting.FileComparators;
import best.app.forsharing.thumbnails.ThumbnailManager;

import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public final class CleanupManager {
    /**
     * Holds the active worker, or null when idle; it is set under the class lock and cleared by
     * the worker itself in its finally block.
     */
    private static final AtomicReference<CleanupWorker> runningThread = new AtomicReference<>();

    public static final synchronized void startCleanup(String cleanDir) {
        if (runningThread.get() == null) {
            CleanupWorker worker = new CleanupWorker(cleanDir);
            runningThread.set(worker);
            worker.start();
        }
    }

    /**
     * cleanLimit is the number of bytes of entries to keep; a value of zero or less makes the
     * worker delete nothing.
     */
    public static final synchronized void startTimedCleanup(String cleanDir, long cleanLimit) {
        if (runningThread.get() == null) {
            CleanupWorker worker = new CleanupWorker(cleanDir, cleanLimit);
            runningThread.set(worker);
            worker.start();
        }
    }

    private static final class CleanupWorker extends Thread {
        private final long keepBytes;
        private final boolean limited;
        private final String path;

        @Override
        public final void run() {
            long back = 0L;
            try {
                try {
                    String path = this.path;
                    // An unlimited run needs only a path; a limited run with keepBytes of zero or
                    // less skips all work.
                    if (path != null && (!this.limited || this.keepBytes > 0)) {
                        Vector<FsEntry> files = LocalFileProvider.getInstance().listFolder(new FilePath(path)).getChildren();
                        if (this.limited) {
                            // Sorts by date with the false flag, so which entries survive the keep
                            // loop below depends on this date order.
                            Collections.sort(files, FileComparators.comparatorFor(new SortOrder.SortEntry(SortOrder.SortField.Date, false)));
                        }
                        for (FsEntry fsEntry : files) {
                            if (ThumbnailManager.isValidKey(fsEntry.getName())) {
                                // When limited, entries are kept until their total size passes the limit.
                                if (this.limited && back <= this.keepBytes) {
                                    // Example: keepBytes 100 with sizes 60, 50, 30 keeps 60 (total
                                    // 60) and 50 (total 110), then removes the 30-byte entry, so
                                    // the kept total can pass the limit by one entry; non-key
                                    // files are never counted.
                                    back += fsEntry.getSize();
                                    continue;
                                }
                                try {
                                    fsEntry.getSource().remove(fsEntry.copyPath(), fsEntry.getName());
                                } catch (Throwable unused) {
                                }
                            }
                        }
                    }
                } catch (Throwable unused2) {
                }
            } finally {
                // Runs even after an error, so a later start call can launch a new worker.
                CleanupManager.runningThread.set(null);
            }
        }

        /**
         * keepBytes of -1 is never read because limited is false.
         */
        public CleanupWorker(String cleanDir) {
            this.path = cleanDir;
            this.keepBytes = -1L;
            this.limited = false;
        }

        public CleanupWorker(String cleanDir, long cleanLimit) {
            this.path = cleanDir;
            this.keepBytes = cleanLimit;
            this.limited = true;
        }
    }
}
