/*
 * Expandable device list that registers itself as its own collapse listener in every constructor,
 * so a collapse of group 3 is undone at once; other groups collapse normally.
 */
package best.app.forsharing.devices;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 *  Expandable list of devices
 */
public final class ViewDeviceList extends ExpandableListView implements
   ExpandableListView.OnGroupCollapseListener
{
   public ViewDeviceList(Context context)
   {
      super(context);
      setOnGroupCollapseListener(this);
   }

   public ViewDeviceList(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setOnGroupCollapseListener(this);
   }


   public ViewDeviceList(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      setOnGroupCollapseListener(this);
   }


   /**
    * @see android.widget.ExpandableListView.OnGroupCollapseListener#onGroupCollapse(int)
    */
   @Override
   public final void onGroupCollapse(int groupPosition)
   {
      //Keep group 3 always expanded
      if (groupPosition == 3)
      {
         // Expanding again from inside the collapse callback keeps group 3 open whatever caused
         // the collapse.
         expandGroup(3);
      }
   }


}
