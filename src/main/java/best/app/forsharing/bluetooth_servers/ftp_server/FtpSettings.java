package best.app.forsharing.bluetooth_servers.ftp_server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static access to FTP preferences. Until init succeeds, every getter returns its default.
 */
public final class FtpSettings {

    private static SharedPreferences prefs = null;

    /**
     * Process-wide flag set by FTP_Service in onCreate and cleared in onDestroy.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    /**
     * Synchronized initialization of preferences.
     *
     * @param context
     *        Context used to open the shared preferences.
     */
    public static final synchronized void init(final Context context) {
        // Only the first successful call opens the preferences, and later contexts are ignored. A
        // failure leaves prefs null so the next init retries.
        if (prefs == null) {
            try {
                prefs = context.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE);
            } catch (final Throwable t) {
            }
        }
    }

    static final void setRunning(final boolean run) {
        running.set(run);
    }

    public static final boolean isRunning() {
        return running.get();
    }

    /**
     * Returns the flag states for a given name.
     *
     * @param prefId
     *        Preference key.
     * @param defValue
     *        Default value to be used.
     *
     * @return A boolean value representing the flag value.
     */
    private static final boolean getFlag(final String prefId, final boolean defValue) {
        try {
            // With prefs null this throws and the default is returned.
            return getPrefs().getBoolean(prefId, defValue);
        }
        catch (final Throwable t) {
            return defValue;
        }
    }

    /**
     * Returns whether the FTP server is enabled.
     *
     * @return True if enabled FTP, false otherwise.
     */
    public static final boolean isEnabled() {
        return getFlag("ftp_enabled", true);
    }

    /**
     * Returns whether to start service at boot time.
     *
     * @return True if FTP service must be started after boot, false otherwise.
     */
    public static final boolean isStartOnBoot() {
        return getFlag("ftp_boot", false);
    }

    /**
     * Returns the close option of the FTP server.
     *
     * @return True if the close option is set, false otherwise.
     */
    public static final boolean isCloseOnStop() {
        return getFlag("ftp_close", true);
    }

    /**
     * Returns whether to show notifications.
     *
     * @return True to show notifications, false otherwise.
     */
    public static final boolean isNotifyEnabled() {
        return getFlag("ftp_not", false);
    }

    /**
     * Returns whether to show messages enabled for server.
     *
     * @return True to show messages for user interaction, false otherwise.
     */
    public static final boolean isMessageEnabled() {
        return getFlag("ftp_mex", true);
    }

    /**
     * Returns whether to show receive messages for FTP server.
     *
     * @return True to show received message, false otherwise.
     */
    public static final boolean isReceiveMessageEnabled() {
        return getFlag("ftp_recvmex", false);
    }

    /**
     * Returns whether to show sent messages.
     *
     * @return True to show sent message, false otherwise.
     */
    public static final boolean isSendMessageEnabled() {
        return getFlag("ftp_sendmex", false);
    }

    /**
     * This method returns the listening mode code.
     *
     * @return Code of the listening mode.
     */
    public static final int getListenMode() {
        try {
            // Stored as a string. A missing or unparsable value gives 1.
            return Integer.valueOf(getPrefs().getString("ftp_listen", "1"));
        }
        catch (final Throwable t) {
            return 1;
        }
    }

    /**
     * This method returns the shared default path.
     *
     * @return Default path of shared FTP.
     */
    public static final String getSharedPath() {
        // The external storage root is computed outside the try, so a failure there reaches the
        // caller. The stored path is trimmed, the default is not.
        final String defValue = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            return getPrefs().getString("ftp_path", defValue).trim();
        }
        catch (final Throwable t) {
            return defValue;
        }
    }

    /**
     * Returns the shared preferences instance.
     *
     * @return The application shared preferences.
     */
    private static final synchronized SharedPreferences getPrefs() {
        // Synchronized with init so threads other than the initializer see the assigned instance.
        return prefs;
    }
}
