/*
 * Worker thread that serves one connected object-push client. The constructor wires the socket's
 * streams into a new OppSession with this thread as its ItemListener; run then calls serveOnce
 * repeatedly under a wake-lock hold until the session disconnects, serving throws, or shutdown
 * clears the running flag. Each finished file arrives in onItemFinished, which queues it for media
 * scanning, optionally reports it, and broadcasts it to the app. When the loop ends the thread
 * closes its socket unless shutdown already did, then removes itself from the OppAcceptThread that
 * created it.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

import android.text.TextUtils;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WakeLockManager;
import best.app.forsharing.bluetooth_servers.ItemListener;
import best.app.forsharing.bluetooth_servers.ItemNotifier;
import best.app.forsharing.cache.FileUtils;

import it.medieval.bluetooth.ClientSocket;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

final class OppReceiveThread extends Thread implements ItemListener
{
    private final OppAcceptThread       callback;
    private final ClientSocket          connection;
    private final OPP_Service           service;
    
    private final InputStream           input;
    private final OutputStream          output;
    
    private final OppSession            session;
    
    /**
     * Guarded by this object's monitor; set true when run starts and false by shutdown.
     */
    private boolean                     running;

    public OppReceiveThread(final OPP_Service serv, final OppAcceptThread callback, final ClientSocket connection) throws Throwable
    {
        service = serv;
        
        this.callback = callback;
        this.connection = connection;
        WakeLockManager.init(serv);
        
        this.input = connection.getInputStream();
        this.output = connection.getOutputStream();
        this.session = new OppSession(service, connection, input, output, this);
    }
    
    private synchronized void setRunning(final boolean newState)
    {
        running = newState;
    }
    
    public synchronized boolean isRunning()
    {
        return running;
    }
    
    /**
     * Clears running first so run does not close the connection again, then closes both streams
     * and the socket, ignoring each failure so every close is still attempted.
     */
    public synchronized void shutdown()
    {
        setRunning(false);
        
        try { connection.awaitData(3); } catch (final Throwable th) {}
        
        try { input.close(); } catch (final Throwable th) {}
        try { output.close(); } catch (final Throwable th) {}
        
        try { connection.close(); } catch (final Throwable th) {}
    }

    @Override
    public void onItemStarted(final String path, final String fileName, final byte[] typeBytes, byte[] timeBytes, final long transfered, final long size)
    {
    }

    @Override
    public void onItemFinished(final String path, final String fileName, final byte[] typeBytes, final byte[] timeBytes, final long transfered, final long size)
    {
        // Call back
        final File saved;
        
        // Both as set by prepareFile.
        if (fileName != null)
            saved = new File(path, fileName);
        
        else
            saved = new File(path);
        
        // Rescan so the media store sees the file
        try { service.mediaScanner.scanFile(saved.toString(), null); } catch (final Throwable th) {}
        
        // transfered is the sum of the body header lengths the session wrote and size is the
        // length from header 195; e.g. 400 of 1000 shows both sizes joined by
        // opp_recv_conjunction, while 1000 of 1000 shows a single size.
        if (OppSettings.isRecvMexEnabled())
        {
            String size_str;
            
            if (transfered < size)
                size_str = FileUtils.formatSize(transfered) + " " + ResourceHelper.getString(R.string.opp_recv_conjunction) + " " + FileUtils.formatSize(size);
            
            else
                size_str = FileUtils.formatSize(transfered);
                
            // File name and path are HTML-escaped because postNotification parses the text as
            // HTML.
            String msg = String.format(ResourceHelper.getString(R.string.opp_file_received), TextUtils.htmlEncode(fileName), size_str, TextUtils.htmlEncode(path));
            
            service.postNotification(msg, R.drawable.mbox_info);
        }
        
        // Notify the main app about the received file
        ItemNotifier.sendItemBroadcast(service, saved, transfered, size);
    }

    @Override
    public void run() 
    {
        // A serveOnce exception ends the loop the same way a disconnect does; the wake-lock hold
        // is released on both the normal and the exceptional path.
        setRunning(true);
        
        try 
        {
            WakeLockManager.acquireHold();
            
            do { try { session.serveOnce(); } catch (final Throwable th) { break; } } while (isRunning() && session.isConnected());
        }
        
        catch (final Throwable th) 
        { 
            WakeLockManager.releaseHold();
            throw th;
        }
        
        // running is still true only when the loop ended on its own, so the socket is closed here;
        // after an external shutdown it is already closed.
        WakeLockManager.releaseHold();
        
        // Close socket
        if (isRunning()) shutdown();

        // Remove from callback
        callback.removeSession(this);
    }

}
