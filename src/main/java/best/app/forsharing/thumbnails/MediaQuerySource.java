/*
 * Describes one media kind to the indexer: where its items and thumbnails live, which columns to
 * read, and thumbnail sort order.
 */
package best.app.forsharing.thumbnails;

import android.net.Uri;

abstract class MediaQuerySource {
	public abstract Uri getContentUri(boolean isInternal);
	/**
	 * Index 0 must be the id column and index 1 the file path column, because scanSource reads
	 * them in that order.
	 */
	public abstract String[] getProjection();
	
	public abstract Uri getThumbnailUri(boolean isInternal);
	/**
	 * Index 0 must be the column matching the media id, and index 1 the thumbnail file path.
	 */
	public abstract String[] getThumbnailProjection();
	public abstract String getSortOrder();
}
