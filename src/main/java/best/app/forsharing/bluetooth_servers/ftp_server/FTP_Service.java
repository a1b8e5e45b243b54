/*
 * Android service that hosts the Bluetooth FTP listener thread and keeps it in step with the
 * adapter. onCreate initialises settings and the Bluetooth library. If the adapter is on, it
 * builds the listener without starting it, and onStartCommand starts it later. Scan-mode callbacks
 * start the listener at once on mode 2 and stop it on mode 0. Errors go to showMessage, which can
 * post a toast through the handler and a notification that opens NotifyMexFTP. onDestroy undoes
 * onCreate and clears the running flag.
 */
package best.app.forsharing.bluetooth_servers.ftp_server;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import best.app.forsharing.DeviceCompat;
import best.app.forsharing.LocaleManager;
import best.app.forsharing.MessageBox;
import best.app.forsharing.Prefs;
import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WPanel;
import best.app.forsharing.bluetooth_servers.MexNotifyActivity;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.bluetooth.DiscoveryListener;
import it.medieval.bluetooth.SdpService;

public final class FTP_Service extends Service implements DiscoveryListener {
	
	protected MediaScannerConnection mediaScanner;
	private MessageHandler handler;
	private LocaleManager notifier;
	private FtpListenerThread server;
	private BluetoothAdapter bluetooth;
	
	/**
	 * Created in onCreate, so toasts run on the service's main thread whichever thread calls
	 * showMessage.
	 */
	private final class MessageHandler extends Handler {
		protected final void enqueue(final int what, final Object obj) {
	        final Message mesg = Message.obtain(this);
	        mesg.what = what;
	        mesg.obj = obj;
	        sendMessage(mesg);
	    }
		
		/**
		 * The what code here must match the one tested in handleMessage. The array order (service,
		 * title, message, icon) must also match the casts there.
		 */
		public final void enqueueArgs(final Object[] args) {
			enqueue(21841, args);
		}
		
		@Override
		public final void handleMessage(final Message mesg) {
			if (mesg.what == 21841) {
				if (mesg.obj != null) {
					try {
						final Object[] args = (Object[])mesg.obj;
						new MessageBox((Service)args[0], (String)args[1], (CharSequence)args[2], (Integer)args[3]).showToast(Toast.LENGTH_LONG);
					} catch (final Throwable t) {
					}
				}
			}
		}
	};
	
