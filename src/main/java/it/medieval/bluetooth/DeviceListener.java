/*
 * Declares callbacks for changes on a remote device: loss, name and class changes, and bond and
 * connection transitions reported as old and new ints. It also has callbacks for connect,
 * disconnect, pairing-request and bonded events.
 */
package it.medieval.bluetooth;

public interface DeviceListener {

    public void onDeviceLost(final BluetoothDevice device);
    
    public void onNameChanged(final BluetoothDevice device, final String oldName, final String newName);
    
    public void onDeviceClassChanged(final BluetoothDevice device, final DeviceClass oldClass);
    
    public void onBondStateChanged(final BluetoothDevice device, final int oldState, final int newState);
    
    public void onConnectionChanged(final BluetoothDevice device, final int serviceClass, final int oldState, final int newState);

    public void onDeviceConnected(final BluetoothDevice device);

    public void onDeviceDisconnected(final BluetoothDevice device);
    
    public void onPairingRequested(final BluetoothDevice device);
    
    public void onDeviceBonded(final BluetoothDevice device);
    
}
