/*
 * Static access to the app's shared preferences for the object-push server, plus a process-wide
 * flag that OPP_Service sets true on create and false on destroy. init must run before reads;
 * until then getPreferences returns null and each getter's catch returns its default. Boolean
 * defaults: opp_enabled, opp_close, opp_mex and opp_recvmex are on, opp_boot and opp_not are off.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OppSettings 
{
    private static SharedPreferences init = null;
    private static final AtomicBoolean active = new AtomicBoolean();

    /**
     * Only the first successful call stores the preferences; later calls keep that object.
     */
    public static final synchronized void init(final Context ctx)
    {
        if (init == null)
        {
            try {
                init = ctx.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE);
            }
            
            catch (final Throwable th) {}
        }
    }
    
    final static void setActive(final boolean isActive)
    {
        active.set(isActive);
    }
    
    public final static boolean isActive()
    {
        return active.get();
    }
    
    
    private static final boolean getBooleanPref(final String id, final boolean defVal)
    {
        try { return getPreferences().getBoolean(id, defVal); } catch (final Throwable th) { return defVal; }
    }
    
    public final static boolean isOppEnabled()
    {
        return getBooleanPref("opp_enabled", true);
    }
    
    public final static boolean isBootEnabled()
    {
        return getBooleanPref("opp_boot", false);
    }
    
    public final static boolean isCloseEnabled()
    {
        return getBooleanPref("opp_close", true);
    }
    
    public final static boolean isNotifyEnabled()
    {
        return getBooleanPref("opp_not", false);
    }
    
    public final static boolean isMexEnabled()
    {
        return getBooleanPref("opp_mex", true);
    }
    
    public final static boolean isRecvMexEnabled()
    {
        return getBooleanPref("opp_recvmex", true);
    }

    public final static int getListenMode()
    {
        // Stored as a string: a missing key gives "1", and a value that does not parse as an
        // integer also gives 1.
        try { return Integer.valueOf(getPreferences().getString("opp_listen", "1")); } catch (final Throwable th) { return 1; }
    }
    
    public final static String getStoragePath()
    {
        // Defaults to the external storage directory; a stored value is trimmed, so " /sdcard/in "
        // becomes /sdcard/in.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        try  { path = getPreferences().getString("opp_path", path).trim();  }
        catch (final Throwable th)  { }
        
        return path;
    }
    
    private synchronized static SharedPreferences getPreferences()
    {
        return init;
    }
}
