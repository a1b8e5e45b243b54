/*
 * Listens for a broadcast naming a newly written file. When the browser is showing the local
 * folder that holds that file, it makes the file visible and selected in the list. register and
 * unregister attach it to a context and swallow failures. The BusyCheck lets the owner suppress
 * updates while it is busy.
 */
package best.app.forsharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import it.medieval.fs.core.FilePath;
import it.medieval.obex.filesystem.FileEntry;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.File;

public final class ItemReceiver extends BroadcastReceiver
{
    /**
     * Its location, adapter and fileView fields are read directly in onReceive.
     */
    private final FileBrowserBase owner; 
    private final IntentFilter filter;
    private final BusyCheck busyCheck;
    
    public ItemReceiver(final FileBrowserBase owner, final BusyCheck busyCheck)
    {
        // Once registered, only broadcasts with this action reach onReceive.
        this.owner = owner; this.filter = new IntentFilter("it.medieval.bluetooth.broadcast.item");
        this.busyCheck = busyCheck;
    }
    
    // ----------------------------------
    
    public final void register(final Context context)
    {
        try 
        { 
            context.registerReceiver(this, filter);
        } 
        catch (final Throwable e) {}
    }
    
    // ----------------------------------
    
    public final void unregister(final Context context)
    {
        try 
        { 
            // Unregistering a receiver that is not registered throws, and that exception is
            // ignored here.
            context.unregisterReceiver(this);
        } 
        catch (final Throwable e) {}
    }
    
    // ----------------------------------
    // BroadcastReceiver implementation
    // ----------------------------------
    
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        final File file;
        String file_name,
               file_parent;
        FilePath temp;
        FileEntry entry;
        int pos;
        
        // -------------------------------------------------------------------
        // initial checks
        // -------------------------------------------------------------------
        
        if ((intent != null) && (busyCheck.isBusy() == false))
        {
            try
            {
                // The path comes from the extra_file string extra; null or empty values end the
                // handling.
                file_name = intent.getStringExtra("extra_file");
                if ((file_name != null) &&
                    (file_name.length() > 0))
                {
                    // -------------------------------------------------------------------

                    file = new File(file_name);
                    file_name = file.getName();
                    file_parent = file.getParent();
                    // The list is updated only if the file exists, the browser is on the local
                    // provider and its current path equals this parent. Otherwise the broadcast is
                    // dropped.
                    temp = new FilePath(file_parent);

                    // -------------------------------------------------------------------
                    // entry added
                    // -------------------------------------------------------------------

                    if ((file.exists() == true) &&
                        ((owner.location.getCurrent() == LocalFileProvider.getInstance()) &&
                         (temp.equals(owner.location.getPathCopy()) == true)))
                    {
                        // Looked up by name; a file the adapter does not list yet is appended.
                        entry = new FileEntry(LocalFileProvider.getInstance(), null, temp, file_name, file);

                        // Busy is checked again after building the entry, in case the browser
                        // became busy in the meantime.
                        if (busyCheck.isBusy() == false)
                        {
                            pos = owner.adapter.positionOf(entry.getName());
                            if (pos == -1)
                            {
                                // addPendingItem may still return -1, in which case nothing is
                                // refreshed.
                                pos = owner.adapter.addPendingItem(entry);
                            }
                            if (pos != -1)
                            {
                                owner.adapter.notifyDataSetChanged();
                                // The selection moves to the new row only outside selection mode,
                                // so a multi-selection in progress is left alone.
                                if (owner.fileView.isSelectionMode() == false)
                                {
                                    owner.fileView.setPreciseSelection(pos);
                                }
                            }
                        }
                    }
                }
            }
            catch (final Throwable e) 
            {
                // exceptions are not handled!
            }
        }
    }
    
    // ----------------------------------------------------------------------------
    // interface used to check for the "Busy" state of the file browser caller 
    // ----------------------------------------------------------------------------
    
    public interface BusyCheck
    {
        /**
         * Returning true makes onReceive ignore broadcasts.
         */
        public boolean isBusy();
    }
}
