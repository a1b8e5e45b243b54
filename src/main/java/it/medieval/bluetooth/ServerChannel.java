package it.medieval.bluetooth;

public interface ServerChannel extends Channel {

    public boolean setTimeout(final int timeoutMs);
    
    public boolean isAllowed(final BluetoothEntity remoteEndpoint);
    
    /**
     * accept takes a deadline in milliseconds, while acceptNext takes none.
     */
    public ClientSocket accept(final int deadlineMs) throws Throwable;
    
    public boolean isOpen();
    
    public boolean isClosed();

    public ClientSocket acceptNext() throws Throwable;
    
}
