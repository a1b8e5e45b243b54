package best.app.forsharing.bluetooth_servers.opp_server;

import android.content.Intent;

import best.app.forsharing.DeviceCompat;
import best.app.forsharing.Logger;
import best.app.forsharing.Prefs;
import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WakeLockManager;
import best.app.forsharing.bluetooth_servers.ftp_server.FTP_Service;
import best.app.forsharing.bluetooth_servers.ftp_server.FtpSettings;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.SdpService;
import it.medieval.bluetooth.ServerChannel;

import java.util.Vector;

/**
 * Listens for OPP clients and hands each accepted connection to its own OppReceiveThread, kept in
 * sessions until shutdown.
 */
final class OppAcceptThread extends Thread {

	private final BluetoothAdapter btManager;
	private final OPP_Service service;
	private final ServerChannel serverSocket;
	private final Vector<OppReceiveThread> sessions;
	private boolean running;

	public OppAcceptThread(final OPP_Service service, final BluetoothAdapter btManager, final boolean restartEntire) throws Throwable {
		this.btManager = btManager;
		this.service = service;
		WakeLockManager.init(service);
		this.sessions = new Vector<OppReceiveThread>();

		Logger.info("OPP_ThreadPool: " + Boolean.toString(restartEntire));
		// The radio is cycled only on ICS or later, only when a full restart is requested, and
		// only while the adapter is on.
		if (DeviceCompat.isIcsOrLater() && restartEntire && this.btManager.isEnabled()) {
			boolean ftpRunning = false;
			try {
				BluetoothLibrary.configure(service, true);
				Logger.debug("Turning OFF and ON...");
				ftpRunning = FtpSettings.isRunning();
				// A running FTP service is stopped before the radio goes off and restarted with
				// the "restart" extra once it is back.
				if (ftpRunning) {
					Intent stopIntent = new Intent(service, FTP_Service.class);
					service.stopService(stopIntent);
				}
				Thread.yield();
				this.btManager.setEnabled(false);
				waitForState(0);
				Thread.yield();
				this.btManager.setEnabled(true);
				waitForState(2);
				Thread.yield();
				service.setConnectable();
				if (ftpRunning) {
					Intent startIntent = new Intent(service, FTP_Service.class);
					startIntent.putExtra("restart", true);
					service.startService(startIntent);
				}
			} finally {
				// Runs even if the toggle throws, so configure(service, false) always follows
				// configure(service, true).
				Thread.yield();
				BluetoothLibrary.configure(service, false);
			}
		}
		this.serverSocket = openServerSocket();
	}

	/**
	 * Sleeps at least once even if the state is already reached, then polls every 150 ms. It gives
	 * up after 15000 ms (100 polls) without throwing, so callers continue even if the state never
	 * arrives.
	 */
	private final void waitForState(final int targetState) throws Throwable {
		final long interval = 150L;
		final long timeout = 15000L;
		long elapsed = 0L;
		do {
			Thread.sleep(interval);
			elapsed += interval;
		} while (btManager.getState() != targetState && elapsed < timeout);
	}

	private final synchronized void setRunning(final boolean value) {
		this.running = value;
	}

	private final int pickChannel() {
		boolean obexOpp = false;
		try {
			// Any failure in this query counts as "not available", so channel 29 is used.
			obexOpp = DeviceCompat.isEclairOrLater() && btManager.getSdpService().isServiceAvailable(SdpService.OBEX_OBJECT_PUSH_UUID, true);
		} catch (Throwable e) {
		}
		return (obexOpp ? 12 : 29);
	}

	private final ServerChannel openServerSocket() throws Throwable {
		// Before JB MR1 a fixed channel is tried first. If that fails, it falls back to listening
		// by service name and UUID.
		if (DeviceCompat.isBeforeJellyBeanMr1()) {
			try {
				return btManager.listenChannel(false, pickChannel());
			} catch (Throwable e) {
			}
		}
		return btManager.listenService("OBEX OPP", SdpService.OBEX_OBJECT_PUSH_UUID);
	}

	final void removeSession(final OppReceiveThread session) {
		sessions.remove(session);
	}

	public final synchronized boolean getRunning() {
		return running;
	}

	/**
	 * running is cleared first, so the accept loop exits and any client accepted meanwhile is
	 * closed instead of getting a session.
	 */
	public final void shutdown() {
		setRunning(false);
		try {
			serverSocket.close();
		} catch (Throwable e) {
		}
		for (OppReceiveThread session : sessions.toArray(new OppReceiveThread[0]))
			session.shutdown();
		sessions.clear();
	}

