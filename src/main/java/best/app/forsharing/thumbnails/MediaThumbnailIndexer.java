/*
 * Builds a process-wide map from file keys to existing MediaStore thumbnail files, so a thumbnail
 * the system already made can be looked up by key. indexThumbnails claims a scan slot, then
 * scanSource runs two queries per source and storage volume: first it collects media ids with
 * their file paths, then it reads the thumbnail rows for those ids. Each source path is turned
 * into a key with ThumbnailManager.keyOf and mapped to its thumbnail file. Scans run at most once
 * every 20 minutes, and after the first scan only media added since the previous scan is queried.
 */
package best.app.forsharing.thumbnails;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import best.app.forsharing.DeviceCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

final class MediaThumbnailIndexer {
	private static final Hashtable<String, File> thumbnailsByKey = new Hashtable<String, File>();
	private static long lastScanTime = 0L;
	private static final Object lock = new Object();
	
	/**
	 * Returns -1 when less than 20 * 60 * 1000 = 1,200,000 ms have passed since the last claim.
	 * Otherwise it records the current time and returns the previous one, which is 0 on the first
	 * call, so the first scan has no date filter.
	 */
	private static final long claimScanTime() {
		synchronized (lock) {
			final long currentTime = System.currentTimeMillis();
			if ((currentTime - lastScanTime) < (20 * 60 * 1000)) {
				return -1L;
			}
			final long result = lastScanTime;
			lastScanTime = currentTime;
			return result;
		}
	}
	
	/**
	 * Returns null until a scan has mapped the key; entries are only ever added, never removed.
	 */
	public static final File getThumbnail(String key) {
		return thumbnailsByKey.get(key);
	}
	
	/**
	 * For fields A and B with minDate 5,000,000 ms the result is "(A IS NOT NULL) AND (B IS NOT
	 * NULL) AND (date_added > 5000)"; with minDate 0 only the NOT NULL terms remain.
	 */
	private static final String buildQuery(final String[] fields, final long minDate) {
		final StringBuilder query = new StringBuilder();
		
		appendNotNull(query, fields);
		
		if (minDate > 0L) {
			query.append((query.length() == 0) ? "(" : " AND (");
			query.append(MediaStore.MediaColumns.DATE_ADDED);
			query.append(" > ");
			// DATE_ADDED is stored in seconds, minDate in milliseconds
			query.append(Long.toString(minDate / 1000L));
			query.append(')');
		}
		
		return query.toString();
	}
	
	private static final String buildIdQuery(final String[] fields, final long minDate, final PathMultiMap pathsById) {
		final StringBuilder idQuery = new StringBuilder();
		
		appendNotNull(idQuery, fields);
		
		// Only incremental scans restrict thumbnails to the collected ids; a full scan reads every
		// thumbnail row.
		if (minDate > 0L) {
			idQuery.append((idQuery.length() == 0) ? "(" : " AND (");
			idQuery.append(fields[0]);
			idQuery.append(" IN (");
			for (Long id : pathsById.keySet()) {
				idQuery.append(id.longValue());
				idQuery.append(',');
			}
			// With ids 3 and 7 the builder ends in "IN (3,7,"; the trailing comma becomes ')' and
			// the next append closes the group, giving "(image_id IN (3,7))".
			idQuery.setCharAt(idQuery.length() - 1, ')');
			idQuery.append(')');
		}
		
		return idQuery.toString();
	}
	
	private static final void appendNotNull(StringBuilder builder, final String[] fields) {
		if ((builder != null) && (fields != null)) {
			for (String string : fields) {
				if (string != null) {
					builder.append((builder.length() == 0) ? "(" : " AND (");
					builder.append(string);
					builder.append(" IS NOT NULL)");
				}
			}
		}
	}
	
	public static final void indexThumbnails(Context context) {
		final long scanTime = claimScanTime();
		if (scanTime >= 0) {
			// Each source is scanned on both the internal and the external volume, all with the
			// same previous scan time.
			MediaQuerySource images = new ImageQuerySource();
			scanSource(context, images, true, scanTime);
			scanSource(context, images, false, scanTime);
			
			MediaQuerySource audio = new AudioQuerySource();
			scanSource(context, audio, true, scanTime);
			scanSource(context, audio, false, scanTime);
			
			// Video is only scanned when DeviceCompat.isEclairOrLater() is true.
			if (DeviceCompat.isEclairOrLater()) {
				MediaQuerySource video = new VideoQuerySource();
				scanSource(context, video, true, scanTime);
				scanSource(context, video, false, scanTime);
			}
		}
	}
	
	private static final void scanSource(final Context context, final MediaQuerySource src, final boolean isInternal, final long minDate) {
		if ((context == null) || (src == null)) {
			return;
		}
		
		final PathMultiMap pathsById = new PathMultiMap();
		Cursor cursor = null;
		
		try {
			final String[] projection = src.getProjection();
			final String query = buildQuery(projection, minDate);
			// Any failure in this query, including a null cursor, is swallowed, and the scan
			// continues with whatever ids were collected.
			cursor = context.getContentResolver().query(src.getContentUri(isInternal), projection, query, null, null);
			
			if (cursor.moveToFirst()) {
				final int idField = cursor.getColumnIndex(projection[0]);
				final int dataField = cursor.getColumnIndex(projection[1]);
				long id;
				
				do {
					id = cursor.getLong(idField);
					pathsById.addPath(id, cursor.getString(dataField));
				} while (cursor.moveToNext());
			}
		}
		catch (final Throwable e) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		// Nothing was found, so no thumbnail query is made.
		if (pathsById.isEmpty()) {
			return;
		}
		
		try {
			final String[] projection = src.getThumbnailProjection();
			final String query = buildIdQuery(projection, minDate, pathsById);
			cursor = context.getContentResolver().query(src.getThumbnailUri(isInternal), projection, query, null, src.getSortOrder());
			
			if (cursor.moveToFirst()) {
				final int idField = cursor.getColumnIndex(projection[0]);
				final int dataField = cursor.getColumnIndex(projection[1]);
				long id;
				String path;
				File thumbnail;
				String key;
				
				do {
					id = cursor.getLong(idField);
					path = cursor.getString(dataField);
					thumbnail = new File(path);
					
					// Rows whose thumbnail file is missing are skipped, so their paths stay
					// available for a later row with the same id.
					if (ThumbnailManager.fileExists(thumbnail)) {
						// getPaths returns a copy, so removePath below can change the map while
						// this loop iterates.
						ArrayList<String> pathList = pathsById.getPaths(id);
						if (pathList != null) {
							for (String sourcePath : pathList) {
								if (sourcePath != null) {
									key = null;
									
									try {
										key = ThumbnailManager.keyOf(new File(sourcePath));
									}
									catch (final Throwable e) {
									}
									
									if (key != null) {
										try {
											thumbnailsByKey.put(key, thumbnail);
											// Removing the path makes later rows for the same id
											// skip it, so the first existing thumbnail in sort
											// order wins.
											pathsById.removePath(id, sourcePath);
										}
										catch (final Throwable e) {
										}
									}
								}
							}
						}
					}
				} while (cursor.moveToNext());
			}
		}
		catch (final Throwable e) {
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
