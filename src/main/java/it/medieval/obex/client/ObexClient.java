/*
 * Wraps one OBEX session over a ClientSocket. connect opens an ObexSession on the socket's streams
 * using the subclass's target identifier. The stream methods start GET or PUT operations on that
 * session and return streams that carry the rest of the transfer. The socket and session are
 * stored only after a successful connect, and disconnect clears both, so isConnected reflects both
 * fields plus the session's own state. Every failure is rethrown as an Exception whose message
 * adds context before the cause's message.
 */
package it.medieval.obex.client;

import it.medieval.bluetooth.ClientSocket;
import it.medieval.obex.HeaderList;
import it.medieval.obex.ObexBytes;
import it.medieval.obex.ObexSession;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FormatType;
import it.medieval.util.io.HexUtils;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class ObexClient {
	
	private ClientSocket transport;
	
	protected ObexSession connection;	
	
	public abstract byte[] getTargetId();
	
	/**
	 * A non-root path becomes a tag of the form {path>X<htap} for path text X; a null or root path
	 * gives null, so no tag is sent.
	 */
	private final String formatPathTag(final FilePath path) {
		return ((path != null) && 
				(!(path.isRoot())) ?
				String.format("{path>%s<htap}", path.getPath()) :
				null);
	}
	
	private final synchronized void setConnection(final ObexSession connection) {
		this.connection = connection;
	}
	
	private final synchronized void setTransport(final ClientSocket transport) {
		this.transport = transport;
	}
	
	public final InputStream openReadStream(final String filename,
										    final int filetype) throws Exception {
		return (this.openReadStreamWithHeaders(filename, filetype, null, null));
	}
	
	/**
	 * The first chunk is fetched here, so a null result fails before any stream is created; the
	 * returned stream pulls further chunks from the same session.
	 */
	public final InputStream openReadStreamWithHeaders(final String filename,
												   	   final int filetype,
												   	   final byte[] uuid,
												   	   final HeaderList headers) throws Exception {
		try {
			final byte[] bytes = this.connection.getBytes(filename,
														  filetype,
														  uuid,
														  headers);
											
			if (bytes == null) {
				throw new Exception("No data available on the OBEX_InputStream.");
			}
			
			return (new ObexInputStream(this.getConnection(), bytes));
		}
		catch (Exception error) {
			throw new Exception(
							HexUtils.replacePlaceholder(
								"Can't open an OBEX_InputStream for file \"%1\".\n\nReason:\n",
								filename) +
							error.getMessage());
		}
	}
	
	public final OutputStream openWriteStream(final String filename,
										      final FormatType filetype,
											  final int openMode,
											  final long fileSize) throws Exception {
		return this.openWriteStreamWithPath(filename,
											null,
											filetype,
											openMode,
											fileSize);
	}
	
	public final OutputStream openWriteStreamWithPath(final String filename,
													  final FilePath type,
													  final FormatType serviceTag,
													  final int openMode,
													  final long fileSize) throws Exception {
		// Only the VCARD format gets a MIME type; any other format, or null, leaves it null.
		return this.openWriteStreamRaw(filename,
									   (((serviceTag != null) && 
									     (serviceTag == FormatType.VCARD)) ? 
									     ("text/x-vcard") : 
									     null),
									   openMode,
									   fileSize,
									   this.formatPathTag(type));
	}
	
	public final OutputStream openWriteStreamRaw(final String filename,
										     	 final String mimeType,
										     	 final int openMode,
										     	 final long fileSize,
										     	 final String pathStr) throws Exception {
		try {
			// The MIME string is encoded with the platform default charset.
			final byte[] mimeString = ((mimeType != null) ? (mimeType.getBytes()) : null);
			// startPut returns the payload size per block, which sizes the output stream's buffer;
			// a size of 0 or below fails.
			final int blockSize = this.connection.startPut(filename,
														  openMode,
														  ObexBytes.fromLong(fileSize),
														  mimeString,
														  pathStr);
											
			if (blockSize <= 0) {
				throw new Exception("No payload stock available on the OBEX_OutputStream.");
			}
			
			return (new ObexOutputStream(this.getConnection(), blockSize));
		}
		catch (Exception error) {
			throw new Exception(
							HexUtils.replacePlaceholder(
								"Can't open an OBEX_OutputStream for file \"%1\".\n\nReason:\n",
								filename) +
							error.getMessage());
		}
	}
	
	/**
	 * Throws if already connected. The new session is kept in a local variable until its connect
	 * succeeds, so a failure leaves the previous fields untouched.
	 */
	public final void connect(final ClientSocket transport) throws Exception {
		if (this.isConnected()) {
			throw new Exception("Connection already established.");
		}
		
		ObexSession local = null;
		
		try {		
			local = new ObexSession(transport.getInputStream(),
								   	transport.getOutputStream());
			
			local.connect(this.getTargetId());
		}
		catch (Throwable error) {
			throw new Exception(
							"Can't establish OBEX connection." + 
							"\n\n" +
							"Reason:" +
							"\n" + 
							error.getMessage());
		}
			
		this.setTransport(transport);
		this.setConnection(local);
	}

	public final synchronized ClientSocket getTransport() {
		return this.transport;
	}
	
	public final synchronized ObexSession getConnection() {
		return this.connection;
	}
	
	public final synchronized boolean isConnected() {
		return ((this.transport != null) && 
				(this.connection != null) &&
				(this.connection.isConnected()));
	}
	
	/**
	 * The fields are cleared in finally, so even a failed disconnect leaves isConnected false and
	 * allows a new connect.
	 */
	public final void disconnect() throws Exception {
		if (!this.isConnected()) {
			throw new Exception("Connection already closed.");
		}
		
		try {
			this.connection.disconnect();
		}
		catch (Exception error) {
			throw new Exception(
							"Can't close OBEX connection." +
							"\n\n" + 
							"Reason:" +
							"\n" +
							error.getMessage());
		}
		finally {
			this.setConnection(null);
			this.setTransport(null);
		}
	}
	
}