	@Override
	public final void run() {

		// Acquire global wake lock if requested in preferences 
		final boolean powerLockServers = Prefs.isPowerLockServers();

		try {
			if (powerLockServers)
				WakeLockManager.acquireHold();
			if (serverSocket != null) {

				// Bind the server socket
				try {
					serverSocket.bind(btManager);
				} catch (Throwable e1) {
					service.showError(R.string.opp_tp_bind, R.drawable.mbox_error, e1);
					// The return still passes through the finally block, so a held wake lock is
					// released.
					service.stopSelf();
					return;
				}

				// Start listening
				try {
					serverSocket.setTimeout(OppSettings.getListenMode());
				} catch (Throwable e2) {
					service.showError(R.string.opp_tp_listen, R.drawable.mbox_error, e2);
					service.stopSelf();
					return;
				}

				// An SDP record is only added when the OPP UUID is not already available
				boolean activateSdpRecord = false;
				try {
					// If the query throws, no record is added.
					activateSdpRecord = !(btManager.getSdpService().isServiceAvailable(SdpService.OBEX_OBJECT_PUSH_UUID, true));
				} catch (Throwable e3) {
				}

				// Default channel, replaced by the socket's own channel once it is known
				int sdpHandle = -1;
				int channel = pickChannel();

				if (activateSdpRecord) {
					try {
						// Retrieve the assigned RFCOMM channel, then advertise it into the SDP database
						channel = serverSocket.getChannel();
						sdpHandle = btManager.getSdpService().addServiceRecord("OBEX OPP", SdpService.OBEX_OBJECT_PUSH_UUID, channel);
						Logger.info("OPP registered into SDPD: [in] port = " + Integer.toString(channel) + ", [out] handle = " + Integer.toString(sdpHandle));
					} catch (Throwable e4) {
						Logger.error("OPP registered into SDPD: " + e4.toString());
					}
				} else {
					Logger.warn("OPP registered into SDPD: not called because OPP UUID is present inside 'android.bluetooth.BluetoothUuid.RESERVED_UUIDS' member");
				}

				try {
					// Say 'OPP server started'
					final String startedMessage = String.format(ResourceHelper.getString(R.string.opp_tp_started), channel);

					// If the SDP record was needed but could not be added, append a warning
					String detailedMessage = activateSdpRecord ? ((sdpHandle == -1) ? startedMessage + "\n\n" + ResourceHelper.getString(R.string.opp_tp_nosdp) : startedMessage) : startedMessage;

					service.postNotification(detailedMessage, R.drawable.mbox_info);

				} catch (Throwable e5) {
				}

				// Accept client connections until shut down
				setRunning(true);
				while (getRunning()) {

					ClientSocket clientSocket = null;
					try {

						// Stop when the server socket is no longer open
						if (!serverSocket.isOpen()) {
							shutdown();
							break;
						}

						if (serverSocket.isCyclicDiscovery()) {
							clientSocket = serverSocket.acceptNext();
						}

						else {
							// The 5 s timeout lets the loop recheck getRunning() regularly. A
							// timeout arrives as an exception and is treated as no client.
							clientSocket = serverSocket.accept(5000);
						}

					}
					// Here this client connection timed-out or it can be an exceptional error
					catch (Throwable t) {
						clientSocket = null;
					}

					// Create a new thread to deal with the associated session (or close
					// socket if the server is no longer running) 
					if (clientSocket != null) {
						// Rechecked because shutdown() may run while accept() is blocked.
						if (getRunning()) {
							try {

								OppReceiveThread session = new OppReceiveThread(service, this, clientSocket);
								// Added before start so that a shutdown from this point on also
								// stops this session.
								sessions.add(session);
								session.start();

							}
							// Creating or starting the session failed
							catch (Throwable t) {
								try {
									clientSocket.close();
								} catch (Throwable e6) {
								}
								service.showError(R.string.opp_tp_session, R.drawable.mbox_error, t);
							}
						} else {
							try {
								clientSocket.close();
							} catch (Throwable t) {
							}
						}
					}
				}

				// Remove the SDP record added above, if any
				if (sdpHandle != -1) {
					try {
						btManager.getSdpService().removeServiceRecord(sdpHandle);
						Logger.info("OPP removed from SDPD: [in] handle = " + Integer.toString(sdpHandle));
					} catch (Throwable e) {
						Logger.error("OPP removed from SDPD: " + e.toString());
					}
				} else {
					Logger.warn("OPP removed from SDPD: not called because handle is -1");
				}
			} else {
				service.stopSelf();
			}
		} finally {
			// powerLockServers was read once, so the release matches the acquire even if the
			// preference changes meanwhile.
			if (powerLockServers)
				WakeLockManager.releaseHold();
		}
	}

}
