package it.medieval.lib.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream served from a buffer that subclasses fill one chunk at a time: bytes from position
 * up to limit are unread, and fillBuffer is called whenever position reaches limit.
 */
public abstract class ChunkedInputStream extends InputStream {
	protected byte[] buffer;
	
	protected int limit;
	
	protected int position;
	
	protected boolean exhausted;
	
	private int readCount;
	
	/**
	 * Loads the next chunk into buffer, position and limit. Returns false when no more data comes.
	 */
	protected abstract boolean fillBuffer() throws IOException;
	
	public final boolean isExhausted() {
		return this.exhausted;
	}
	
	public final int getReadCount() {
		return this.readCount;
	}
	
	// Refills until unread bytes are there (a chunk may be empty); false at the end of data.
	private final boolean ensureData() throws IOException {
		while (this.position >= this.limit) {
			if (!this.fillBuffer()) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public int read() throws IOException {
		if (!this.ensureData()) {
			return -1;
		}
		
		this.readCount++;
		
		return (this.buffer[this.position++] & 0xFF);
	}
	
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		if (len <= 0) {
			return 0;
		}
		
		if (!this.ensureData()) {
			return -1;
		}
		
		final int count = Math.min(len, this.limit - this.position);
		
		System.arraycopy(this.buffer, this.position, b, off, count);
		this.position += count;
		this.readCount += count;
		
		return count;
	}
	
}
