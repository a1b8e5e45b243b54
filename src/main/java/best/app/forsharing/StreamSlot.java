/*
 * Hands one input stream for a file transfer between threads, using the slot's own monitor to
 * coordinate them. The stream field has three states: null before open or after releaseStream, a
 * live stream once open succeeds, and EMPTY_STREAM after close, reset or a failed open. getStream
 * and waitForStream block on wait, and open, close, releaseStream and reset each notify one waiter
 * after changing the state.
 */
package best.app.forsharing;

import android.content.Intent;

import it.medieval.fs.core.FsEntry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class StreamSlot {
    // Sentinel marking a slot that was closed or failed to open.
    public static final InputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[1]);
    /**
     * Compared by identity only; getStream returns null instead of handing it out.
     */
    public final String label;
    public final Intent fallbackIntent;
    public final boolean encrypted;
    public final Intent intent;
    public final FsEntry outgoing;
    public final FsEntry incoming;
    public final int requestCode;
    private InputStream stream;

    public StreamSlot(int requestCode, String str, FsEntry outgoing, FsEntry incoming, boolean z, Intent intent, Intent fallbackIntent) {
        this.requestCode = requestCode;
        this.label = str;
        this.outgoing = outgoing;
        this.incoming = incoming;
        this.encrypted = z;
        this.intent = intent;
        this.fallbackIntent = fallbackIntent;
    }

    public final synchronized void close() {
        try {
            try {
                // The shared sentinel is never closed, so it stays usable by every slot.
                if (this.stream != null && this.stream != EMPTY_STREAM) {
                    this.stream.close();
                }
            } catch (Throwable unused) {
            }
        } finally {
            this.stream = EMPTY_STREAM;
            notify();
        }
    }

    public final synchronized boolean releaseStream(InputStream inputStream) {
        boolean z = false;
        try {
            // Only the caller holding the current stream can release it; any other stream leaves
            // the slot unchanged and returns false.
            if (this.stream == inputStream) {
                try {
                    this.stream.close();
                    z = true;
                } finally {
                    // Back to null even if close throws, so a later open can reopen the file.
                    this.stream = null;
                }
            }
        } catch (Throwable unused) {
        } finally {
            notify();
        }
        return z;
    }

    public final synchronized void waitForStream() {
        // Returns at once when no live stream is held; otherwise waits for a single notify and
        // does not recheck the state after waking.
        if (this.stream != null && this.stream != EMPTY_STREAM) {
            try {
                wait();
            } catch (InterruptedException unused) {
            }
        }
    }

    public final synchronized boolean hasStream() {
        // True also for null, so a slot not yet opened counts as having a stream.
        return this.stream != EMPTY_STREAM;
    }

    public final synchronized InputStream getStream() {
        // Waits once for open or close when nothing is opened yet; after waking it may still
        // return null.
        if (this.stream == null) {
            try {
                wait();
            } catch (InterruptedException unused) {
            }
        }
        return this.stream == EMPTY_STREAM ? null : this.stream;
    }

    public final synchronized void reset() {
        try {
            this.stream = EMPTY_STREAM;
        } finally {
            notify();
        }
    }

    public final synchronized boolean open() {
        try {
            if (this.stream == null) {
                // Only opens from the null state; a second open keeps the existing stream, and
                // after close or reset the slot stays empty.
                this.stream = this.outgoing.getSource().openInput(this.outgoing.copyPath(), this.outgoing.getFileName(), this.outgoing.getSize());
            }
        } catch (Throwable unused) {
            this.stream = EMPTY_STREAM;
        } finally {
            notify();
        }
        // True only when a live stream is held.
        return (this.stream == null || this.stream == EMPTY_STREAM) ? false : true;
    }
}
