/*
 * Callback receiving, for each FsEntry, a drawable, a boolean result or a path; each instance is
 * paired with one ThumbnailManager.
 */
package best.app.forsharing.thumbnails;

import android.graphics.drawable.Drawable;

import it.medieval.fs.core.FsEntry;

public interface ThumbnailCallback {
	public void onDrawable(FsEntry item, Drawable drawable);
	public void onResult(FsEntry item, boolean result);
	public void onPath(FsEntry item, String path);
}
