package it.medieval.lib.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A growing in-memory output stream whose bytes can be read back or edited in place.
 */
public class ByteBuffer extends ByteArrayOutputStream {
	
	public ByteBuffer() {
		super();
	}
	
	public ByteBuffer(final int size) {
		super(size);
	}
	
	/**
	 * Hands out the live array, not a copy: edits change the buffer, and only the first size()
	 * bytes are data.
	 */
	@Override
	public synchronized byte[] toByteArray() {
		return this.buf;
	}
	
	/**
	 * Reads the first size() bytes of the live array.
	 */
	public synchronized InputStream toInputStream() {
		return new ByteArrayInputStream(this.buf, 0, this.count);
	}
	
}
