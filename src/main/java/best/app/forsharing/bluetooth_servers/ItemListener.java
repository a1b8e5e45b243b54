package best.app.forsharing.bluetooth_servers;

/**
 * Listener interface for item transfer activities.
 */
public interface ItemListener {

    /**
     * Invoked when a new incoming item starts.
     * 
     * @param path
     *        Path of received item.
     * @param mime
     *        MIME of received item.
     * @param hash
     *        Hash of received item.
     * @param extra
     *        Extra data of received item.
     * @param csize
     *        Compressed size.
     * @param osize
     *        Original size.
     */
    public void onItemStarted(final String path, final String mime, final byte[] hash,
                              final byte[] extra, final long csize, final long osize);

    /**
     * Invoked when a receiving item ends.
     * 
     * @param path
     *        Path of received item.
     * @param mime
     *        MIME of received item.
     * @param hash
     *        Hash of received item.
     * @param extra
     *        Extra data of received item.
     * @param csize
     *        Compressed size.
     * @param osize
     *        Original size.
     */
    public void onItemFinished(final String path, final String mime, final byte[] hash,
                               final byte[] extra, final long csize, final long osize);
}
