/*
 * Coordinates thumbnail generation for file listings. Each ThumbnailCallback is paired with one
 * ThumbnailManager through two static maps kept in step; a manager filters its item list down to
 * thumbnailable entries and runs at most one ThumbnailLoader at a time. Loaders call beginLoad to
 * claim a key and deliver to hand the finished drawable to every request queued on that key.
 * makeKey builds the cache file names under cacheDir, which the static initializer prepares before
 * the shared cache is used.
 */
package best.app.forsharing.thumbnails;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import best.app.forsharing.FileIcons;

import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsSource;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class ThumbnailManager {
	private static final class PendingRequest {
		public final ThumbnailLoader task;
		public final FsEntry item;
		
		public PendingRequest(ThumbnailLoader task, FsEntry item) {
			this.task = task;
			this.item = item;
		}
	}
	
	/**
	 * Maps a key being generated to the requests waiting for it; the presence of a key means a
	 * load is in progress.
	 */
	private static final HashMap<String, ArrayList<PendingRequest>> pendingByKey;
	/**
	 * This map and listenersByManager are only changed together in getManager and removeManager,
	 * so they stay inverse to each other.
	 */
	private static final HashMap<ThumbnailCallback, ThumbnailManager> managersByListener;
	private static final HashMap<ThumbnailManager, ThumbnailCallback> listenersByManager;
	
	/**
	 * Sixteen symbols, one per 4-bit value; neither '.' nor '-' is among them, so in a key '-'
	 * appears only at the two separator positions and '.' never appears.
	 */
	private static final char[] encodingChars = {'o', 'e', 'n', 'f', 'i', 's', 'w', 'y', 'z', 'p', 'd', 'h', 'b', 'v', 'a', 'q'};
	static final ThumbnailCache defaultCache;
	static final File cacheDir;
	private static final File legacyCacheDir;
	private static final File parentDir;
	public static final String cacheDirPath;
	
	static {
		pendingByKey = new HashMap<String, ArrayList<PendingRequest>>();
		managersByListener = new HashMap<ThumbnailCallback, ThumbnailManager>();
		listenersByManager = new HashMap<ThumbnailManager, ThumbnailCallback>();
		
		defaultCache = ThumbnailCache.create();
		cacheDir = new File(Environment.getExternalStorageDirectory(), ".sample_vendor/.BlueFTP_thumbnails");
		legacyCacheDir = new File(Environment.getExternalStorageDirectory(), ".BlueFTP_thumbnails");
		parentDir = new File(Environment.getExternalStorageDirectory(), ".sample_vendor/");
		// The trailing separator lets a key be appended directly to form a file path, as
		// ThumbnailCache.load does.
		cacheDirPath = new StringBuilder(cacheDir.getPath()).append(File.separatorChar).toString();
		
		setupDirectories();
	}
	
	static final boolean setupDirectories() {
		boolean result = true;
		try {
			// Locking on cacheDir keeps concurrent calls from racing on mkdir and renameTo.
			synchronized (cacheDir) {
				if (!parentDir.exists()) {
					parentDir.mkdir();
				}
				if (legacyCacheDir.exists()) {
					// Moves an existing legacy thumbnail directory to the new location, so earlier
					// thumbnails stay usable.
					legacyCacheDir.renameTo(cacheDir);
				}
				// Returns false only when the directory is still missing after mkdir, or when a
				// call throws.
				if (!cacheDir.exists() && (!cacheDir.mkdir() || !cacheDir.exists())) {
					result = false;
				}
			}
		}
		catch (Throwable e) {
			result = false;
		}
		return result;
	}
	
	private ArrayList<FsEntry> items;
	private int validCount;
	private final AtomicReference<ThumbnailLoader> currentTask;
	final AtomicReference<FsEntry> currentItem;
	
	private ThumbnailManager() {
		this.currentTask = new AtomicReference<ThumbnailLoader>();
		this.currentItem = new AtomicReference<FsEntry>();
	}
	
	final synchronized ArrayList<FsEntry> getItems() {
		return ((this.items != null) ? new ArrayList<FsEntry>(this.items) : new ArrayList<FsEntry>());
	}
	
	final synchronized int getValidCount() {
		return this.validCount;
	}
	
	/**
	 * Changes the given list in place: entries that cannot be thumbnailed become null and the
	 * others are counted, so indexes still match the caller's list.
	 */
	public final synchronized void setItems(ArrayList<FsEntry> items) {
		this.items = items;
		this.validCount = 0;
		
		if (this.items != null) {
			for (int i=0; i<this.items.size(); i++) {
				if (!isThumbnailable(this.items.get(i))) {
					this.items.set(i, null);
				}
				else {
					++this.validCount;
				}
			}
		}
	}
	
	public final synchronized boolean isRunning() {
		ThumbnailLoader task = this.currentTask.get();
		return ((task != null) && task.isStarted());
	}
	
	public final boolean isCurrent(FsEntry item) {
		return (item == this.currentItem.get());
	}
	
	public final void onProgress(int progress) {
		ThumbnailLoader task = this.currentTask.get();
		if (task != null) {
			task.setQueuePosition(progress);
		}
	}
	
	public final synchronized void startTask(Context context, boolean loadFromDisk) {
		// Nothing starts for a manager that removeManager has detached, or when a memory-only run
		// has no valid items.
		if (!isManaged(this) || ((!loadFromDisk) && ((this.items == null) || (this.validCount <= 0)))) {
			return;
		}
		
		ThumbnailLoader task = this.currentTask.get();
		// A task already in place means a run is active, so a second one is not created.
		if (task != null) {
			return;
		}
		
		task = new ThumbnailLoader(context, this, loadFromDisk);
		this.currentTask.set(task);
		task.startLoading();
	}
	
	public final synchronized void stopTask() {
		// getAndSet clears the slot atomically, so only one caller cancels a given task.
		ThumbnailLoader task = this.currentTask.getAndSet(null);
		if (task != null) {
			task.cancelLoading();
			// The items are dropped, so a new memory-only start needs setItems first.
			this.validCount = 0;
			this.items = null;
		}
	}
	
	static final boolean fileExists(File file) {
		try {
			return ((file != null) && file.exists());
		}
		catch (Throwable e) {
			return false;
		}
	}
	
	// Returns 0 when a new pending entry was registered, 1 if the destination file
	// could not be created, 2 if it already exists and 3 if the key is already pending.
	static final int beginLoad(String key, File dstFile, boolean checkDiskCache, ThumbnailLoader task, FsEntry item) {
		int result;
		
		synchronized (pendingByKey) {
			ArrayList<PendingRequest> pending = pendingByKey.get(key);
			if (pending != null) {
				// The request is queued for deliver, so the caller does not need to generate the
				// same key again.
				if ((task != null) && (item != null)) {
					pending.add(new PendingRequest(task, item));
				}
				result = 3;
			}
			else if (checkDiskCache && fileExists(dstFile)) {
				result = 2;
			}
			else {
				if (checkDiskCache) {
					try {
						// createNewFile fails when the file already exists, so only one caller can
						// claim the destination file.
						if (!dstFile.createNewFile()) {
							result = 1;
						}
						else {
							pendingByKey.put(key, new ArrayList<PendingRequest>());
							result = 0;
						}
					}
					catch (Throwable e) {
						result = 1;
					}
				}
				else {
					pendingByKey.put(key, new ArrayList<PendingRequest>());
					result = 0;
				}
			}
		}
		
		return result;
	}
	
	static final void deliver(String key, Drawable drawable) {
		synchronized (pendingByKey) {
			// The key is removed even when the drawable is null, so waiting requests are dropped
			// without a notification and a later beginLoad can start over.
			ArrayList<PendingRequest> pending = pendingByKey.remove(key);
			if ((pending != null) && (drawable != null)) {
				for (PendingRequest request : pending) {
					request.task.notifyDrawable(request.item, drawable);
				}
			}
		}
	}
	
	public static final String keyOf(FsEntry item) {
		// Times are reduced to seconds, so entries that differ only in milliseconds get the same
		// key.
		return makeKey(item.getNameHash(), item.getLastModified() / 1000, item.getSize());
	}
	
	public static final String keyOf(File file) {
		return makeKey(FsEntry.hashKey(file.getName()), file.lastModified() / 1000, file.length());
	}
	
	public static final boolean isValidKey(String key) {
		// Checks the shape makeKey produces: 42 characters, dashes at indexes 8 and 25, and no
		// dot.
		return (key != null) && (key.length() == 42) && (key.indexOf('.') == -1) && (key.indexOf('-') == 8) && (key.lastIndexOf('-') == 25);
	}
	
	// Encodes hash, time and size as nibbles into a 42-character "hash-time-size" key.
	static final String makeKey(int itemHash, long itemTime, long itemSize) {
		char[] raw = new char[42];
		raw[8] = '-';
		raw[25] = '-';
		
		int i, piece;
		
		// The hash is written lowest nibble first: 0x1F puts encodingChars[15] at index 0,
		// encodingChars[1] at index 1, and encodingChars[0] at indexes 2 to 7.
		for (i=0; i<8; i++) {
			piece = (itemHash & 15);
			itemHash >>>= 4;
			raw[i] = encodingChars[piece];
		}
		
		// Sixteen nibbles cover all 64 bits, and the unsigned shift keeps negative values from
		// carrying sign bits into the key.
		for (i=9; i<25; i++) {
			piece = ((int) itemTime) & 15;
			itemTime >>>= 4;
			raw[i] = encodingChars[piece];
		}
		
		for (i=26; i<42; i++) {
			piece = ((int) itemSize) & 15;
			itemSize >>>= 4;
			raw[i] = encodingChars[piece];
		}
		
		return new String(raw);
	}
	
	public final Drawable getThumbnail(FsEntry item, boolean allowDiskLoad) {
		if (isThumbnailable(item)) {
			// The key is built from getSelf(), so an entry and the entry it resolves to share one
			// cache entry.
			String key = keyOf(item.getSelf());
			return defaultCache.load(key, allowDiskLoad);
		}
		return null;
	}
	
	public static final boolean isThumbnailable(FsEntry item) {
		if ((item == null) || !item.isFile()) {
			return false;
		}
		
		item = item.getSelf();
		FsSource src = item.getSource();
		
		if (src instanceof ArchiveProvider) {
			if (!((ArchiveProvider) src).isUsable()) {
				return false;
			}
		}
		
		FileIcons.FileCategory cat = FileIcons.getFileCategory(item);
		
		// Images pass from any source, including a usable archive, while Android apps, video and
		// audio pass only when they come from the local file provider.
		return ((cat == FileIcons.FileCategory.IMAGE) || ((cat == FileIcons.FileCategory.APP_ANDROID) || (cat == FileIcons.FileCategory.VIDEO) || (cat == FileIcons.FileCategory.AUDIO)) && (item.getSource() == LocalFileProvider.getInstance()));
	}
	
	public static final synchronized ThumbnailManager findManager(ThumbnailCallback listener) {
		return managersByListener.get(listener);
	}
	
	/**
	 * Returns the existing manager for this listener, or creates and registers one in both maps; a
	 * null listener gets null.
	 */
	public static final synchronized ThumbnailManager getManager(ThumbnailCallback listener) {
		if (listener == null) {
			return null;
		}
		ThumbnailManager manager = findManager(listener);
		if (manager == null) {
			managersByListener.put(listener, (manager = new ThumbnailManager()));
			listenersByManager.put(manager, listener);
		}
		return manager;
	}
	
	public static final synchronized ThumbnailManager removeManager(ThumbnailCallback listener) {
		// With an unknown listener the manager is null and nothing is removed from either map.
		ThumbnailManager manager = managersByListener.remove(listener);
		listenersByManager.remove(manager);
		return manager;
	}
	
	public static final synchronized boolean isManaged(ThumbnailManager manager) {
		return managersByListener.containsValue(manager);
	}
	
	public static final synchronized ThumbnailCallback getListener(ThumbnailManager manager) {
		return listenersByManager.get(manager);
	}
	
	public static final String getCachePath() {
		return cacheDir.getPath();
	}
	
	/**
	 * Empties the older cache directory of files whose names have no dot and removes the directory
	 * once every entry has been deleted.
	 */
	public static final void deleteStaleCache() {
		try {
			File cache = new File(Environment.getExternalStorageDirectory(), ".BlueFTP_cache");
			if (!fileExists(cache)) {
				return;
			}
			
			File[] files = cache.listFiles();
			if (files != null) {
				// The counter starts at the number of entries and drops with each deletion, so a
				// dotted file or a subdirectory keeps it above zero.
				int count = files.length;
				
				for (File file : files) {
					try {
						if (file != null) {
							if (file.isFile()) {
								String name = file.getName();
								if (name.indexOf('.') == -1) {
									boolean deleted = file.delete();
									if (deleted) {
										--count;
									}
								}
							}
						}
					}
					catch (Throwable e) {
					}
				}
				
				if (count <= 0) {
					// delete only removes an empty directory, and the count check keeps it from
					// being attempted while entries remain.
					cache.delete();
				}
			}
		}
		catch (Throwable e) {
		}
	}
}
