/*
 * Holds the process-wide display density and the byte limit used by the cache; density starts at
 * 1.0 and setDisplayMetrics replaces it only when metrics are non-null.
 */
package best.app.forsharing.thumbnails;

import android.util.DisplayMetrics;

public final class DisplayConfig {
	public static int horizontalDpi;
	public static int verticalDpi;
	public static double horizontalScale;
	public static double verticalScale;
	public static final long maxCacheBytes;
	
	static {
		setDensity(1.0);
		
		long max = Runtime.getRuntime().maxMemory();
		// A quarter of the maximum heap, so a 64 MiB heap gives 16 MiB; 16 MiB is also the value
		// used when maxMemory reports nothing positive.
		maxCacheBytes = (max > 0) ? (max / 4) : (16 * 1024 * 1024);
	}
	
	private static final void setDensity(double density) {
		if (density > 0.0) {
			// A density of 1.5 gives 160 * 1.5 = 240; a density of zero or below leaves the
			// previous values unchanged.
			horizontalDpi = verticalDpi = (int) (160 * density);
			horizontalScale = verticalScale = (double) horizontalDpi;
		}
	}
	
	public static final void setDisplayMetrics(DisplayMetrics metrics) {
		if (metrics != null) {
			setDensity(metrics.density);
		}
	}
}
