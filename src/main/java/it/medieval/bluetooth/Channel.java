/*
 * Declares a closeable Bluetooth endpoint that reports its channel number.
 */
package it.medieval.bluetooth;

import java.io.Closeable;

public interface Channel extends Closeable {

    public int getChannel();
    
}
