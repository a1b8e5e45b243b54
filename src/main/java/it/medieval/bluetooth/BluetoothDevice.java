/*
 * Declares a remote device reached through an adapter: its class and name, each readable from
 * cache only, plus pairing, authorization, bond and connection state, with most calls declaring
 * Throwable.
 */
package it.medieval.bluetooth;

public interface BluetoothDevice extends BluetoothEntity {

    public DeviceClass getDeviceClass(final boolean cacheOnly) throws Throwable;
    
    public String readRemoteName(final boolean cacheOnly) throws Throwable;
    
    public boolean pairWithPin(final String magicPrefix) throws Throwable;

    public boolean setAuthorized(final boolean newValue) throws Throwable;
    
    public boolean isPaired() throws Throwable;

    public boolean isConnected() throws Throwable;

    public int getBondState();
    
    public boolean isTrusted() throws Throwable;
    
    public boolean isAuthenticated() throws Throwable;
    
}
