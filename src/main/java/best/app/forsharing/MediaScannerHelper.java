package best.app.forsharing;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Keeps a single static connection. Calls made before connect hit a null field and are silently
 * ignored.
 */
public final class MediaScannerHelper
{
    private static MediaScannerConnection connection = null;
    
    public static final void disconnect()
    {
        try
        {
            MediaScannerHelper.connection.disconnect();
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }

    public static final void connect(final Context context)
    {
        try
        {
            // A second connect replaces the field without disconnecting the previous connection.
            MediaScannerHelper.connection = new MediaScannerConnection(context, null);
            MediaScannerHelper.connection.connect();
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }

    public static final void scanFile(final String path)
    {
        try
        {
            // connect is asynchronous, and a scan issued before it completes throws. That
            // exception is swallowed here.
            MediaScannerHelper.connection.scanFile(path, null);
        }
        catch (Throwable e)
        {
            // Ignored, the caller never sees an error
        }
    }
}
