package it.medieval.bluetooth2;

import it.medieval.bluetooth.ClientSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a platform socket object. The connected flag is kept locally and changes only in connect()
 * and close().
 */
final class SocketConnection implements ClientSocket {

	private final Object socket;
	private final int channel;
	
	private boolean connected;
	
	public SocketConnection(final Object socket, final int channel) {
		this.socket  = socket;
		this.channel = channel;
	}
	
	private final synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	private final synchronized boolean isOpen() {
		return this.connected;
	}
	
	@Override
	public final int getChannel() {
		/* When the port field is not accessible, return the channel this
		 * socket was given at construction time. */
		return (BluetoothSocketWrapper.getInstance().hasPortField()) ?
				BluetoothSocketWrapper.getInstance().getPort(socket) :
				this.channel;
	}
	
	@Override
	public final boolean awaitData(int timeout) {
		/* Always reports success. */
		return true;
	}
	
	@Override
	public final boolean connect() throws Throwable {
		BluetoothSocketWrapper.getInstance().connect(socket);
		// The flag is set only after connect returns. A thrown failure leaves it false.
		setConnected(true);
		return true;
	}
	
	@Override
	public final boolean isConnected() {
		return isOpen();
	}
	
	@Override
	public final InputStream getInputStream() throws Throwable {
		return BluetoothSocketWrapper.getInstance().getInputStream(socket);
	}
	
	@Override
	public final OutputStream getOutputStream() throws Throwable {
		return BluetoothSocketWrapper.getInstance().getOutputStream(socket);
	}
	
	@Override
	public final String getRemoteAddress() throws IllegalAccessException {
		return BluetoothSocketWrapper.getInstance().getAddress(socket);
	}
	
	@Override
	public final void close() {
		
		try {
			
			/* The socket itself is closed only when the device wrapper does
			 * not report the authorize service as available. */
			boolean authorizeAvailable = false;
			try {
				authorizeAvailable =
						BluetoothDeviceWrapper.getInstance().isAuthorizeServiceAvailable();
			}
			catch(final Throwable t) {
				/* Ignored: the socket will be closed. */
			}
			
			try {
				if(!authorizeAvailable) {
					BluetoothSocketWrapper.getInstance().close(socket);
				}
				
				// The flag is cleared even when the socket itself was left open.
				setConnected(false);
			}
			catch(final IOException e) {
				// An IOException passes through unchanged. Anything else is wrapped, so close()
				// only ever reports an IOException.
				throw e;
			}
			catch(final Throwable t) {
				throw new IOException(t.toString());
			}
		}
		catch(final Throwable t) {
			throw rethrow(t);
		}
	}
	
	/* Throws the given exception even though close() does not declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave close() undeclared. The
		// RuntimeException return type exists only so callers can write throw; this method never
		// returns.
		throw (T)thrown;
	}
}
