/*
 * Stateless helpers that convert between 16-bit and 128-bit service UUIDs and that validate
 * channels, device addresses, timeouts and PIN codes.
 */
package it.medieval.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public final class BluetoothUtils {

    // Expands a 16-bit UUID using the Bluetooth base UUID.
    public static final UUID uuidFromShort(final short uuid16) {
        // Masking with 0xFFFF stops a negative short from sign-extending; for example, 0x1105
        // gives high bits 0x0000110500001000, that is 00001105-0000-1000-8000-00805F9B34FB.
        return new UUID(((long)uuid16 & 0xFFFFL) << 32 | 0x1000L, 0x800000805F9B34FBL);
    }
    
    /**
     * Inverse of uuidFromShort: it takes bits 32 to 47 of the high half, and a null UUID yields 0.
     */
    public static final short shortFromUuid(final UUID uuid) {
        if(uuid != null)
            return (short)((uuid.getMostSignificantBits() >>> 32) & 0xFFFFL);
        return 0;
    }

    public static final boolean isValidChannel(final int channel) {
        return ((channel >= 1) && (channel <= 30));
    }
    
    public static final boolean isValidAddress(final String bdAddress) {
        boolean valid = false;
        
        if(bdAddress != null && bdAddress.length() == 17) {
            for(int idx = 0; idx < 17; ++idx) {
                final char cval = bdAddress.charAt(idx); 
                
                // In each three-character group, positions 0 and 1 must be hex digits and position
                // 2 a colon, so "00:1A:2B:3C:4D:5E" passes; any mismatch returns false at once.
                switch(idx % 3) {
                    case 0:
                    case 1:
                        if(Character.digit(cval, 16) == -1)
                            return false;
                        break;
                        
                    case 2:
                        if(cval != ':')
                            return false;
                        break;
                }
            }
            
            valid = true;
        }
        
        return valid;
    }
    
    public static final boolean isValidTimeout(final int timeoutMs) {
        return ((timeoutMs >= 0) && (timeoutMs <= 999999));
    }
    
    public static final byte[] toPinBytes(final String pinCode) {
        byte[] bytes = null;
        
        if(pinCode != null) {
            try {
                bytes = pinCode.getBytes("UTF8");
            }
            catch(UnsupportedEncodingException e) {
                // Send back null.
                return bytes;
            }

            // The limit counts UTF-8 bytes, not characters: an empty PIN, or nine two-byte
            // characters (18 bytes), gives null.
            if(bytes.length <= 0 || bytes.length > 16)
                return null;
        }
        
        return bytes;
    }
    
}
