package best.app.forsharing.bluetooth_servers.ftp_server;

import best.app.forsharing.Logger;
import best.app.forsharing.R;
import best.app.forsharing.Prefs;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WakeLockManager;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.SdpService;
import it.medieval.bluetooth.ServerChannel;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Accepts FTP clients and starts one FtpConnectionThread per client. stopServer closes the server
 * socket and every session.
 */
final class FtpListenerThread extends Thread {
	// The bluetooth ftp service instance
	private final FTP_Service service;
	// The bluetooth service instance
	private final BluetoothAdapter btService;
	// The server socket
	private final ServerChannel serverSocket;
	// The already connected sessions
	private final Vector<FtpConnectionThread> sessions;
	// The running status of the main listening thread
	private boolean running;
	// When set, the 'service listening' toast is skipped
	protected final AtomicBoolean startNotified;
	// Whether SDP is external of not
	private final boolean externalSdp;

	/**
	 * Creates a new OBEX FTP listener thread.
	 * 
	 * @param service the instance of the Bluetooth FTP service
	 * @param btService the compliant Bluetooth Service instance
	 * @param startListener not used
	 * @throws Throwable if an I/O error occurs
	 */
	public FtpListenerThread(final FTP_Service service, final BluetoothAdapter btService, final boolean startListener) throws Throwable {
		// Initialize starting and broadcasting thread objects
		this.btService = btService;
		this.service = service;
		this.startNotified = new AtomicBoolean();
		WakeLockManager.init(service);

		// Create main listening socket (from settings)
		this.sessions = new Vector<FtpConnectionThread>();

		ServerChannel serverChannel = null;
		boolean externalFlag = false;

		// The fixed channel 30 is used only when the SDP service is registered; the thrown
		// exception routes to the fallback. The fallback registers its own record and sets
		// externalSdp. A failure there propagates out of the constructor.
		try {
			if (!btService.getSdpService().isRegistered())
				throw new Exception("No service record management.");
			serverChannel = btService.listenChannel(false, 30);
		} catch (final Throwable t) {
		}

		if (serverChannel == null) {
			serverChannel = btService.listenService("OBEX FTP", SdpService.OBEX_FILE_TRANSFER_UUID);
			externalFlag = true;
		}

		this.serverSocket = serverChannel;
		this.externalSdp = externalFlag;
	}

	/**
	 * Sets the thread running status to 'true' or 'false'.
	 * 
	 * @param running true if is running, false otherwise
	 */
	private final synchronized void setRunning(final boolean running) {
		this.running = running;
	}

