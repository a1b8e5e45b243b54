/*
 * Remembers a port number per Bluetooth device and service UUID in a shared-preferences file. The
 * first constructor call opens the file into a static field shared by every instance; lookups and
 * writes use a key built from the lower-cased device name and UUID and fall back to -1 or false on
 * any failure, including when the file was never opened.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.bluetooth.BluetoothDevice;

import java.util.UUID;

public final class PortMappingStore {
    private static final Object lock = new Object();
    private static SharedPreferences prefs = null;

    public PortMappingStore(Context context) {
        synchronized (lock) {
            if (prefs == null) {
                try {
                    prefs = context.getSharedPreferences("port-mapping", 0);
                } catch (Throwable unused) {
                }
            }
        }
    }

    /**
     * Example: a device named Phone gives phone@ followed by the lower-case UUID; a null name or
     * UUID throws inside and yields a null key.
     */
    private static final String buildKey(BluetoothDevice btd, UUID uuid) {
        try {
            return btd.getName().toLowerCase() + "@" + uuid.toString().toLowerCase();
        } catch (Throwable unused) {
            return null;
        }
    }

    public final int getMappedPort(BluetoothDevice btd, UUID uuid) {
        String key = buildKey(btd, uuid);
        if (key != null) {
            try {
                synchronized (lock) {
                    // -1 stands for both a missing mapping and an error.
                    return prefs.getInt(key, -1);
                }
            } catch (Throwable unused) {
            }
        }
        return -1;
    }

    public final boolean putMappedPort(BluetoothDevice btd, UUID uuid, int port) {
        String key = buildKey(btd, uuid);
        if (key != null) {
            try {
                synchronized (lock) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt(key, port);
                    // apply writes to disk asynchronously, so a true result means the value was
                    // stored in memory, not that it already reached the disk.
                    edit.apply();
                }
                return true;
            } catch (Throwable unused) {
            }
        }
        return false;
    }

    public final void release() {
    }

    public final boolean isSupported() {
        return true;
    }
}
