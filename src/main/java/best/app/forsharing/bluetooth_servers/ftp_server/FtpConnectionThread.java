package best.app.forsharing.bluetooth_servers.ftp_server;

import android.text.TextUtils;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WakeLockManager;
import best.app.forsharing.bluetooth_servers.ItemListener;
import best.app.forsharing.bluetooth_servers.ItemNotifier;
import best.app.forsharing.cache.FileUtils;

import it.medieval.bluetooth.ClientSocket;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves one accepted connection until serving fails, the session stops being ready, or
 * stopSession is called. It then removes itself from the listener.
 */
final class FtpConnectionThread extends Thread implements ItemListener {
	// The bluetooth ftp service instance
	private final FTP_Service service;
	// The current listening thread
	private final FtpListenerThread listener;
	// The connection to be served
	private final ClientSocket connection;
	// The input stream of the connection
	private final InputStream input;
	// The output stream of the connection
	private final OutputStream output;
	// The OBEX session
	private final FtpSession session;
	// The running status of this thread
	private boolean running;

	/**
	 * Creates a new OBEX FTP connection runner thread.
	 * 
	 * @param service the instance of the Bluetooth FTP service
	 * @param listener the reference listener thread
	 * @param connection the client connection to serve
	 * @throws Throwable if any I/O error occurs
	 */
	public FtpConnectionThread(final FTP_Service service, final FtpListenerThread listener, final ClientSocket connection) throws Throwable {
		this.service = service;
		this.listener = listener;
		this.connection = connection;
		
		WakeLockManager.init(service);
		this.input = connection.getInputStream();
		this.output = connection.getOutputStream();
		// The session's item start and finish events come back to this object.
		this.session = new FtpSession(service, connection, this.input, this.output, this);
	}

	/**
	 * Sets the thread running status to 'true' or 'false'.
	 * 
	 * @param running true if is running, false otherwise
	 */
	private final synchronized void setRunning(final boolean running) {
		this.running = running;
	}

	@Override
	public final void onItemStarted(final String path, final String filename, final byte[] typeBytes, final byte[] timeBytes, final long compressedSize, final long originalSize) {
		// Do not generate toasts on folder listing requests
		if (FtpSession.isFolderListing(typeBytes))
			return;

		if (FtpSettings.isSendMessageEnabled()) {
			// Prepare toast message
			final String ofSize = (compressedSize > 0) ? (FileUtils.formatSize(compressedSize) + " " + ResourceHelper.getString(R.string.opp_send_conjunction) + " " + FileUtils.formatSize(originalSize)) : FileUtils.formatSize(originalSize);
			final String message = String.format(ResourceHelper.getString(R.string.opp_file_sent), TextUtils.htmlEncode(filename), ofSize, TextUtils.htmlEncode(path));
	
			// Show popup toast
			this.service.showMessage(message, R.drawable.mbox_info);
		}
	}

	/**
	 * Determines whether current server thread is running or not.
	 * 
	 * @return the current running status of this thread
	 */
	public final synchronized boolean isRunning() {
		return this.running;
	}

	/**
	 * Stops this server thread manually.
	 */
	public final synchronized void stopSession() {
		// Stop thread
		setRunning(false);

		// The running flag is cleared first, so run() does not call stopSession a second time.
		// Streams and the socket are then closed, and each failure is ignored.
		try {
			this.connection.awaitData(3);                      
		} catch (final Throwable t) {
		}

		// Close operation streams
		try {
			this.input.close();
		} catch (final Throwable t) {
		}
		try {
			this.output.close();
		} catch (final Throwable t) {
		}
		try {
			this.connection.close();
		} catch (final Throwable t) {
		}
	}

	@Override
	public final void onItemFinished(final String path, final String filename, final byte[] typeBytes, final byte[] timeBytes, final long compressedSize, final long originalSize) {
		// Send event to the media scan service
		File file;

		// A null filename falls back to the path alone.
		if (filename != null) {
			file = new File(path, filename);
		} else {
			file = new File(path);
		}

		// Scan file
		try {
			// Scanner errors are ignored so the toast and the broadcast still happen.
			this.service.mediaScanner.scanFile(file.toString(), null);
		} catch (final Throwable t) {
		}

		// The "x of y" form appears only when fewer bytes were written than the Length header
		// announced.
		if (FtpSettings.isReceiveMessageEnabled()) {
			// Prepare toast message
			final String ofSize = (compressedSize < originalSize) ?
								(FileUtils.formatSize(compressedSize) + " " + ResourceHelper.getString(R.string.opp_recv_conjunction) + " " + FileUtils.formatSize(originalSize)) :
								FileUtils.formatSize(compressedSize);
			final String message = String.format(ResourceHelper.getString(R.string.opp_file_received), TextUtils.htmlEncode(filename), ofSize, TextUtils.htmlEncode(path));

			// Show popup toast
			this.service.showMessage(message, R.drawable.mbox_info);
		}
		
		// Throw the item broadcast
		ItemNotifier.sendItemBroadcast(this.service, file, compressedSize, originalSize);
	}

	@Override
	public final void run() {
		// Set thread to running state
		setRunning(true);

		// Loop while is running
		try {
			WakeLockManager.acquireHold();

			// The loop ends on the first exception, when stopSession clears the flag, or when the
			// session is no longer ready. The wake lock hold is released in every case.
			do {
				try {
					// Serve session
					this.session.serveOnce();
				} catch (final Throwable t) {
					// Exit now
					break;
				}
			} while ((isRunning()) && (this.session.isConnected()));
		} finally {
			WakeLockManager.releaseHold();
		}

		// A flag that is still set means the loop ended by itself, so the streams and socket are
		// closed here.
		if (isRunning())
			stopSession();

		// Notify runner of the client disconnect event
		this.listener.removeSession(this);
	}
}
