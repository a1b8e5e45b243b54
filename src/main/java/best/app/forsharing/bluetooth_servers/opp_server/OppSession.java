/*
 * OBEX server side of one object-push connection, built on AbstractAuthenticator, whose handler
 * methods it overrides. A PUT arrives as one or more packets: early packets collect name, path,
 * type, time and length headers into a TransferItem, the first body header creates the target file
 * through prepareFile and switches the direction to PUT, and later packets append body data.
 * finishTransfer reports the file to the ItemListener, closes it and resets state; disconnect,
 * abort, GET and the final PUT block all call it. verifyKey may ask the user via a notification
 * and OPP_ActivityPrompt, sharing the waiting PromptResult through the static pendingPrompts
 * table.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import best.app.forsharing.Prefs;
import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WakeLockManager;
import best.app.forsharing.bluetooth_servers.ItemListener;
import best.app.forsharing.bluetooth_servers.MexNotifyActivity;
import best.app.forsharing.bluetooth_servers.TransferItem;

import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.auth.AbstractAuthenticator;
import it.medieval.obex.HeaderSink;
import it.medieval.obex.HeaderSource;
import it.medieval.obex.ObexBytes;
import it.medieval.obex.ObexHeader;
import it.medieval.fs.core.FilePath;
import it.medieval.util.io.TimestampedFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

final class OppSession extends AbstractAuthenticator
{
    // Data
    private static final Object lock = new Object();
    /**
     * Shared by every session and by OPP_ActivityPrompt; keyed by the PromptResult hashCode, which
     * is also the notification id and PendingIntent request code. An entry exists only while
     * verifyKey waits on it.
     */
    private static final Hashtable<Integer, PromptResult> pendingPrompts = new Hashtable<Integer, PromptResult>();
    
    // Transfer data
    private TransferItem currentTransfer;
    
    // Refs
    private final SharedPreferences     deviceBank;
    private final NotificationManager   notificationManager;
    private final ClientSocket          device;
    private final Context               context;
    private ItemListener                listener;

    public OppSession(final Context ctx, final ClientSocket clientDevice, final InputStream in, final OutputStream out, final ItemListener listener) 
    {
        super(in, out);
        
        this.context            = ctx;
        this.device             = clientDevice;
        this.listener           = listener;
        WakeLockManager.init(ctx);

        // Remembered per-device decisions: the remote address maps to 1 for allow or 0 for deny,
        // and a missing key reads as -1.
        deviceBank              = ctx.getSharedPreferences("opp_device_bank", Context.MODE_PRIVATE);
        notificationManager     = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * Returns null once verifyKey has removed the entry, e.g. after its wait ended.
     */
    public final static PromptResult findPrompt(final int hid)
    {
        return pendingPrompts.get(hid);
    }
    
    private final String resolvePath(final String fullPath)
    {
        String path = null;
        
        if (fullPath != null)
        {
            // Only a value wrapped as {path>...<htap} is used, and its inner text is appended to
            // the storage path. E.g. {path>Music<htap} has length 17, so substring(6, 11) yields
            // Music. Any other value, or null, gives null and prepareFile falls back to the
            // storage path.
            if (fullPath.startsWith("{path>") && fullPath.endsWith("<htap}"))
            {
                final int length = fullPath.length();
                String tmp = fullPath.substring("{path>".length(), length - "<htap}".length());
                
                // Resolve absolute path
                FilePath fp = new FilePath(OppSettings.getStoragePath());

                fp.appendPath(tmp);                  
                
                // Store new path
                path = fp.toString();
            }
        }
        
        return path;
    }
    
    /**
     * Compares canonical paths, so .. segments and links are resolved first. The separator suffix
     * stops a sibling with a longer name from passing: base /sdcard/dl accepts /sdcard/dl/a but
     * not /sdcard/dl2/a.
     */
    private static final boolean isWithin(final File base, final File target) throws IOException
    {
        final String basePath   = base.getCanonicalPath();
        final String targetPath = target.getCanonicalPath();
        final String prefix     = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }
    
    private final void prepareFile() throws Exception
    {
        // The shared lock spans the free-name search and createNewFile, so two sessions saving the
        // same name at once cannot both pick the same file.
        synchronized (lock)
        { 
            // The file name from header 1 is required; path holds the target directory.
            if (currentTransfer.fileName == null)
                throw new Exception("No name defined.");
            
            final String storagePath = OppSettings.getStoragePath();
            
            // Default to the storage path
            if (currentTransfer.path == null)
                currentTransfer.path = storagePath;

            else
            {
                // A path from header 5 must still resolve inside the storage path, so e.g.
                // {path>../x<htap} is rejected here; errors while creating the directory are
                // ignored.
                if (!isWithin(new File(storagePath), new File(currentTransfer.path)))
                    throw new Exception("Path outside storage.");
                
                try
                {
                    File nameDir = new File(currentTransfer.path);
                    
                    if (!nameDir.exists())
                        nameDir.mkdirs();
                }
                
                catch (final Throwable th) { }
            }
                
            // i starts at -1 so the first round tries the bare name, then (1) name, (2) name and
            // so on; with a.jpg and (1) a.jpg present the file becomes (2) a.jpg. The chosen name
            // replaces fileName so later reports show the saved name.
            for (int i = -1;;)
            {
                String mimeName = (++i > 0 ? "(" + Integer.toString(i) + ") " + currentTransfer.fileName : currentTransfer.fileName);
                currentTransfer.file = new File(currentTransfer.path, mimeName);
                
                // Checked per candidate because the client-supplied name may hold separators or ..
                // and point elsewhere.
                if (!isWithin(new File(currentTransfer.path), currentTransfer.file))
                    throw new Exception("Path outside storage.");
                
                if (!currentTransfer.file.exists())
                {
                    currentTransfer.fileName = mimeName;
                    break;
                }
            }
            
            currentTransfer.file.createNewFile();
                
            // Timestamp
            long timeva = ObexBytes.toLong(currentTransfer.timeBytes);
                
            // Create output stream
            currentTransfer.output          = new TimestampedFileOutputStream(currentTransfer.file, timeva);
            // compressedSize restarts at 0 and from here counts the body lengths written to this
            // file.
            currentTransfer.compressedSize  = 0L;
        }
    }
    
    /**
     * The stream is set to null after closing, so a second call does nothing.
     */
    private final void closeFile() throws IOException
    {
        if (currentTransfer != null)
        {
            if (currentTransfer.output != null)
            {
                currentTransfer.output.flush();
                currentTransfer.output.close();
                currentTransfer.output = null;
            }
        }
    }
    
    @Override
    protected final int handleDisconnect(final HeaderSource hs, final HeaderSink hd)
    {
        // A disconnect ends any transfer left over.
        finishTransfer();
        return super.handleDisconnect(hs, hd);
    }
    
    /**
     * An abort keeps whatever was already written and still reports it through finishTransfer.
     */
    @Override
    protected final int handleAbort(final HeaderSource hs,  final HeaderSink hd)  
    { 
        int result;
        
        if (!isConnected()) 
            result = 192; // bad request
        else
        {
            finishTransfer();
            result = 160; // OK
        }
        
        return result;
    }
    
    @Override
    protected final int handleSetPath(final HeaderSource hs,  final HeaderSink hd, final boolean backup, final boolean create)  
    { 
        return 209; // not implemented
    }
    
    @Override
    protected final int handleGet(final HeaderSource hs, final HeaderSink hd, final boolean complete) 
    { 
        // A GET is not served, but still ends any transfer, reporting the partial file.
        finishTransfer();
        return 209; // not implemented
    }

    @Override
    protected final byte[] readConnectParams() 
    { 
        // Not supported
        return null;
    }

    /**
     * result starts as internal error (208), so the early return and any exception answer with it.
     */
    @Override
    protected final int handlePut(final HeaderSource hs, final HeaderSink hd, final boolean finalBlock)  
    { 
        int result = 208; // internal error
        
        if (!isConnected()) 
            result = 192; // bad request
        
        else
        {
            try
            {   
                // Direction PUT means prepareFile already opened a file, so this packet only
                // carries more body data.
                if (isDirection(Direction.PUT))
                {
                    // PUT direction without a transfer answers 208, finishing first if this is the
                    // final block.
                    if (!hasTransfer())
                    {
                        if (finalBlock) finishTransfer();
                        return result;
                    }
                    
                    // Body or end-of-body header
                    ObexHeader o = awaitPacket(hs, 72);
                    
                    // Header 72 is asked for first, then 73; a packet with neither writes nothing
                    // yet still answers continue or OK.
                    if (o == null)
                        o = awaitPacket(hs, 73);
                    
                    if (o != null)
                    {
                        o.writeTo(currentTransfer.output);
                        currentTransfer.compressedSize += o.getLength();
                    }
                }
                
                else
                {
                    // Before the first body, metadata may span several packets; the TransferItem
                    // is created once and kept, filled in as headers arrive. Header ids not listed
                    // below are skipped.
                    if (currentTransfer == null)
                        currentTransfer = new TransferItem(Direction.PUT);
                    
                    while (hs.hasMoreHeaders())
                    {
                        final ObexHeader o = hs.readHeader();
                        if (o == null) continue;
                        
                        // OBEX header ids
                        switch (o.getId())
                        {
                            case 1:   { currentTransfer.fileName     = o.readString(); break; }
                            case 5:   { currentTransfer.path         = resolvePath(o.readString()); break; }
                            case 66:  { currentTransfer.typeBytes    = o.readBytes(); break; }
                            case 68:  { currentTransfer.timeBytes   = o.readBytes(); break; }
                            case 195: { currentTransfer.originalSize = o.readInt2(); break; }
                                
                            // The name header must have come earlier, in this packet or a previous
                            // one, or prepareFile throws and the PUT answers 208.
                            case 73:
                            case 72:
                            {
                                prepareFile();
                             
                                o.writeTo(currentTransfer.output);
                                currentTransfer.compressedSize += o.getLength();
                                setDirection(Direction.PUT);
                                
                                break;
                            }
                        }
                    }
                }
            }
            
            catch (final Throwable th)
            {
                // Even after a failure the final block closes and reports the transfer, so the
                // file stream is not left open.
                if (finalBlock) finishTransfer();
                return result;
            }
            
            if (finalBlock) finishTransfer();
            result = (finalBlock ? 160 : 144); // OK : continue
        }
        
        return result;
    }
    
    public final boolean hasTransfer()
    {
        return currentTransfer != null;
    }

    @Override
    protected final boolean verifyKey(final byte[] key) 
    {
        // With prompts disabled the base class decides. Otherwise a stored decision for the remote
        // address wins; without one the user is asked and the calling thread blocks for up to
        // 30000 ms.
        boolean result = true;
        
        if (Prefs.isOppPromptEnabled())
        {
            int ret = -1;
            
            String ba = null, lba = null;
            
            try 
            {
                ba  = device.getRemoteAddress();
                // A failure leaves ba or lba null; with no address nothing is looked up or stored.
                lba = BluetoothLibrary.getAdapter().getRemoteDevice(ba).readRemoteName(true);
            }
            
            catch (final Throwable th) 
            { 
                // NOP
            }
            
            if (ba != null)
                ret = deviceBank.getInt(ba, -1);
            
            // A stored 1 allows and 0 denies; -1 means no stored decision, so the user is asked.
            if (ret != -1)
                result = (ret == 1 ? true : false);
            
            else
            {
                String name;
                
                // The notification title is name (address), the address alone, or the unknown
                // string.
                if (ba != null && lba != null) name = lba + " (" + ba + ")";
                else
                {
                    if (ba != null) name = ba;
                    else  name = ResourceHelper.getString(R.string.common_unknown);
                }
                
                final PromptResult promptResult = new PromptResult(this);
                
                // This hashCode ties together the table entry, the intent extra OPP_ActivityPrompt
                // reads, the PendingIntent request code and the notification id.
                final int id = promptResult.hashCode();
                
                pendingPrompts.put(id, promptResult);
                
                final Intent intent = new Intent(context, OPP_ActivityPrompt.class);
                
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("opp_server_hid", id);
                intent.putExtra("opp_device_mac", ba);

                // The request code is the prompt id, so each pending prompt keeps its own extras.
                final PendingIntent launchIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                
                final Notification notification = MexNotifyActivity.newBuilder(context)
                        .setContentIntent(launchIntent)
                        .setSmallIcon(R.drawable.notify_opp)
                        .setTicker(ResourceHelper.getString(R.string.prompt_opp_title))                        
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentTitle(name)
                        .setContentText(ResourceHelper.getString(R.string.prompt_xxx_alert)).build();                        
                
                notificationManager.notify(id, notification);
                
                // Turn screen ON
                WakeLockManager.acquireBriefly();
                
                // Wait for result
                promptResult.awaitResult(30000);
                
                // Result
                notificationManager.cancel(id);
                // With no answer in time, isAllowed and isRemembered still hold their default
                // false, so the connection is refused and nothing is stored; after removal the
                // activity finds no prompt.
                pendingPrompts.remove(id);

                if (ba != null)
                {
                    // Only an explicit remember choice with a known address is stored, as 1 for
                    // allow or 0 for deny.
                    if (promptResult.isRemembered())
                    {
                        try
                        {
                            SharedPreferences.Editor e = deviceBank.edit();
                            e.putInt(ba, (promptResult.isAllowed() ? 1 : 0));
                            e.commit();
                        }
                        
                        catch (final Throwable th) {}
                    }
                }
                
                result = promptResult.isAllowed();
            }
        }
        
        else result = super.verifyKey(key);

        return result;
    }
    
    /**
     * Reports only when a body had started (direction PUT), so a PUT that never reached its first
     * body header creates no file and no report. The transfer and direction are cleared in finally
     * even when closing fails.
     */
    public final void finishTransfer()
    {
        if (listener != null)
        {
            if (hasTransfer() && isDirection(Direction.PUT))
                listener.onItemFinished(currentTransfer.path, currentTransfer.fileName, currentTransfer.typeBytes, currentTransfer.timeBytes, currentTransfer.compressedSize, currentTransfer.originalSize);
        }
        
        try { closeFile(); }
        
        catch (final Throwable th) {}
        
        finally
        {
            currentTransfer = null;
            setDirection(Direction.NONE);
        }
    }
}
