package best.app.forsharing.devices;

import android.graphics.drawable.Drawable;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.cache.DrawableCache;
import best.app.forsharing.cache.StringArrayCache;

import it.medieval.bluetooth.DeviceClass;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Device class utilities: get a icon and a string description for the given class of device
 */
public final class DeviceIcons
{
   /**
    *  @param deviceClass The object that describes the device type
    *  @return The icon that suits the given device type or a default
    */
   public static final Drawable iconFor(DeviceClass deviceClass)
   {
      if (deviceClass != null)
      {
         // Only major classes 1..5 get specific icons. Any other major, or a null class, gets
         // cod_default.
         switch (deviceClass.getMajorClass())
         {
            case 0x01: //COMPUTER
            {
               switch (deviceClass.getMinorClass())
               {
                  case 0x02: return getDrawable(R.drawable.cod_server);     
                  case 0x03: return getDrawable(R.drawable.cod_notebook);
                  case 0x04: return getDrawable(R.drawable.cod_handheld);
                  case 0x05: return getDrawable(R.drawable.cod_palm);
                  case 0x06: return getDrawable(R.drawable.cod_wearable);
                  default: return getDrawable(R.drawable.cod_desktop);
               }
            }
            case 0x02: //PHONE
            {
               switch (deviceClass.getMinorClass())
               {
                  case 0x02: return getDrawable(R.drawable.cod_cordless); 
                  case 0x03: return getDrawable(R.drawable.cod_smartphone);
                  case 0x04: return getDrawable(R.drawable.cod_modem);
                  // Minor classes 0x04 and 0x05 share the modem icon.
                  case 0x05: return getDrawable(R.drawable.cod_modem);
                  default: return getDrawable(R.drawable.cod_cellular);
               }
            }
            case 0x03: //NETWORK
            {
               return getDrawable(R.drawable.cod_network);
            }
            case 0x04: //AUDIO
            {
               switch (deviceClass.getMinorClass())
               {
                  case 0x01: 
                  case 0x02: 
                  case 0x06: return getDrawable(R.drawable.cod_headset);
                  case 0x07: 
                  case 0x12: return getDrawable(R.drawable.cod_wearable);
                  case 0x04: return getDrawable(R.drawable.cod_microphone);
                  case 0x08: 
                  case 0x09: 
                  case 0x0a: return getDrawable(R.drawable.cod_radio);
                  default: return getDrawable(R.drawable.cod_loud);
               }
            }
            case 0x05: //PERIPHERAL
            {
               // Only the low four bits of the minor class pick the icon. minorName also uses bits
               // 4–5 as a prefix.
               switch (deviceClass.getMinorClass() & 0x0f)
               {
                  case 0x01: return getDrawable(R.drawable.cod_joystick); 
                  case 0x02: return getDrawable(R.drawable.cod_gamepad);
                  case 0x03: return getDrawable(R.drawable.cod_remotecontrol);
                  case 0x04: return getDrawable(R.drawable.cod_sensing);
                  case 0x05: return getDrawable(R.drawable.cod_tablet);
                  default: return getDrawable(R.drawable.cod_keyboard);
               }
            }
         }
      }
      
      return getDrawable(R.drawable.cod_default);
   }
   
   
   //
   //Translations cache
   //
   private static final DrawableCache iconCache =               //Cache for icons
      new DrawableCache();
   /**
    * Held in an AtomicReference so resetArrays can swap in a fresh cache while callers still
    * finish with the old one.
    */
   private static final AtomicReference<StringArrayCache> arrayCache =  //Cache of string arrays for describing the COD 
      new AtomicReference<StringArrayCache>(new StringArrayCache());
   
   /**
    *  Empties the cache of string arrays
    */
   public static final void resetArrays()
   {
      // The cache is replaced, not cleared, so the next getArray reloads from the resources.
      arrayCache.set(new StringArrayCache());
   }
   
   private static final Drawable getDrawable(int res)
   {
      return (Drawable)iconCache.get(res);
   }
   
   private static final String[] getArray(int res)
   {
      return arrayCache.get().get(res);
   }
   
   private static final String valueOrUnknown(String[] array, int index)
   {
      // A null array or an index outside it gives the localized "unknown" string.
      return ((array != null) && (index >= 0) && (index < array.length)) ? array[index] : ResourceHelper.getString(R.string.common_unknown);
   }
   
   /**
    *  @param deviceClass The object that describes the device class
    *  @return The description of the major class, "{@code Unknown}" if not possible
    */
   public static final String majorName(DeviceClass deviceClass)
   {
      // The major value indexes cod_major directly, so the array order must follow the major
      // numbers. Unlike iconFor, a null class throws here.
      return valueOrUnknown(getArray(R.array.cod_major), deviceClass.getMajorClass());
   }
   
   /**
    *  @param dclass The object that describes the device class
    *  @return The description of the minor class, "{@code Unknown}" if not possible
    */
   public static final String minorName(DeviceClass dclass)
   {
      String name = null;
      int major = dclass.getMajorClass();
      int minor = dclass.getMinorClass();
      
      switch (major) 
      {
         case 0x01: name = valueOrUnknown(getArray(R.array.cod_minor_1), minor); break;
         case 0x02: name = valueOrUnknown(getArray(R.array.cod_minor_2), minor); break;
         // The network minor is shifted right by three, e.g. minor 0x18 uses index 3.
         case 0x03: name = valueOrUnknown(getArray(R.array.cod_minor_3), 
                                          minor >>> 0x03); break;
         case 0x04: name = valueOrUnknown(getArray(R.array.cod_minor_4), minor); break;
         case 0x05:
         {
            String[] ma = getArray(R.array.cod_minor_a5);
            String[] mb = getArray(R.array.cod_minor_b5);
            
            // Prefix from bits 4–5, suffix from bits 0–3, e.g. minor 0x21 gives ma[2] + mb[1]. ma
            // is indexed unchecked, so cod_minor_a5 needs four entries.
            name = ma[(minor & 0x30) >> 0x04] + 
                   valueOrUnknown(mb, minor & 0x0f);
            break;
         }
         case 0x06: 
         {
            String[] ma = getArray(R.array.cod_minor_6);
            name = ""; //$NON-NLS-1$
            // Masks 0x04, 0x08, 0x10 and 0x20 select ma[0..3], joined by " / ". Minor 0x14 gives
            // ma[0] + " / " + ma[2]; ma needs four entries.
            for (int i = 0x00, mask = 0x04; i < 0x04; i += 0x01, mask <<= 0x01)
            {
               if ((minor & mask) == mask)
               {
                  name += name.length() > 0 ? " / " : "";  //$NON-NLS-1$//$NON-NLS-2$
                  name += ma[i];
               }
            }
            // No tested bit set: falls back to "unknown".
            if (name.length() == 0)
            {
               name = ResourceHelper.getString(R.string.common_unknown);
            }
            break;
         }
         default: name = ResourceHelper.getString(R.string.common_unknown);
      }
      
      return name;
   }
   
   /**
    *  @param deviceClass The object that describes the device class
    *  @return The description of the device class as "{@code Major > Minor}" 
    */
   public static final String describe(DeviceClass deviceClass)
   {
      return majorName(deviceClass) + " > " + minorName(deviceClass); //$NON-NLS-1$
   }
}
