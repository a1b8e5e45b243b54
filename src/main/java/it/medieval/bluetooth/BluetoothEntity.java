/*
 * Declares the name, address and description members shared by adapters and devices, which both
 * extend it.
 */
package it.medieval.bluetooth;

public interface BluetoothEntity {

    public String getName() throws Throwable;

    public boolean setName(String nodeName) throws Throwable;
    
    public String getAddress() throws Throwable;
    
    public String getDescription();
    
}
