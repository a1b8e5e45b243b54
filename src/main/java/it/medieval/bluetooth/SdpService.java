/*
 * Declares service-record registration and lookup keyed by full UUIDs, with constants for three
 * service classes.
 */
package it.medieval.bluetooth;

import java.util.UUID;

public interface SdpService {
    
    // General service classes and their UUIDs.
    public static final UUID OBEX_OBJECT_PUSH_UUID = BluetoothUtils.uuidFromShort((short)0x1105);
    /**
     * Built like the constant above; 0x1106 expands to 00001106-0000-1000-8000-00805F9B34FB.
     */
    public static final UUID OBEX_FILE_TRANSFER_UUID = BluetoothUtils.uuidFromShort((short)0x1106);
    public static final UUID PHONEBOOK_ACCESS_UUID = BluetoothUtils.uuidFromShort((short)0x112F);
    
    public int addServiceRecord(final String serviceName, final UUID sdpUuid, final int l2capPsm) throws Throwable;
    
    public void removeServiceRecord(final int recordHandle) throws Throwable;
    
    public boolean isRegistered();
    
    public boolean isServiceAvailable(final UUID sdpUuid, boolean cacheOnly);
    
}