	/**
	 * Removes a session from the internal sessions storage cache.
	 * 
	 * @param sessionThread the FtpConnectionThread instance
	 */
	final void removeSession(final FtpConnectionThread sessionThread) {
		this.sessions.remove(sessionThread);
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
	 * Immediately stops current listener and all active connections.
	 */
	public final void stopServer() {
		// Stop thread
		setRunning(false);

		// Stop server socket accept / close any pending connection
		try {
			this.serverSocket.close();                      
		} catch (final Throwable t) {
		}

		// Stop all sessions
		for (final FtpConnectionThread sessionThread : this.sessions.toArray(new FtpConnectionThread[0]))
			sessionThread.stopSession();
		this.sessions.clear();
	}

	@Override
	public final void run() {
		// The incoming connection
		ClientSocket clientSocket;
		// The preference is read once, so the release in finally always matches the acquire.
		boolean powerLock = Prefs.isPowerLockServers();

		// Loop while is running
		try {
			// Lock CPU for this thread
			if (powerLock)
				WakeLockManager.acquireHold();

			// Install service over existing service record
			try {
				// A bind or listen failure stops the service, and the finally block still releases
				// the wake lock.
				this.serverSocket.bind(this.btService);
			} catch (final Throwable t) {
				this.service.showError(R.string.opp_tp_bind, R.drawable.mbox_error, t);

				// Stop and return
				this.service.stopSelf();
				return;
			}

			// Start listening
			try {
				this.serverSocket.setTimeout(FtpSettings.getListenMode());
			} catch (final Throwable t) {
				this.service.showError(R.string.opp_tp_listen, R.drawable.mbox_error, t);

				// Stop and return
				this.service.stopSelf();
				return;
			}

			// Acquire listening port
			int rfcommSocket = 30; // Defaults on 30, even if the local service did not started
			// -1 means no record was added. This value drives both the missing SDP note and the
			// removal at the end.
			int sdpHandle = -1;
			if (!this.externalSdp) {
				try {
					rfcommSocket = this.serverSocket.getChannel();
					sdpHandle = this.btService.getSdpService().addServiceRecord("OBEX FTP", SdpService.OBEX_FILE_TRANSFER_UUID, rfcommSocket);
					Logger.info("FTP registered into SDPD: [in] port = " + Integer.toString(rfcommSocket)
							+ ", [out] handle = " + Integer.toString(sdpHandle));
				} catch (final Throwable t) {
					Logger.error("FTP registered into SDPD: " + t.toString());
				}
			} else {
				Logger.warn("FTP registered into SDPD: not called because the server socket was created"
						+ " using createServerSocket (SERVICENAME : String, FTP : UUID);");
			}

			// Show the 'service listening' toast
			if (!this.startNotified.getAndSet(false)) {
				try {
					String message = String.format(ResourceHelper.getString(R.string.opp_tp_started), Integer.valueOf(rfcommSocket));
					if ((!this.externalSdp) && (sdpHandle == -1))
						message = message + "\n\n" + ResourceHelper.getString(R.string.opp_tp_nosdp);
					this.service.showMessage(message, R.drawable.mbox_info);
				} catch (final Throwable t) {
				}
			}

			// Update status and loop
			setRunning(true);
			while (isRunning()) {
				// Try to accept an incoming session
				clientSocket = null;
				// A socket that is no longer active ends the loop and stops all sessions.
				try {
					// Stop accepting if the server socket is no longer active
					if (!this.serverSocket.isActive()) {
						stopServer();
						break;
					}

					// Accept or wait
					if (this.serverSocket.isOpen()) {
						// accept waits at most 5 s, so a cleared running flag is noticed even when
						// no client connects.
						clientSocket = this.serverSocket.acceptNext();
					} else {
						// Wait up to 5 seconds for a connection
						clientSocket = this.serverSocket.accept(5000);
					}
				} catch (final Throwable t) {
				}
				// Accept errors and timeouts leave null and simply retry.
				if (clientSocket == null)
					continue;

				// New incoming session !
				if (isRunning()) {
					try {
						// Start a new connection runner
						final FtpConnectionThread connectionThread = new FtpConnectionThread(this.service, this, clientSocket);
						// The session is added before start, so its removeSession call at exit
						// always finds it.
						this.sessions.add(connectionThread);
						connectionThread.start();
					} catch (final Throwable t) {
						try {
							clientSocket.close();
						} catch (final Throwable x) {
						}

						// Throw the error dialog
						this.service.showError(R.string.opp_tp_session, R.drawable.mbox_error, t);
					}
				} else {
					try {
						clientSocket.close();
					} catch (final Throwable x) {
					}
				}
			}

			// Clear BT SDP record
			if ((!this.externalSdp) && (sdpHandle != -1)) {
				// Only a record this thread added is removed here.
				try {
					this.btService.getSdpService().removeServiceRecord(sdpHandle);
					Logger.info("FTP removed from SDPD: [in] handle = " + Integer.toString(sdpHandle));
				} catch (final Throwable t) {
					Logger.error("FTP removed from SDPD: " + t.toString());
				}
			} else {
				Logger.warn("FTP removed from SDPD: not called because handle is -1");
			}
		} finally {
			// Release CPU lock
			this.startNotified.set(false);
			if (powerLock)
				WakeLockManager.releaseHold();
		}
	}
}
