/*
 * Declares a callback that receives each service a search finds, with its UUID and PSM.
 */
package it.medieval.bluetooth;

import java.util.UUID;

public interface ServiceSearchCallback {
    
    public void onServiceDiscovered(final BluetoothDevice device, final UUID sdpUuid, final int l2capPsm);

}
