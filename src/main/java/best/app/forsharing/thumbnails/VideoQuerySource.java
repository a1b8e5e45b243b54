/*
 * Hands MediaQuerySource the MediaStore video tables: the video and thumbnail content URIs for
 * internal or external storage, the columns to read from each, and the thumbnail sort order.
 */
package best.app.forsharing.thumbnails;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Videos are joined to their thumbnail rows through VIDEO_ID.
 */
final class VideoQuerySource extends MediaQuerySource {
	@Override
	public final Uri getContentUri(boolean isInternal) {
		return isInternal ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	public final String[] getProjection() {
		return new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
	}
	
	@Override
	public final Uri getThumbnailUri(boolean isInternal) {
		return isInternal ? MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI : MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	public final String[] getThumbnailProjection() {
		// VIDEO_ID holds the _ID of the video row, so it lines up with the first column of
		// getProjection.
		return new String[] { MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA };
	}
	
	@Override
	public final String getSortOrder() {
		// Thumbnail rows come back ordered by their KIND value, not grouped by video.
		return MediaStore.Video.Thumbnails.KIND;
	}
}
