/*
 * Decides when to show the recent-changes dialog after an update and builds its text from two
 * parallel string arrays. initialize must run before showIfNeeded: it loads the stored last
 * version and remaining show count, and on a first run or a stored version below 55 it also clears
 * the preferences file named after the package. showIfNeeded shows the changes since the stored
 * version, counts the showing down, and once the count reaches zero stores the current version so
 * the dialog stops until the next update.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

public final class RecentChangesDialog {
    private static SharedPreferences prefs = null;
    /**
     * How many more automatic showings are due; persisted as count_number.
     */
    private static int remaining = 0;
    private static int currentVersion = -1;
    private static int lastVersion = -1;

    private static final String okLabel() {
        return ResourceHelper.getString(R.string.common_ok);
    }

    private static final void saveState(int lastVerCode) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("last_version", lastVerCode);
        edit.putInt("count_number", remaining);
        // commit writes synchronously, so the stored state is on disk before the calling method
        // returns.
        edit.commit();
    }

    public static final synchronized void initialize(Context context) {
        if (context != null) {
            prefs = context.getSharedPreferences("recent.changes", 0);
            currentVersion = getVersionCode(context);
            lastVersion = prefs.getInt("last_version", -1);
            remaining = prefs.getInt("count_number", 1);
            // A stored version older than 55, or none at all, is treated like a fresh install.
            if (lastVersion < 55) {
                remaining = 1;
                lastVersion = -1;
            }
            // Fresh state: wipes the other preferences file, records 55 as the last version and
            // keeps remaining at 1, so the next showIfNeeded lists changes from 55 up.
            if (lastVersion == -1) {
                SharedPreferences prefs2 = context.getSharedPreferences("best.app.forsharing_preferences", 0);
                SharedPreferences.Editor edit = prefs2.edit();
                edit.clear();
                edit.commit();
                lastVersion = 55;
                saveState(lastVersion);
            } else if (lastVersion < currentVersion && remaining <= 0) {
                remaining = 1;
                saveState(lastVersion);
            }
        }
    }

    private static final void showChanges(Context context, int items) {
        String[] changes = ResourceHelper.getStringArray(R.array.changes);
        String[] versions = ResourceHelper.getStringArray(R.array.versions);
        if (versions != null && changes != null) {
            // A negative count shows every version.
            if (items < 0) {
                items = versions.length;
            }
            // Returns without a dialog if either array is shorter than requested.
            if (versions.length < items || changes.length < items) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < items; i++) {
                if (i > 0) {
                    sb.append("\n\n");
                }
                // Only the first entry gets the current-version marker.
                sb.append(String.format(ResourceHelper.getString(R.string.version_caption), versions[i], i == 0 ? ResourceHelper.getString(R.string.version_current) : ""));
                sb.append(changes[i]);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(okLabel(), null);
            builder.setTitle(R.string.recent_changes);
            builder.setMessage(sb.toString());
            builder.setIcon(R.drawable.mbox_help);
            builder.show();
        }
    }

    public static final boolean showIfNeeded(Context context, boolean forceShow) {
        boolean showed = false;
        if (forceShow || remaining > 0) {
            if (forceShow || (lastVersion <= currentVersion && currentVersion >= 55)) {
                int since = forceShow ? 55 : lastVersion;
                // Example: lastVersion 60 and currentVersion 62 show 2 entries; a start of 55 adds
                // one, so currentVersion 57 with since 55 shows 3 entries.
                showChanges(context, (currentVersion - since) + (since == 55 ? 1 : 0));
                showed = true;
            }
            if (!forceShow) {
                remaining--;
                // remaining drops even when nothing was shown; at zero the current version is
                // stored as the last version, otherwise lastVersion is saved again.
                saveState(remaining <= 0 ? currentVersion : lastVersion);
            }
            return showed;
        }
        return false;
    }

    private static final int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Throwable unused) {
            return -1;
        }
    }
}
