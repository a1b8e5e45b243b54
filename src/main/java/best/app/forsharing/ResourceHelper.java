/*
 * Static access to the application's resources once init has stored them. Each getter catches any
 * failure, including a call before init when the stored Resources is null, and returns a fallback:
 * null for drawables, an empty string for text and strings, an empty array for string arrays, and
 * 0 for colors.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourceHelper {
    private static Resources resources = null;

    public static final synchronized Resources getResources() {
        Resources resources2;
        synchronized (ResourceHelper.class) {
            resources2 = resources;
        }
        return resources2;
    }

    public static final Drawable getDrawable(int resourceId) {
        try {
            return getResources().getDrawable(resourceId);
        } catch (Throwable th) {
            return null;
        }
    }

    public static final synchronized void init(Context context) {
        synchronized (ResourceHelper.class) {
            // Only the first successful init stores resources; later calls with other contexts
            // change nothing.
            if (resources == null) {
                try {
                    // Stores the resources of the application context rather than holding on to
                    // the passed context itself.
                    Context ctx = context.getApplicationContext();
                    resources = ctx.getResources();
                } catch (Throwable th) {
                }
            }
        }
    }

    public static final CharSequence getText(int resourceId) {
        try {
            return getResources().getText(resourceId);
        } catch (Throwable th) {
            return "";
        }
    }

    public static final String getString(int resourceId) {
        try {
            return getResources().getString(resourceId);
        } catch (Throwable th) {
            return "";
        }
    }

    public static final String[] getStringArray(int resourceId) {
        try {
            return getResources().getStringArray(resourceId);
        } catch (Throwable th) {
            return new String[0];
        }
    }

    public static final int getColor(int resourceId) {
        try {
            return getResources().getColor(resourceId);
        } catch (Throwable th) {
            // 0 is also the value of a fully transparent color, so a caller cannot tell a failure
            // from that color.
            return 0;
        }
    }
}
