/*
 * Adds a thumbnail image and a busy indicator to a file row.
 */
package best.app.forsharing.files;

import android.graphics.drawable.Drawable;

public interface ThumbnailItemView extends FileItemView
{
  public void setThumbnail(Drawable d);

  public void setBusy(boolean b);
}
