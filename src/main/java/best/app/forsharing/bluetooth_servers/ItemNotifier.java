package best.app.forsharing.bluetooth_servers;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Static helper that announces a received file to any broadcast receiver.
 */
public final class ItemNotifier {
   
    /**
     * Sending broadcast related to a file that has been received, including
     * size information.
     * 
     * @param app
     *        Context for sending Intent.
     * @param file
     *        File referred by this item.
     * @param size
     *        Compressed size of received file.
     * @param oSize
     *        Original size of received file.
     */
    public static final void sendItemBroadcast(final Context app, final File file, final long size, final long oSize) {
        // A null context or file throws inside the try. Nothing is sent and no error reaches the
        // caller.
        try {
            final Intent intent = new Intent("it.medieval.bluetooth.broadcast.item");
            intent.putExtra("extra_file", file.toString());
            intent.putExtra("extra_csize", size);
            intent.putExtra("extra_osize", oSize);

            // Sending notification broadcast
            app.sendBroadcast(intent);
        }
        catch (final Throwable t) {
        }
    }
}
