package best.app.forsharing.devices;

import android.content.Context;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.TextView;

import best.app.forsharing.R;

/**
 * A view used as header in a device group
 */
public final class GroupHeaderView extends TextView
{
   /**
    * Constructor
    * @param context The context (must not be {@code null})
    */
   public GroupHeaderView(Context context)
   {
      super(context);
      setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      // Only left padding, taken from a dimension resource.
      setPadding(context.getResources().getDimensionPixelSize(R.dimen.device_group_pad_left), 0, 0, 0);
      // AbsListView.LayoutParams because the header is a row of a list; its height is fixed by
      // device_group_height.
      setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, context.getResources().getDimensionPixelSize(R.dimen.device_group_height)));
   }
}
