/*
 * Declares callbacks for power changes, incoming connection requests and the end of discovery.
 */
package it.medieval.bluetooth;

public interface StateListener {

    public void onPowerChanged(final boolean on);
    
    public void onConnectionRequest(final BluetoothDevice device);
    
    public void onDiscoveryFinished();

}
