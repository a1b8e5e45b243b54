/*
 * Background service that runs the app's own OBEX object-push server when the platform does not
 * already advertise one. onCreate initialises settings and the Bluetooth library, stops the
 * service if an object-push SDP record is already available, and otherwise registers for adapter
 * events and starts an OppAcceptThread if the adapter is enabled. Later scan-mode events start or
 * stop that thread, and onDestroy undoes the setup. Status and error texts go through
 * postNotificationWithError, which can show a toast via ServiceHandler and a notification via
 * MexNotifyActivity; receive threads reach it and mediaScanner through this instance.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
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

public final class OPP_Service extends Service implements DiscoveryListener 
{
    // Handler
    private ServiceHandler          handler;
    
    // Manager       
    private BluetoothAdapter        btManager;
    /**
     * Set by startServer and cleared by stopServer or a failed start; the null checks on it keep a
     * second accept thread from being created.
     */
    private OppAcceptThread         server;
    
    // Etc..
    protected MediaScannerConnection mediaScanner;
    /**
     * Re-applies the current locale to the service when the configuration changes.
     */
    private LocaleManager           notifier;
    
    // Handler class
    private final class ServiceHandler extends Handler 
    {
        /**
         * The handler is created in onCreate, so its messages run on the thread that ran onCreate;
         * this lets worker threads trigger toasts.
         */
        protected final void sendWhat(final int what, final Object obj)
        {
            final Message msg = Message.obtain(this);
            
            msg.what = what;
            msg.obj  = obj;
            
            sendMessage(msg);
        }
        
        /**
         * Callable from any thread; args must hold the service, title, message text and icon id in
         * that order, matching the casts in handleMessage.
         */
        public final void postArgs(final Object[] args)
        {
            // 819 is only the code that postArgs and handleMessage agree on.
            sendWhat(819, args);
        }
           
        @Override
        public final void handleMessage(final Message msg)
        {
            // A malformed args array throws inside the try and that toast is simply dropped.
            if (msg.what == 819 && msg.obj != null)
            {
                try {
                    Object[] info = (Object[])msg.obj;
                    
                    new MessageBox((Service)info[0], (String)info[1], (CharSequence)info[2], ((Integer)info[3]).intValue()).showToast(Toast.LENGTH_LONG);
                }

                catch (final Throwable th) 
                { 
                    // Not important..
                }
            }
        }
    }
    
    // Business methods
    private final void startServer(final boolean syncByConnection)
    {
        // The vendor build runs its own OBEX server
        if (DeviceCompat.isVendorFlagged == false)
        {
            // syncByConnection is true when called from onCreate and false when called from a
            // scan-mode event; it is passed to OppAcceptThread unchanged.
            if (server == null)
            {
                try {
                    // Restart the stock Bluetooth process first when BTIPS isn't running
                    if (DeviceCompat.isEclairOrLater() && DeviceCompat.isBeforeIcs() && DeviceCompat.isBtipsRunning() == false)
                    {
                        restartBluetoothProcess();
                    }
                

                    server = new OppAcceptThread(this, btManager, syncByConnection);
                    server.start();
                }

                catch (final Throwable th)
                {
                    // Show message
                    showError(R.string.opp_tp_start, R.drawable.mbox_error, th);

                    // Reset object state
                    server = null;
                    // A failed start ends the whole service after the error is shown, so onDestroy
                    // runs the usual teardown.
                    stopSelf();
                }
            }
        }
    }
    
    /**
     * Linear scan of the running processes, matching the process name exactly.
     */
    private static final boolean isProcessRunning(final ActivityManager manager, final String processName)
    {
        for (final ActivityManager.RunningAppProcessInfo appInfo : manager.getRunningAppProcesses()) 
        {
            if (appInfo.processName.equals(processName))
                return true;
        }
            
        return false;
    }
    
    /**
     * Returns false after reporting opp_bt_init when initialization throws, or when the library
     * still reports itself uninitialized; onCreate then stops the service.
     */
    private final boolean initBluetooth()
    {
        try {
            BluetoothLibrary.initialize(this);
            this.btManager = BluetoothLibrary.getAdapter();
        }

        catch (final Throwable th) 
        { 
            showError(R.string.opp_bt_init, R.drawable.mbox_error, th);
            return false;
        }

        return BluetoothLibrary.isInitialized();
    }

    private final void releaseBluetooth()
    {
        try { BluetoothLibrary.release(this); } catch (final Throwable th) { /* NOP */ }
    }
    
    /**
     * Reports whether the adapter is enabled, treating any error as false.
     */
    private final boolean isSessionActive()
    {
        try {
            return this.btManager.isEnabled();
        }
        
        catch (final Throwable th)
        {
            // Not important..
        }
        
        return false;
    }
    
    /**
     * Requests scan mode 3 and returns true whether or not that call succeeds, so the callers'
     * checks on it always let startServer run.
     */
    protected final boolean setConnectable()
    {
        try { btManager.setScanMode(3); return true; } catch (final Throwable th) { }
        
        return true;
    }
    
    private final void stopServer()
    {
        // Mirrors startServer: when isVendorFlagged is set, no server was created here.
        if (DeviceCompat.isVendorFlagged == false)
        {
            if (server != null)
            {
                server.shutdown();
                server = null;
            }
        }
    }
    
    private final void onBluetoothDisabled()
    {
    }
    
    /**
     * Blocks the calling thread: up to 10 rounds of restartPackage followed by a 500 ms sleep, so
     * at most about 5 seconds, stopping early once no process named com.android.bluetooth is
     * listed.
     */
    private final void restartBluetoothProcess()
    {
        final ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        
        // Only when the Bluetooth process is running
        if (isProcessRunning(manager, "com.android.bluetooth"))
        {
            final int MAX_TRIES = 10;
            
            for (int i = 0; i < MAX_TRIES; ++i)
            {
                manager.restartPackage("com.android.bluetooth");
                     
                try { Thread.sleep(500); } catch (final Throwable th) {}
                
                if (isProcessRunning(manager, "com.android.bluetooth") == false)
                    break;
            }
        }
    }
    
    /**
     * Goes through showError with no exception, so no error text is appended.
     */
    public final void showWarning(final int stringId, final int imgId)
    {
        showError(stringId, imgId, null);
    }
    
    /**
     * For opp_tp_start on Android 4.0 or later the resource text is preceded by a fixed
     * Solution/Problem preamble, so a start failure there reads the preamble, then the
     * opp_tp_start text, then the exception message added by postNotificationWithError.
     */
    public final void showError(final int stringId, final int imgId, final Throwable error)
    {
        String msg = (stringId == R.string.opp_tp_start && DeviceCompat.isIcsOrLater() ? "Solution:\n<u><b>Turn Bluetooth OFF</b></u> before launching this application.\n\n" + "Problem:\n" : "") + ResourceHelper.getString(stringId);

        // Set TITLE and post notification
        postNotificationWithError(msg, imgId, error);
    }
    
    // Event methods
    @Override
    public final IBinder onBind(final Intent intent) 
    { 
        // We do not interact
        return null;
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
       
        // Keeps the strings this service shows in the newly selected locale.
        notifier.updateLocale(this, null);
    }
    
    @Override
    public final void onCreate() 
    {
        super.onCreate();
        
        // Settings are initialised before setActive(true) and before any preference read below;
        // the panel refresh follows the flag change, and onDestroy mirrors this with false.
        ResourceHelper.init(this);
        Prefs.init(this);
        OppSettings.init(this);
        OppSettings.setActive(true);   
        WPanel.requestRefresh(this);
        
        notifier    = new LocaleManager(this);
        
        try
        {
            // If connecting fails, mediaScanner stays null or unconnected; each later scanFile and
            // disconnect call is wrapped in its own catch.
            mediaScanner = new MediaScannerConnection(this, null);
            mediaScanner.connect();
        }
        
        catch (final Throwable th) { }

        // Init handler
        handler = new ServiceHandler();
        
        // Init/connect
        if (initBluetooth())
        {
            // When the SDP service already reports object push as available, the system serves it
            // and this service ends.
            if (btManager.getSdpService().isServiceAvailable(SdpService.OBEX_OBJECT_PUSH_UUID, false))
            {
                // Already provided by OS
                stopSelf();
            }
            
            else
            {
                // Listen for Discovery
                btManager.addDiscoveryListener(this);
                
                // When BT active 
                if (isSessionActive())
                {
                    // If the adapter is off now, the server is started later from
                    // onScanModeChanged instead.
                    if (setConnectable())
                        startServer(true);
                }
           }
        }
        
        // Bluetooth unavailable
        else stopSelf();
    }
    
    @Override
    public final void onDeviceFound(final String address) 
    { 
        // NOP
    }

    @Override
    public final void onScanModeChanged(final int mode, final int channel)
    {
        // Scan mode 2 starts a server when none exists, mode 0 stops a running one after a
        // warning, and any other value changes nothing.
        if (mode == 2)
        {
            if (server == null && setConnectable())
            {
                // Listen for connecting clients
                startServer(false);
            }
        }
            
        if (mode == 0)
        {
            if (server != null)
            {
                showWarning(R.string.opp_bt_stop, R.drawable.mbox_warn);
                stopServer();
            }
        }
    }

    @Override
    public final void onStateChanged(final int state, final int channel) 
    {
        // Any state other than 3 only re-requests the scan mode; the server itself is left alone
        // here.
        if (state != 3)
        {
            setConnectable();
        }
    }
    
    /**
     * The discovery listener is removed first so no scan-mode event can start a new server during
     * teardown; the library is released only after the server is shut down and the scanner
     * disconnected.
     */
    @Override
    public final void onDestroy() 
    {
        // Stop events
        try { if (btManager != null) btManager.removeDiscoveryListener(this); } catch (final Throwable th) { /* NOP */ }
        
        // Shutdown threads
        stopServer();
        
        // Close data
        OppSettings.setActive(false); 
        WPanel.requestRefresh(this);
        
        try { mediaScanner.disconnect(); } catch (final Throwable th){}

        // Disconnect
        releaseBluetooth();
        
        // On API 7+ run the post-release hook
        if (DeviceCompat.isEclairOrLater()) onBluetoothDisabled();
        
        super.onDestroy();
    }
    
    public final void postNotification(final String txt, final int imgId)
    {
        postNotificationWithError(txt, imgId, null);
    }
    
    /**
     * The toast path is chosen by isMexEnabled and the notification path by isNotifyEnabled; with
     * both off nothing is built. The error message is appended, newlines become <br> and the text
     * is parsed as HTML; the toast gets the styled result, while the notification gets its plain
     * text, e.g. <b>Stop</b> becomes Stop.
     */
    public final void postNotificationWithError(String txt, final int imgId, final Throwable error)
    {
        boolean vibrate = OppSettings.isMexEnabled();
        boolean notify  = OppSettings.isNotifyEnabled();
        
        if (vibrate || notify)
        {
            try
            {
                final String title = ResourceHelper.getString(R.string.opp_name);

                if (error != null) txt += error.getMessage();
                
                final CharSequence msg  = Html.fromHtml(txt.replaceAll("\n", "<br>"));
                final String dropMsg    = msg.toString();
                
                if (vibrate)
                    handler.postArgs(new Object[]{this, title, msg, imgId});

                if (notify)
                    MexNotifyActivity.notifyMessage(this, NotifyMexOPP.class, -298560146, title, dropMsg, imgId);
            }
            
            catch (final Throwable th) { /* NOP */ }
        }
    }
}