    @Override
    public final IBinder onBind(final Intent intent) {
        return null;
    }
    
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// Updating locale
    	notifier.updateLocale(this, null);
    }

    /**
     * Initialize Bluetooth support.
     */
    @Override
    public final void onCreate() {
		super.onCreate();
		
		ResourceHelper.init(this);
		Prefs.init(this);
		FtpSettings.init(this); 
		FtpSettings.setRunning(true);
		WPanel.requestRefresh(this);
		notifier = new LocaleManager(this);
		
		// Initializing media scanner service and connection
		try {
			// A failure here leaves mediaScanner null or unconnected. onDestroy tolerates this by
			// catching the disconnect.
			mediaScanner = new MediaScannerConnection(this, null);
			mediaScanner.connect();
		} catch (Throwable t) {
		}

		handler = new MessageHandler();
		
		// Initializing adapter if required
		if (initBluetooth()) {
			// If the SDP service already reports the OBEX file transfer UUID as available, this
			// service stops without registering a listener or a server.
			if (bluetooth.getSdpService().isServiceAvailable(SdpService.OBEX_FILE_TRANSFER_UUID, false)) {
				stopSelf();
			} else {
				bluetooth.addDiscoveryListener(this);
				// setDiscoverable returns true even when setting the scan mode fails, so only the
				// adapter state decides here. The delayed server is started later by
				// onStartCommand.
				if (isAdapterEnabled() && setDiscoverable()) {
					startServer(true);
				}
			}
		} else {
			stopSelf();
		}
    }
    
	private final void startServer(final boolean delay) {
		// Does nothing on vendor-flagged devices or when a server already exists. With delay set,
		// the thread object is built but not started.
		if (!DeviceCompat.isVendorFlagged && (server == null)) {
			try {
				server = new FtpListenerThread(this, bluetooth, delay);
				if (!delay) {
					server.start();
				}
			} catch (final Throwable t) {
				// The field is cleared before stopSelf, so onDestroy's stopServer has nothing to
				// stop.
				server = null;
				showError(R.string.opp_tp_start, R.drawable.mbox_error, t);
				stopSelf();
			}
		}
	}
	
	private final boolean initBluetooth() {
    	try {
    		BluetoothLibrary.initialize(this);
    		bluetooth = BluetoothLibrary.getAdapter();
		} catch (final Throwable t) {
			showError(R.string.opp_bt_init, R.drawable.mbox_error, t);
			return false;
		}
    	// Reports the library's own state, which can be false without an exception; no error is
    	// shown in that case.
    	return BluetoothLibrary.isInitialized();
    }
	
	private final void releaseBluetooth() {
		try {
			BluetoothLibrary.release(this);
		} catch (final Throwable t) {
		}
	}
	
	private final boolean isAdapterEnabled() {
		try {
			return bluetooth.isEnabled();
		} catch (final Throwable t) {
			return false;
		}
	}
    
    private final boolean setDiscoverable() {
    	try {
			bluetooth.setScanMode(3);
		} catch (final Throwable t) {
		}
    	return true;
    }

	private final void stopServer() {
		if (!DeviceCompat.isVendorFlagged && (server != null)) {
			server.stopServer();
			server = null;
		}
	}
	
    @Override
    public final void onDestroy() {
    	try {
    		// The listener is removed first, so adapter callbacks no longer reach startServer
    		// while the service is being torn down.
    		if (bluetooth != null) {
    			bluetooth.removeDiscoveryListener(this);
    		}
		} catch (final Throwable t) {
		}
    	stopServer();
    	FtpSettings.setRunning(false);
    	WPanel.requestRefresh(this);
    	
    	try {
			mediaScanner.disconnect();
		} catch (final Throwable t) {
		}
    	releaseBluetooth();
		super.onDestroy();
    }
    
    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Start requests are ignored when no server exists. The restart extra defaults to false
    	// and is stored before start, and any error from start is swallowed.
    	if (server != null) {
    		try {
    			if (intent != null) {
    				server.startNotified.set(intent.getBooleanExtra("restart", false));
    			}
        		server.start();
    		} catch (final Throwable t) {
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public final void onDeviceFound(final String address) {
	}

	@Override
	public final void onStateChanged(final int state, final int device) {
		if (state != 3) {
			setDiscoverable();
		}
	}

	@Override
	public final void onScanModeChanged(final int mode, final int params) {
		// Mode 2 with no server starts one immediately, unlike the delayed start in onCreate. Mode
		// 0 with a running server shows a warning and stops it.
		if ((mode == 2) && (server == null)) {
			if (setDiscoverable()) startServer(false);
		}
		if (mode == 0 && (server != null)) {
			showError(R.string.opp_bt_stop, R.drawable.mbox_warn);
			stopServer();
		}
	}
	
	public final void showError(final int titleId, final int icon) {
		showError(titleId, icon, null);
	}
	
	public final void showError(final int titleId, final int icon, final Throwable t) {
		showMessage(ResourceHelper.getString(titleId), icon, t);
	}
	
	public final void showMessage(final String titleId, final int icon) {
		showMessage(titleId, icon, null);
	}
	
	public final void showMessage(final String title, final int icon, final Throwable t) {
		final boolean showMex = FtpSettings.isMessageEnabled();
		final boolean showNot = FtpSettings.isNotifyEnabled();
		if (showMex || showNot) {
			try {
				final String name = ResourceHelper.getString(R.string.ftp_name);
				// The throwable's message is appended directly after the title, and newlines
				// become <br> before HTML parsing. The toast gets the styled text and the
				// notification gets its plain string.
				final CharSequence mex = Html.fromHtml(((t != null) ? (title + t.getMessage()) : (title)).replaceAll("\n", "<br>"));
				final String text = mex.toString();
				if (showMex) {
					handler.enqueueArgs(new Object[] {this, name, mex, icon});
				}
				if (showNot) {
					// A fixed notification id, so each new message replaces the previous FTP
					// notification.
					MexNotifyActivity.notifyMessage(this, NotifyMexFTP.class, -583772817, name, text, icon);
				}
			} catch (final Throwable t2) {
			}
		}
	}
}
