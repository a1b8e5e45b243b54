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

    /**
     * Whether the channel still listens: false once closed.
     */
    public boolean isActive();

    /**
     * Binds the channel on the given adapter before listening.
     */
    public void bind(final BluetoothAdapter adapter) throws Throwable;

    /**
     * Whether clients are taken with acceptNext (no deadline) rather than accept(deadlineMs).
     */
    public boolean isCyclicDiscovery();

    public ClientSocket acceptNext() throws Throwable;
    
}
