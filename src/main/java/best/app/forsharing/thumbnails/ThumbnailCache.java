/*
 * Base of the in-memory thumbnail caches. create picks SizedMemoryCache for devices before ICS and
 * LruThumbnailCache otherwise, and sharedBitmaps, which is only kept on those older devices, lists
 * the bitmaps trim must not recycle. The default load decodes a cached file from disk and feeds it
 * back through the subclass's store.
 */
package best.app.forsharing.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import best.app.forsharing.DeviceCompat;

import java.util.HashMap;

public abstract class ThumbnailCache {
	protected static final HashMap<Object, Bitmap> sharedBitmaps;
	
	static {
		sharedBitmaps = new HashMap<Object, Bitmap>();
	}
	
	public static final ThumbnailCache create() {
		return DeviceCompat.isBeforeIcs() ? new SizedMemoryCache() : new LruThumbnailCache();
	}
	
	public static final void removeBitmap(Object key) {
		// On ICS and later these calls do nothing, matching the cache type create chooses there.
		if (DeviceCompat.isBeforeIcs()) {
			synchronized (sharedBitmaps) {
				sharedBitmaps.remove(key);
			}
		}
	}
	
	public static final void putBitmap(Object key, Bitmap bmp) {
		if (DeviceCompat.isBeforeIcs()) {
			synchronized (sharedBitmaps) {
				sharedBitmaps.put(key, bmp);
			}
		}
	}
	
	public abstract void store(String key, Drawable drawable);
	
	public Drawable load(String key, boolean allowDiskLoad) {
		Drawable drawable = null;
		// The file is not decoded while ThumbnailLoader.isWriting reports the key.
		if (allowDiskLoad && !ThumbnailLoader.isWriting(key)) {
			try {
				Bitmap bmp = BitmapFactory.decodeFile(ThumbnailManager.cacheDirPath + key);
				if (bmp != null) {
					drawable = new BitmapDrawable(bmp);
					// Storing the decoded drawable lets the next load for this key be served from
					// memory.
					store(key, drawable);
				}
			}
			catch (Throwable e) {
			}
		}
		// Null when disk loading is not allowed, the file cannot be decoded, or decoding throws.
		return drawable;
	}
}
