/*
 * Thin wrappers over android.util.Log that tag every info, warning, error and debug message with
 * one shared tag.
 */
package best.app.forsharing;

import android.util.Log;

public final class Logger {
  private static final String TAG = "Sample Apps";
  
  public static final void info(String msg)  { Log.i(TAG, msg); }
  public static final void warn(String msg)  { Log.w(TAG, msg); }
  public static final void error(String msg) { Log.e(TAG, msg); }
  public static final void debug(String msg) { Log.d(TAG, msg); }
}
