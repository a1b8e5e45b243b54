package it.medieval.lib.io;

/**
 * In-memory output stream, the same as ByteBuffer.
 */
public final class MemoryBuffer extends ByteBuffer {
	
	public MemoryBuffer() {
		super();
	}
	
	public MemoryBuffer(final int size) {
		super(size);
	}
	
}
