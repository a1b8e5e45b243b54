/*
 * Presents a GET transfer as an InputStream. It starts with the chunk already received and fetches
 * each later chunk from the session when the inherited buffer runs dry, until the session returns
 * null.
 */
package it.medieval.obex.client;

import it.medieval.obex.ObexSession;
import it.medieval.lib.io.ChunkedInputStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ObexInputStream
				extends ChunkedInputStream {
	private final AtomicBoolean closed = new AtomicBoolean();
	
	private final ObexSession connection;
	
	private final int totalLength;
	
	public ObexInputStream(final ObexSession session, final byte[] firstChunk) {
		super();
		
		if (session == null) {
			throw new NullPointerException("OBEX client instance is null.");					
		}
				
		if (firstChunk == null) {
			throw new NullPointerException("First data buffer is null.");
		}
			
		this.connection = session;
		// Read once at creation; a negative value makes available report -1.
		this.totalLength = this.connection.getTotalLength();
		this.buffer = firstChunk;
		this.limit = this.buffer.length;
	}
	
	private final synchronized void closeStream() throws IOException {
		super.close();
		
		this.buffer = null;		
							
		try {
			this.connection.endOperation();
		}
		catch (Exception error) {
			throw new IOException("Can't close this OBEX_InputStream.\n\nReason:\n" + error.getMessage());
		}
	}

	@Override
	public final int available() {
		// Bytes left are the announced total minus the bytes read so far; the result is -1 once
		// exhausted or when no total is known.
		return ((!this.isExhausted()) && (this.totalLength >= 0) ?
				(this.totalLength - 
				 this.getReadCount()) : -1);
	}

	@Override
	protected final boolean fillBuffer() throws IOException {
		boolean filled = false;
		
		if (!this.isExhausted()) {						
			try {
				this.position = 0;
				
				// A null chunk marks the end: exhausted is set and limit becomes -1.
				this.buffer = this.connection.getNextChunk();
								
				if (this.buffer == null) {
					this.exhausted = true;
					this.limit = -1;
				}
				else {
					this.limit = this.buffer.length;
					filled = true;
				}
			}
			catch (Exception error) {
				throw new IOException(
							"Can't consume additional bytes from Bluetooth layer." + 
							"\n\n" +
							"Reason:" +
							"\n" + 
							error.getMessage());
			}
		}
		
		return filled;
	}
	
	@Override
	public final void close() throws IOException {
		// The flag makes close act only once; it aborts the operation on the session before
		// closing the stream and ending the operation.
		if (!this.closed.getAndSet(true)) {
			this.connection.abort();
			this.closeStream();			
		}
	}

}
