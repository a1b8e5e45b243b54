/*
 * Static entry point that decides once whether the platform's android.bluetooth classes are
 * present and, if so, drives LayerManager's set-up, configuration and tear-down. Contexts are
 * reference-counted in a set. The first initialize call sets up the layer and later calls just
 * register their context. release tears the layer down only when the last registered context
 * leaves. getAdapter throws unless an initialize call has succeeded.
 */
package it.medieval.bluetooth;

import android.content.Context;
import android.util.Log;

import it.medieval.bluetooth2.LayerManager;

import java.util.HashSet;

public final class BluetoothLibrary {

    private static int backend = 0; // 0 = not detected yet; 1 = unsupported; 2 = android.bluetooth available
    private static boolean initialized = false;
    /**
     * Holds each context that called initialize while the layer is up; because it is a set, a
     * context registered twice needs only one release.
     */
    private static final HashSet<Context> contexts = new HashSet();
    
    public static final synchronized void initialize(final Context context) throws Exception {
        if(!isInitialized()) {
            // When backend is 1 no case matches: initialized stays false, the context is not
            // recorded and no exception is raised, so callers must check isInitialized afterwards.
            switch(detectBackend()) { 
                case 2:
                    LayerManager.initAll(context);
                    initialized = true;
                    
                    contexts.add(context);
                    Log.d("Medieval Software", "Bluetooth library initialized!");
                    break;
            }
        } else contexts.add(context);
    }
    
    /**
     * Runs even if initialize has not been called; on an unsupported backend it does nothing.
     */
    public static final synchronized void configure(final Context context, final boolean server) {
        switch(detectBackend()) { 
            case 2:
                LayerManager.setServerMode(context, server);
                break;
        }
    }
    
    // Check to see if initialized.
    public static final synchronized boolean isInitialized() {
        return initialized;
    }
    
    // Return a BluetoothAdapter instance.
    public static final BluetoothAdapter getAdapter() throws Exception {
        if(!isInitialized())
            throw new Exception("bt_api->BluetoothHardware) Bluetooth layer is not initialized!");
        
        BluetoothAdapter adapter = null;
        
        switch(detectBackend()) {
            case 2:
                adapter = LayerManager.getLocalDevice();
                break;
        }
        
        return adapter;
    }
    
    public static final synchronized void release(final Context context) {
        if(isInitialized()) {
            contexts.remove(context);
            
            // Releasing a context that was never registered leaves the set unchanged, so it cannot
            // tear down the layer while other contexts remain.
            if(contexts.isEmpty()) {
                switch(detectBackend()) { 
                    case 2:
                        LayerManager.releaseAll(context);
                        initialized = false;
                        Log.d("Medieval Software", "Bluetooth library destroyed.");
                        break;
                }
            }
        }
    }
    
    // Detect the appropriate backend to use.
    private static final synchronized int detectBackend() {
        // Do this only once.
        if(backend == 0) {
            try {
                Class pu = Class.forName("android.os.ParcelUuid");
                Class ib = Class.forName("android.bluetooth.IBluetooth");
                Class ba = Class.forName("android.bluetooth.BluetoothAdapter");
                Class bd = Class.forName("android.bluetooth.BluetoothDevice");
                Class bc = Class.forName("android.bluetooth.BluetoothClass");
                Class bs = Class.forName("android.bluetooth.BluetoothSocket");
                Class bss = Class.forName("android.bluetooth.BluetoothServerSocket");
                // Class.forName throws rather than returning null, so any missing class lands in
                // the catch and marks the backend unsupported.
                backend = (pu != null && ib != null && ba != null && bd != null && bc != null && bs != null && bss != null ? 2 : 1);
            }
            catch(Throwable t) {
                backend = 1;
            }
        }
        
        return backend;
    }

}
