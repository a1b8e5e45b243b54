/*
 * Memory cache for newer devices that holds at most 30 bitmap drawables and evicts the least
 * recently used one. Lookups that miss fall back to ThumbnailCache.load, which decodes the cached
 * file and stores it back here through store.
 */
package best.app.forsharing.thumbnails;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

final class LruThumbnailCache extends ThumbnailCache {
	private static final class LruMap extends LinkedHashMap<String, BitmapDrawable> {
		private static final int MAX_ENTRIES = 30;
		
		public LruMap() {
			// The true flag orders entries by access, so a get moves an entry to the newest end;
			// that is also why get is synchronized, since it changes the map.
			super(MAX_ENTRIES, 0.75f, true);
		}
		
		@Override
		protected final boolean removeEldestEntry(Map.Entry<String, BitmapDrawable> eldest) {
			// Checked after each put: the 31st distinct key makes the size 31, so the least
			// recently accessed entry is dropped.
			return (super.size() > MAX_ENTRIES);
		}
		
		@Override
		public final synchronized BitmapDrawable get(Object key) {
			return super.get(key);
		}
		
		@Override
		public final synchronized BitmapDrawable put(String key, BitmapDrawable drawable) {
			return super.put(key, drawable);
		}
		
		@Override
		public final synchronized void clear() {
			super.clear();
		}
	}
	
	private final LruMap lru;
	
	protected LruThumbnailCache() {
		this.lru = new LruMap();
	}
	
	@Override
	public final synchronized Drawable load(String key, boolean allowDiskLoad) {
		Drawable drawable = this.lru.get(key);
		if (drawable == null) {
			drawable = super.load(key, allowDiskLoad);
		}
		return drawable;
	}
	
	@Override
	public final synchronized void store(String key, Drawable drawable) {
		// Drawables of any other type are ignored, so a later load misses and decodes the file
		// from disk again.
		if (drawable instanceof BitmapDrawable) {
			this.lru.put(key, (BitmapDrawable) drawable);
		}
	}
}
