/*
 * Process-wide wake-lock handling with two locks: a timed one for brief wake-ups and a
 * reference-counted one held while work is pending. init creates both locks once and reads the two
 * on/off switches from Prefs; the timed acquire and the hold calls do nothing while their switch
 * is off. holdCount tracks pending holds whether or not holding is on, so setHeld can release or
 * re-acquire the lock to match when the switch changes.
 */
package best.app.forsharing;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLockManager {
    private static int holdCount;
    private static boolean holdEnabled;
    private static PowerManager powerManager;
    private static PowerManager.WakeLock refCountedLock;
    private static boolean wakeEnabled;
    private static PowerManager.WakeLock wakeLock;

    public static final synchronized void acquireTimed(long timeoutMillis) {
        // Before init the switch is false, so nothing is acquired.
        if (isWakeEnabled()) {
            try {
                wakeLock.acquire(timeoutMillis);
            } catch (Throwable unused) {
            }
        }
    }

    public static final void acquireBriefly() {
        acquireTimed(10000L);
    }

    public static final synchronized void init(Context context) {
        if (!isInitialized()) {
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wu = pm.newWakeLock(805306378, "BlueFTP_WU");
                PowerManager.WakeLock wl = pm.newWakeLock(1, "BlueFTP_WL");
                // Each acquire must be matched by a release before this lock lets go.
                wl.setReferenceCounted(true);
                Prefs.init(context);
                boolean wake = Prefs.isPowerWake();
                boolean hold = Prefs.isPowerLock();
                // Fields are assigned only after both locks and the settings were obtained, so a
                // failure leaves the manager uninitialized and a later init can try again.
                holdCount = 0;
                powerManager = pm;
                wakeLock = wu;
                refCountedLock = wl;
                wakeEnabled = wake;
                holdEnabled = hold;
            } catch (Throwable unused) {
            }
        }
    }

    public static final synchronized boolean isInitialized() {
        return (powerManager == null || wakeLock == null || refCountedLock == null) ? false : true;
    }

    public static final synchronized void setWakeEnabled(boolean enabled) {
        if (enabled != wakeEnabled) {
            wakeEnabled = enabled;
        }
    }

    public static final synchronized boolean isWakeEnabled() {
        return wakeEnabled;
    }

    // Switching holding off releases the lock fully; switching it on re-acquires it once per pending hold.
    public static final synchronized void setHeld(boolean enabled) {
        int i = 0;
        if (enabled != holdEnabled) {
            if (holdEnabled) {
                try {
                    while (refCountedLock.isHeld()) {
                        refCountedLock.release();
                    }
                } catch (Throwable unused) {
                }
            }
            // holdEnabled still has its old value here, so exactly one of the two branches runs.
            // Example: with holdCount 2 and holding off, enabling acquires twice so two later
            // releaseHold calls balance it.
            if (!holdEnabled) {
                try {
                    while (i < holdCount) {
                        refCountedLock.acquire();
                        i++;
                    }
                } catch (Throwable unused2) {
                }
            }
            holdEnabled = enabled;
        }
    }

    public static final synchronized boolean isHoldEnabled() {
        return holdEnabled;
    }

    public static final synchronized boolean acquireHold() {
        // Counted even while holding is off, so switching it on later acquires for this hold too.
        holdCount++;
        if (isHoldEnabled()) {
            try {
                refCountedLock.acquire();
                return true;
            } catch (Throwable unused) {
            }
        }
        return false;
    }

    public static final synchronized boolean releaseHold() {
        // Decrements even while holding is off, mirroring acquireHold, so setHeld sees how many
        // holds are still pending.
        holdCount--;
        if (isHoldEnabled()) {
            try {
                refCountedLock.release();
                return true;
            } catch (Throwable unused) {
            }
        }
        return false;
    }
}
