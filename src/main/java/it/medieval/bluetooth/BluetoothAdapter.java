/*
 * Declares the operations of a local Bluetooth adapter: creating and looking up remote devices,
 * opening client sockets and listening server channels, service search, discovery and scan mode,
 * and power state. It also adds and removes three kinds of listener in matching pairs. It returns
 * the BluetoothDevice, ClientSocket, ServerChannel and SdpService types declared alongside it, and
 * many of its methods declare Throwable, so callers must catch broadly.
 */
package it.medieval.bluetooth;

import java.util.UUID;

public interface BluetoothAdapter extends BluetoothEntity {

    public BluetoothDevice createRemoteDevice(final String deviceName, final String classCode, final int timeoutMs) throws Throwable;
    
    public ClientSocket openSocket(final BluetoothDevice endPoint, final UUID sdpUuid);
    
    public ClientSocket connectRfcommChannel(final BluetoothDevice endPoint, boolean retry, final int l2capPsm);
    
    public ServerChannel listenService(final String serviceName, final UUID sdpUuid) throws Throwable;
    
    public ServerChannel listenChannel(final boolean encrypted, final int l2capPsm) throws Throwable;
    
    public void addDiscoveryListener(final DiscoveryListener listener);
    
    public void addDeviceListener(final DeviceListener listener);
    
    public void addStateListener(final StateListener listener);
    
    public boolean setScanMode(final int scanMode) throws Throwable;
    
    /**
     * Takes a 16-bit service UUID, unlike openSocket and listenService, which take full UUIDs;
     * BluetoothUtils.uuidFromShort and shortFromUuid convert between the two forms.
     */
    public boolean searchServices(final BluetoothDevice endPoint, final short sdpUuid16, final ServiceSearchCallback callback) throws Throwable;
    
    public boolean setEnabled(final boolean enableNow) throws Throwable;
    
    public BluetoothDevice getRemoteDevice(final String deviceAddress) throws Throwable;
    
    public boolean startDiscovery(final boolean discoverable) throws Throwable;

    public void removeDiscoveryListener(final DiscoveryListener listener);
    
    public void removeDeviceListener(final DeviceListener listener);
    
    public void removeStateListener(final StateListener listener);
    
    public SdpService getSdpService();
    
    public int getState() throws Throwable;
    
    public boolean isEnabled() throws Throwable;
    
    public boolean wasEnabledByApp();

    public int getScanMode() throws Throwable;
    
    public boolean cancelDiscovery() throws Throwable;
    
    public boolean isDiscovering() throws Throwable;
    
    public BluetoothDevice[] getBondedDevices();

    public BluetoothDevice[] getConnectedDevices() throws Throwable;
    
}
