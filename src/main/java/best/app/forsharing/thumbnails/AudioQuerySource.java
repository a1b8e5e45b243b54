/*
 * Supplies the audio tables to MediaThumbnailIndexer: media rows are read as album id plus file
 * path, and thumbnails come from the albums table's art column, so every track of one album is
 * mapped to that album's art.
 */
package best.app.forsharing.thumbnails;

import android.net.Uri;
import android.provider.MediaStore;

final class AudioQuerySource extends MediaQuerySource {
	@Override
	public final Uri getContentUri(final boolean isInternal) {
		return isInternal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	public final String[] getProjection() {
		return new String[] { MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA };
	}
	
	@Override
	public final Uri getThumbnailUri(final boolean isInternal) {
		return isInternal ? MediaStore.Audio.Albums.INTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	public final String[] getThumbnailProjection() {
		return new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART };
	}
	
	@Override
	public final String getSortOrder() {
		// Null leaves the albums query in the provider's default order.
		return null;
	}
}
