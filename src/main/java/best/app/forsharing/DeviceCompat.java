/*
 * Works out once, at class load, the SDK level, a vendor guess from the device model and a
 * reflective handle to the hidden system property getter. It exposes these through constants and
 * version checks. Vendor detection only runs below SDK 5 and checks the model tables in a fixed
 * order, lgModels first and htcModels last, so the first match wins.
 */
package best.app.forsharing;

import android.os.Build;

import java.lang.reflect.Method;

public final class DeviceCompat
{
    /**
     * Model substrings, compared case-insensitively against Build.MODEL.
     */
    private static final String[] lgModels,      
                            htcModels,     
                            dopodModels,   
                            samsungModels; 
                            
    public static final String vendor;
    /**
     * isVendorFlagged is true only for matches from lgModels or samsungModels. vendor is null when
     * nothing matched.
     */
    public static final boolean isKnownVendor,
                          isVendorFlagged; 
    
    private static final int sdkVersion;
    private static final Method systemPropertyGetter; 

    static
    {
        // manufacturer model tables
        
        lgModels      = new String[] { "GW620" };
        htcModels     = new String[] { "Hero", "Eris", "Tattoo", "A3288", "A6288" };
        dopodModels   = new String[] { "A8188", "A6388" };
        samsungModels = new String[] { "Behold", "Galaxy", "I5700", "I7500", "M900" };

        // -------------------------------------------------------------------------------
        
        String vendorId;
        boolean flagged;
        
        // This must be set before isBeforeEclair runs below, because static fields read as 0 until
        // they are assigned.
        sdkVersion = Build.VERSION.SDK_INT;
        
        vendorId = null;
        flagged = false;

        if (isBeforeEclair() == true) 
        {
            if (modelMatches(lgModels))
            { 
                vendorId = "LG"; flagged = true; 
            }
            else if (modelMatches(samsungModels))
            { 
                vendorId = "Samsung"; flagged = true; 
            }
            else if (modelMatches(dopodModels))
            { 
                vendorId = "Dopod"; 
            }
            else if (modelMatches(htcModels))
            { 
                vendorId = "HTC";
            }
        }

        isKnownVendor  = vendorId != null;
        isVendorFlagged = isKnownVendor ? flagged : false;
        vendor = isKnownVendor ? vendorId : null;
        
        // -------------------------------------------------------------------------------
        // system property access
        
        Method getter;
        
        getter = null;
        try
        {
            // Reflection reaches a platform class outside the public API; if the lookup fails, the
            // getter stays null.
            getter = Class.forName("android.os.SystemProperties").
                           getDeclaredMethod("get", String.class);
            
            getter.setAccessible(true);
        }
        catch (final Throwable e) {}
        systemPropertyGetter = getter;
    }
    
    // --------------------------------------
    
    public static final boolean isBtipsRunning()
    {
        try
        {
            // A null getter makes this throw, and the catch turns that into false. The result is
            // true only when the property reads exactly running.
            return ((String) systemPropertyGetter.invoke(null, "init.svc.btips")).equals("running");
        }
        catch (final Throwable e) { /* unsupported platform/property */ }
        return false;
    }
    
    // --------------------------------------
    // some internal helper functions
    // --------------------------------------
    
    private static final boolean modelMatches(final String[] models)
    {
        String model;
        
        // Lowercases once and matches each table entry as a substring, so a model ABC-I7500X
        // matches I7500.
        model = Build.MODEL.toLowerCase();

        if (models != null)
        {
            for (String modelId : models)
            {
                if ((modelId != null) && 
                    (model.contains(modelId.toLowerCase())))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    // --------------------------------------
    
    public static final boolean isEclairOrLater()
    {
        // The paired before and after methods split at the same thresholds, so exactly one of each
        // pair holds.
        return sdkVersion >= 5;
    }
    
    public static final boolean isHoneycombOrLater()
    {
        return sdkVersion >= 11;
    }
    
    public static final boolean isBeforeDonut()
    {
        return sdkVersion < 4;
    }
    
    public static final boolean isBeforeEclair()
    {
        return sdkVersion < 5;
    }
    
    public static final boolean isIcsOrLater()
    {
        return sdkVersion >= 15;
    }
    
    public static final boolean isJellyBeanMr1OrLater()
    {
        return sdkVersion >= 17;
    }
    
    public static final boolean isBeforeIcs()
    {
        return sdkVersion < 15;
    }
    
    public static final boolean isBeforeJellyBeanMr1()
    {
        return sdkVersion < 17;
    }
}
