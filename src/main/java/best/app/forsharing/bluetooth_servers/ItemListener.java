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
     * @param fileName
     *        File name of received item.
     * @param type
     *        Type header of received item.
     * @param time
     *        Time header of received item.
     * @param csize
     *        Compressed size.
     * @param osize
     *        Original size.
     */
    public void onItemStarted(final String path, final String fileName, final byte[] type,
                              final byte[] time, final long csize, final long osize);

    /**
     * Invoked when a receiving item ends.
     * 
     * @param path
     *        Path of received item.
     * @param fileName
     *        File name of received item.
     * @param type
     *        Type header of received item.
     * @param time
     *        Time header of received item.
     * @param csize
     *        Compressed size.
     * @param osize
     *        Original size.
     */
    public void onItemFinished(final String path, final String fileName, final byte[] type,
                               final byte[] time, final long csize, final long osize);
}
