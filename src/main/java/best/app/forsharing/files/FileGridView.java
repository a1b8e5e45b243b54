/*
 * Declares what a file grid widget offers: taking an adapter, creating and recognising item views,
 * reporting columns, rows, zoom, scroll and selection state, saving and restoring state as a
 * Parcelable, and taking a click listener.
 */
package best.app.forsharing.files;

import android.content.Context;
import android.os.Parcelable;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

public interface FileGridView
{
  public void setAdapter(ListAdapter adapter);

  /**
   * The listener is attached to the new row so its check box changes are reported.
   */
  public FileItemView createItemView(Context ctx, CompoundButton.OnCheckedChangeListener checkListener);

  /**
   * Takes Object so any recycled view can be tested before being cast to a row.
   */
  public boolean isItemView(Object v);

  public int getColumnCount();

  public int getRowCount();

  public int getZoomLevel();

  public void restoreState(final Parcelable state);

  public Parcelable saveState();

  public void resetScroll();

  public int getFirstVisiblePosition();

  public boolean isPositionChecked(int position);

  public boolean isSelectionMode();

  public void setPreciseSelection(int position);

  public void setOnItemClickListener(AdapterView.OnItemClickListener listener);

  public void setMex(int mex);
}
