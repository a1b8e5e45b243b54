/*
 * Declares a connectable Bluetooth client: connect it, check isConnected, then use its input and
 * output streams; awaitData takes a millisecond timeout.
 */
package it.medieval.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

public interface ClientSocket extends Channel {

    public boolean awaitData(final int timeoutMs);
    
    public boolean connect() throws Throwable;
    
    public boolean isConnected();

    public InputStream getInputStream() throws Throwable;
    
    public OutputStream getOutputStream() throws Throwable;

    public String getRemoteAddress() throws IllegalAccessException;
    
}
