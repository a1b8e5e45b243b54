/*
 * Adapts a platform Bluetooth server socket, passed in as an untyped object, to the ServerChannel
 * interface. Both accept calls go through ServerSocketBridge, and each accepted platform socket is
 * wrapped in a SocketConnection that carries this object's channel number. A synchronized open
 * flag starts true and is cleared only when close() gets through the bridge call without an
 * exception; isActive and isClosed report that flag.
 */
package it.medieval.bluetooth2;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothEntity;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.ServerChannel;

import java.io.IOException;

final class ServerSocketConnection implements ServerChannel {

	private final Object serverSocket;
	private final int channel;
	
	private boolean open;

	public ServerSocketConnection(final Object serverSocket, final int channel) {
		this.serverSocket = serverSocket;
		this.channel = channel;
		this.open = true;
	}
	
	private final synchronized void setOpen(boolean open) {
		this.open = open;
	}
	
	private final synchronized boolean isListening() {
		return this.open;
	}
	
	@Override
	public final int getChannel() {
		return channel;
	}
	
	@Override
	public final boolean setTimeout(int timeout) {
		return true;
	}
	
	@Override
	public final boolean isAllowed(BluetoothEntity client) {
		return true;
	}
	
	/**
	 * A null from the bridge is handed back as null rather than as a wrapped socket.
	 */
	@Override
	public final ClientSocket accept(int timeout) throws Throwable {
		final Object socket =
		ServerSocketBridge.getInstance().acceptWithTimeout(serverSocket, timeout);
		return (socket == null) ? null : new SocketConnection(socket, channel);
	}
	
	@Override
	public final ClientSocket acceptNext() throws Throwable {
		final Object socket =
		ServerSocketBridge.getInstance().accept(serverSocket);
		return (socket == null) ? null : new SocketConnection(socket, channel);
	}
	
	@Override
	public final boolean isOpen() {
		// Returns true whatever the flag holds; only isActive and isClosed reflect close().
		return true;
	}
	
	@Override
	public final boolean isActive() {
		return isListening();
	}
	
	@Override
	public final boolean isClosed() {
		return !isListening();
	}
	
	@Override
	public final void bind(final BluetoothAdapter adapter) {
		// The platform server socket is bound and listening once the adapter creates it.
	}
	
	@Override
	public final boolean isCyclicDiscovery() {
		// accept(deadline) is used, so the accept loop can notice a shutdown.
		return false;
	}
	
	@Override
	public final void close() {
		try {
			// An IOException passes through unchanged and any other Throwable becomes an
			// IOException carrying its text. If the bridge throws, setOpen(false) is skipped and
			// the channel still reports active.
			try {
				ServerSocketBridge.getInstance().close(serverSocket);
				setOpen(false);
			}
			catch(final IOException e) {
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
		// The cast to the type variable is erased, so the checked exception leaves close() as it
		// is; the declared RuntimeException return value is never produced.
		throw (T)thrown;
	}
}
