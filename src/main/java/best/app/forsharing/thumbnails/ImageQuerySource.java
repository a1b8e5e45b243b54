/*
 * Supplies the image tables to MediaThumbnailIndexer: each image row is read as its id plus file
 * path, and thumbnail rows are matched on IMAGE_ID and read for their own file path.
 */
package best.app.forsharing.thumbnails;

import android.net.Uri;
import android.provider.MediaStore;

final class ImageQuerySource extends MediaQuerySource {
	@Override
	public final Uri getContentUri(boolean isInternal) {
		return isInternal ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	public final String[] getProjection() {
		return new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
	}
	
	@Override
	public final Uri getThumbnailUri(boolean isInternal) {
		return isInternal ? MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	}
	
	@Override
	public final String[] getThumbnailProjection() {
		return new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
	}
	
	@Override
	public final String getSortOrder() {
		// Thumbnail rows come back ordered by kind; when one image has several thumbnails, the
		// indexer keeps the first existing one, because it drops each source path once that path
		// is mapped.
		return MediaStore.Images.Thumbnails.KIND;
	}
}
