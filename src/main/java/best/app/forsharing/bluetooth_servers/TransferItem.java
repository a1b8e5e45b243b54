package best.app.forsharing.bluetooth_servers;

import it.medieval.bluetooth.auth.AbstractAuthenticator;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The transfer item associated with an exchange item.
 */
public final class TransferItem {

    /**
     * Related session direction
     */
    public final AbstractAuthenticator.Direction session;

    /**
     * Folder path of the item.
     */
    public String path;

    /**
     * Item file name.
     */
    public String fileName;

    /**
     * Like every field except session, this starts null or zero and is set by whoever handles the
     * transfer.
     */
    public File file;

    /**
     * Opened output stream.
     */
    public OutputStream output;

    /**
     * Opened input stream.
     */
    public InputStream input;

    /**
     * Type header bytes.
     */
    public byte[] typeBytes;

    /**
     * Time header bytes.
     */
    public byte[] timeBytes;

    /**
     * Original size of the file.
     */
    public long originalSize;

    /**
     * Size of the file, probably compressed.
     */
    public long compressedSize;

    /**
     * Internal constructor.
     * 
     * @param session
     *        The related session direction;
     */
    public TransferItem(final AbstractAuthenticator.Direction session) {
        // Only the session direction is fixed at construction. All other fields are public and
        // mutable.
        super();

        // Saving parameters
        this.session = session;
    }
}
