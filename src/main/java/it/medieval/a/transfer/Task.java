/*
 * Base for background jobs that report progress: subclasses set status, source, detail, summary
 * and byte counts under the object lock, and publish copies them into a TransferSpec for the
 * TaskListener. start stores the listener and sets the running flag; stop only clears it, and
 * subclasses poll isRunning to end their loops.
 */
package it.medieval.a.transfer;

import android.os.SystemClock;
import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FilePath;

import java.util.concurrent.atomic.AtomicLong;

public class Task {
    private long bytesDone;
    private FileName detail;
    private TaskListener listener;
    /**
     * Times of the last progress and summary callbacks; starting at 0 lets the first unforced
     * publish through.
     */
    private AtomicLong lastProgress = new AtomicLong();
    private AtomicLong lastSummary = new AtomicLong();
    private boolean running;
    private String status;
    private FilePath source;
    private FileName summary;
    private FilePath targetPath;
    private long totalBytes;

    protected Task() {
    }

    /**
     * Reads all fields under one lock so the listener sees a consistent set.
     */
    private final synchronized TransferSpec snapshot() {
        return new TransferSpec(this.status, this.source, this.detail, this.targetPath, this.summary, this.bytesDone, this.totalBytes);
    }

    protected final synchronized void setBytesDone(long bytes) {
        this.bytesDone = bytes;
    }

    protected final synchronized void setDetail(FileName details) {
        this.detail = details;
    }

    protected final synchronized void setSource(FilePath source) {
        this.source = source;
    }

    protected final synchronized void setStatus(String status) {
        this.status = status;
    }

    // Progress goes out at most every 250 ms, the summary every second, unless forced.
    protected final void publish(boolean force) {
        // When both callbacks are due, they receive the same snapshot object.
        if (this.listener != null) {
            TransferSpec snapshot = null;
            if (force || SystemClock.elapsedRealtime() - this.lastProgress.get() > 250) {
                TaskListener l = this.listener;
                snapshot = snapshot();
                l.onProgress(snapshot);
                this.lastProgress.set(SystemClock.elapsedRealtime());
            }
            if (force || SystemClock.elapsedRealtime() - this.lastSummary.get() > 1000) {
                TaskListener l2 = this.listener;
                if (snapshot == null) {
                    snapshot = snapshot();
                }
                l2.onSummary(snapshot);
                this.lastSummary.set(SystemClock.elapsedRealtime());
            }
        }
    }

    /**
     * Refuses a second start while running; after stop it may start again with a new listener.
     */
    public boolean start(TaskListener taskListener) {
        if (isRunning()) {
            return false;
        }
        setRunning(true);
        this.listener = taskListener;
        return true;
    }

    public final void stop() {
        setRunning(false);
    }

    protected final synchronized void setTotalBytes(long tb) {
        this.totalBytes = tb;
    }

    protected final synchronized void setSummary(FileName summary) {
        this.summary = summary;
    }

    protected final synchronized void setRunning(boolean running) {
        this.running = running;
    }

    public final synchronized String getStatus() {
        return this.status;
    }

    protected final synchronized boolean isRunning() {
        return this.running;
    }
}
