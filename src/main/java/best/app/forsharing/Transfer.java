/*
 * Groups the items of one transfer with a remote device together with the socket and OBEX client
 * that drive it. The client's type tells file work from folder work.
 */
package best.app.forsharing;

import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.obex.client.FolderManagerClient;
import it.medieval.obex.client.ObexClient;
import it.medieval.obex.client.PlainTargetClient;

import java.util.Vector;

public final class Transfer
{
    public final BluetoothDevice source;
    public final Vector<TransferItem> entries;
    
    /**
     * Both are null until a caller assigns them after construction.
     */
    public ClientSocket engine;
    public ObexClient task;
    
    public Transfer(final BluetoothDevice source) 
    {
        this.source = source;
        this.entries = new Vector<TransferItem>();
    }
    
    public final boolean isFileTask()
    {
        // A null task makes both type checks false.
        return task instanceof PlainTargetClient;
    }
    
    public final boolean isDirectoryTask()
    {
        return task instanceof FolderManagerClient;
    }
    
    /**
     * True when each item is finished or has state -2; an empty list counts as done.
     */
    public final boolean isAllDone()
    {
        boolean res; 
        
        res = true;
        for (final TransferItem item : entries)
        {
            if ((item.finished == false) && 
                (item.state != -2))
            {
                res = false;
                break;
            }
        }
        return res;
    }
}
