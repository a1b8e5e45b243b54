/*
 * Presents a PUT transfer as an OutputStream. Writes collect in a buffer that holds one block, and
 * each full block is sent with putBytes. close sends any remainder, finishes the PUT and ends the
 * operation.
 */
package it.medieval.obex.client;

import it.medieval.obex.ObexSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ObexOutputStream
				extends OutputStream {
	private final AtomicBoolean closed = new AtomicBoolean();
	
	private final ObexSession connection;
	
	private final int payloadSize;
	
	private final byte[] buffer;		

	private int pendingCount;
	
	public ObexOutputStream(final ObexSession session,
						    final int payloadSize) {
		super();
		
		if (session == null) {
			throw new NullPointerException("OBEX client instance is null.");					
		}
		
		// A non-positive block size is rejected, since the buffer could never hold a byte.
		if (payloadSize <= 0) {
			throw new NullPointerException("Payload stock data is too low.");
		}
			
		this.payloadSize = payloadSize;
		this.connection = session;
		this.buffer = new byte[this.payloadSize];
	}

	@Override
	public final void close() throws IOException {
		super.close();
		
		// Runs once. endOperation is attempted even when flush or finishPut fails, and its own
		// errors are dropped so that the earlier error is the one reported.
		if (!this.closed.getAndSet(true)) {
			try {
				this.flush();							
				this.connection.finishPut();
			}
			catch (Exception error) {
				throw new IOException("Can't close this OBEX_OutputStream.\n\nReason:\n" + error.getMessage());
			}
			finally {
				try {
					this.connection.endOperation();
				}
				catch (Throwable ignore) {
				}
			}
		}
	}

	@Override
	public final void flush() throws IOException {
		if (this.pendingCount > 0) {
			try {
				// A false result from putBytes ends the flush with an exception.
				if (!this.connection.putBytes(this.buffer, 0, this.pendingCount)) {
					throw new Exception("PUT operation aborted by user or cancelled by server.");
				}										
			}
			catch (Exception error) {
				throw new IOException("Can't flush this OBEX_OutputStream.\n\nReason:\n" + error.getMessage());
			}
			finally {
				// The count is cleared even on failure, so an unsent block is discarded, not
				// retried.
				this.pendingCount = 0;
			}							
		}
	}

	@Override
	public final void write(final int b) throws IOException {
		this.write(new byte[] {
									(byte) b
							  });
	}

	@Override
	public final void write(final byte[] b) throws IOException {
		if (b != null) {
			this.write(b, 0, b.length);
		}
	}

	@Override
	public final void write(final byte[] b,
							final int off, 
							final int len) throws IOException {		
		// Copies in pieces that fill the buffer; e.g. with a 100-byte block and 70 bytes pending,
		// a 50-byte write copies 30, sends the full block, then keeps 20 pending.
		int rest = len;
		int offset = off;
		
		while (rest > 0) {
			try {
				int blockSize = (this.payloadSize - this.pendingCount);
				
				if (rest <= blockSize) {
					blockSize = rest;
				}				
									
				System.arraycopy(b, offset, this.buffer, this.pendingCount, blockSize);
				
				this.pendingCount += blockSize;
				rest -= blockSize;
				offset += blockSize;
						
				if (this.pendingCount >= payloadSize) {
					this.flush();
				}							
			}
			catch (Throwable error) {
				throw new IOException(
									"Can't send additional bytes to Bluetooth layer." + 
									"\n\n" +
									"Reason:" +
									"\n" + 
									error.getMessage());
			}
		}
	}

}
