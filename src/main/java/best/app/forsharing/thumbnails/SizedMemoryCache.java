/*
 * Memory cache for devices before ICS that tracks an estimated byte total instead of an entry
 * count. When a store pushes the total past DisplayConfig.maxCacheBytes, trim keeps only drawables
 * whose bitmaps appear in the shared bitmap map, recycles the others and recounts. Misses fall
 * back to ThumbnailCache.load.
 */
package best.app.forsharing.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

final class SizedMemoryCache extends ThumbnailCache {
	private HashMap<String, Drawable> drawables;
	private long totalBytes;
	
	protected SizedMemoryCache() {
		this.drawables = new HashMap<String, Drawable>();
	}
	
	private static final long sizeOf(Drawable drawable) {
		// Assumes 4 bytes per pixel: a 96 x 96 drawable counts as 36,864 bytes; the long casts
		// stop the product from overflowing an int.
		return (long) drawable.getIntrinsicWidth() * (long) drawable.getIntrinsicHeight() * 4;
	}
	
	// Keeps only drawables whose bitmaps are still shared; recycles the rest.
	private final synchronized void trim() {
		HashMap<String, Drawable> oldDrawables;
		
		oldDrawables = this.drawables;
		
		this.drawables = new HashMap<String, Drawable>();
		// The total is rebuilt from the kept drawables only.
		this.totalBytes = 0;
		
		for (Map.Entry<String, Drawable> entry : oldDrawables.entrySet()) {
			Drawable drawable = entry.getValue();
			if (drawable != null) {
				Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				boolean keep;
				synchronized (sharedBitmaps) {
					keep = sharedBitmaps.containsValue(bmp);
				}
				if (keep) {
					this.drawables.put(entry.getKey(), drawable);
					this.totalBytes += sizeOf(drawable);
				}
				else {
					// Recycled bitmaps must not be drawn again, which is why bitmaps still listed
					// in sharedBitmaps are kept.
					bmp.recycle();
				}
			}
		}
		
		oldDrawables.clear();
		// Asks for a collection right away so the memory of the recycled bitmaps can be reclaimed.
		System.gc();
	}
	
	@Override
	public final synchronized Drawable load(String key, boolean allowDiskLoad) {
		Drawable drawable = this.drawables.get(key);
		if (drawable == null) {
			drawable = super.load(key, allowDiskLoad);
		}
		return drawable;
	}
	
	@Override
	public final synchronized void store(String key, Drawable drawable) {
		this.totalBytes += sizeOf(drawable);
		// The new drawable's size is counted before the check, so a store that would cross the
		// limit triggers trim first.
		if (this.totalBytes > DisplayConfig.maxCacheBytes) {
			trim();
		}
		this.drawables.put(key, drawable);
	}
}
