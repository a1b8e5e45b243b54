/*
 * Holds, for each integer key, a clipboard folder and whether it is to be moved or copied, behind
 * one class lock.
 */
package best.app.forsharing;

import it.medieval.fs.core.FsFolder;

import java.util.HashMap;

public final class ClipboardState
{
    public static enum ClipMode
    {
        NONE, 
        MOVE, 
        COPY;
    }

    // -----------------------------------------------------

    private static final HashMap<Integer, FsFolder> items = new HashMap<Integer, FsFolder>();
    /**
     * Kept in step with items only by putWithMode and remove; put leaves any earlier mode in
     * place.
     */
    private static final HashMap<Integer, ClipMode> modes = new HashMap<Integer, ClipMode>();
    
    // -----------------------------------------------------
    
    public static final synchronized FsFolder get(final int mid)
    {
        return items.get(Integer.valueOf(mid));
    }
    
    // -----------------------------------------------------
    
    public static final synchronized void put(final int mid, final FsFolder item)
    {
        items.put(Integer.valueOf(mid), item);
    }
    
    // -----------------------------------------------------
    
    public static final synchronized void putWithMode(final int mid, final FsFolder item, final ClipMode mode)
    {
        items.put(Integer.valueOf(mid), item);
        modes.put(Integer.valueOf(mid), mode);
    }
    
    // -----------------------------------------------------
    
    public static final synchronized ClipMode getMode(final int mid)
    {
        ClipMode mode;
        
        // An absent or cleared mode reads as NONE, never null.
        mode = modes.get(Integer.valueOf(mid));
        if (mode == null)
        {
            mode = ClipMode.NONE;
        }
        return mode;
    }
    
    // -----------------------------------------------------
    
    public static final synchronized boolean contains(final int mid)
    {
        // True only for a non-null folder, so a key cleared by remove reads as empty.
        return items.get(Integer.valueOf(mid)) != null;
    }
    
    // -----------------------------------------------------
    
    public static final synchronized void remove(final int mid)
    {
        // Stores nulls rather than deleting keys, so get then returns null and getMode returns
        // NONE.
        items.put(Integer.valueOf(mid), null);
        modes.put(Integer.valueOf(mid), null);
    }
}
