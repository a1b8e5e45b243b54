/*
 * Shows one FsEntry as a grid cell inflated from grid_item, with a thumbnail image, a busy spinner
 * and a labelled check box. bind tags the row and check box with the entry, sets the label, asks
 * the ThumbnailManager for a thumbnail or falls back to the entry's icon, and applies the check
 * state. A user toggle goes through onCheckedChanged, which restyles the row and forwards the
 * change to the listener. setCheckState detaches the listener first, so programmatic changes are
 * only restyled. Text colours and the checked background are static and shared by every row.
 */
package best.app.forsharing.files;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import best.app.forsharing.FileIcons;
import best.app.forsharing.R;
import best.app.forsharing.thumbnails.ThumbnailCache;
import best.app.forsharing.thumbnails.ThumbnailManager;

import it.medieval.fs.core.FsEntry;

public final class GridItemView extends RelativeLayout implements android.widget.CompoundButton.OnCheckedChangeListener, ThumbnailItemView
{
  // ================================================================================================
  // STATIC INITIALIZATION
  // ================================================================================================
  private final static synchronized void loadResources(final Context context)
  {

    // Loads into statics shared by every row; the synchronized static method keeps two rows from
    // loading at once, and loading repeats while any value still holds its -1 or null start value.
    if ((background == null) || (checkedTextColor == -1) || (uncheckedTextColor == -1))
    {
      final Resources r = context.getResources();

      uncheckedTextColor = r.getColor(android.R.color.primary_text_dark);
      checkedTextColor = r.getColor(android.R.color.primary_text_light);
      background = r.getDrawable(android.R.color.background_light);
      if (background != null)
      {
        // An alpha of 170 out of 255 makes the checked background about two thirds opaque.
        background.setAlpha(170);
      }
    }
  }

  // ================================================================================================
  // SHARED DATA
  // ================================================================================================
  private static int checkedTextColor = -1;
  private static int uncheckedTextColor = -1;
  private static Drawable background = null;

  // ================================================================================================
  // NON SHARED DATA
  // ================================================================================================
  private final int checkPadding;
  private final ProgressBar busyIndicator;
  private final ImageView thumbnail;
  private final CheckBox checkBox;
  private final ThumbnailManager loader;
  private final CompoundButton.OnCheckedChangeListener checkListener;

  /**
   * Styling state last applied by applyChecked; it starts at the check box's initial state, so
   * only a real change restyles.
   */
  private boolean checked;

  public GridItemView(final Context context, final CompoundButton.OnCheckedChangeListener listener, final ThumbnailManager loader)
  {
    super(context);

    this.loader = loader;
    ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_item, this);

    busyIndicator = (ProgressBar) findViewById(R.id.grid_item_id_busy);
    thumbnail = (ImageView) findViewById(R.id.grid_item_id_image);
    checkBox = (CheckBox) findViewById(R.id.grid_item_id_check);
    checkBox.setOnCheckedChangeListener(this);

    checkPadding = checkBox.getPaddingLeft();
    checked = checkBox.isChecked();
    checkListener = listener;
    loadResources(context);
  }

  @Override
  public final synchronized Object getTag()
  {
    return super.getTag();
  }

  /**
   * The check box gets the same tag so FileGridAdapter.onCheckedChanged can find the entry from
   * the button, and the row tag lets findViewWithTag locate this row for thumbnail updates.
   */
  @Override
  public final synchronized void setTag(final Object tag)
  {
    checkBox.setTag(tag);
    super.setTag(tag);
  }

  @Override
  public final boolean getCheckState()
  {
    return (checkBox.isChecked());
  }

  private final void loadThumbnail(final FsEntry entry, final boolean forced)
  {
    // Without a loader no thumbnail is requested and the entry icon is shown.
    final Drawable thumb = loader == null ? null : loader.getThumbnail(entry, forced);

    // The spinner shows only while no thumbnail is ready and the loader reports the entry as
    // current.
    busyIndicator.setVisibility((thumb == null) && (loader != null) && loader.isCurrent(entry) == true ? View.VISIBLE : View.GONE);
    thumbnail.setImageDrawable((thumb != null ? thumb : FileIcons.getEntryIcon(entry.getSelf())));
    // A non-null thumbnail must be a BitmapDrawable or this cast throws; null is recorded when the
    // icon is shown.
    ThumbnailCache.putBitmap(this, (thumb != null ? ((BitmapDrawable) thumb).getBitmap() : null));
  }

  private final void applyChecked(final boolean state)
  {

    // Restyles only on a real change, so repeated calls with the same state do nothing.
    if (this.checked != state)
    {
      this.checked = state;
      if (state == true)
      {
        setBackgroundDrawable(background);
        checkBox.setTextColor(checkedTextColor);
      }
      else
      {
        checkBox.setTextColor(uncheckedTextColor);
        setBackgroundDrawable(null);
      }
    }
  }

  /**
   * Forces the loader to fetch the thumbnail again for the bound entry; does nothing before the
   * first bind.
   */
  public final void refresh()
  {
    final FsEntry entry = (FsEntry) getTag();

    if (entry != null)
    {
      loadThumbnail(entry, true);
    }
  }

  @Override
  public final void setThumbnail(final Drawable image)
  {
    // A null image leaves the current image and spinner unchanged.
    if (image != null)
    {
      thumbnail.setImageDrawable(image);
      ThumbnailCache.putBitmap(this, (image != null ? ((BitmapDrawable) image).getBitmap() : null));
      busyIndicator.setVisibility(View.GONE);
    }
  }

  @Override
  public final void bind(final FsEntry entry, final Boolean isChecked)
  {
    // A null entry leaves the row as it was.
    if (entry != null)
    {
      setTag((Object) entry);
      checkBox.setText(entry.toString());
      loadThumbnail(entry, false);
      // Applied last, with a null state read as unchecked.
      setCheckState((isChecked != null ? isChecked.booleanValue() : false));
    }
  }

  @Override
  public final void setSelectable(final boolean state)
  {

    // Only a change of clickability touches the drawable and padding: selectable rows get the
    // check drawable and their layout padding, others the clear drawable and no left padding.
    if (checkBox.isClickable() != state)
    {
      checkBox.setClickable(state);
      checkBox.setButtonDrawable((state == true ? R.drawable.thumb_check : R.drawable.thumb_clear));
      checkBox.setPadding((state == true ? checkPadding : 0), checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
    }
  }

  /**
   * Reloads the current thumbnail if the current one is recycled.
   */
  final void reloadIfRecycled()
  {
    // Assumes the image is a BitmapDrawable; a recycled bitmap can no longer be drawn, so the
    // entry's icon replaces it.
    final BitmapDrawable drawable = (BitmapDrawable) thumbnail.getDrawable();
    Bitmap bmp = (drawable != null ? drawable.getBitmap() : null);

    if (bmp != null && bmp.isRecycled() == true)
    { // the bitmap is dead !!!
      thumbnail.setImageDrawable(FileIcons.getEntryIcon((FsEntry) getTag()));
    }
  }

  @Override
  public final void setBusy(final boolean busy)
  {

    busyIndicator.setVisibility(busy ? View.VISIBLE : View.GONE);
  }

  @Override
  public final void setCheckState(final boolean state)
  {
    // Detaching the listener keeps setChecked from reaching onCheckedChanged, so programmatic
    // changes are not forwarded to checkListener and applyChecked is called by hand instead.
    checkBox.setOnCheckedChangeListener(null);
    checkBox.setChecked(state);
    applyChecked(state);
    checkBox.setOnCheckedChangeListener(this);
  }

  @Override
  public final void onCheckedChanged(final CompoundButton button, final boolean isChecked)
  {
    // Reached on user toggles; restyles first, then forwards so the adapter records the new state.
    applyChecked(isChecked);
    if (checkListener != null)
    {
      checkListener.onCheckedChanged(button, isChecked);
    }
  }
}
