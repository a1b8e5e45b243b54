/*
 * Feeds an expandable list from DeviceStore, with each group showing one of the store's device
 * lists. Group headers are titled from a shared array of group names loaded from resources. Child
 * rows are DeviceItemView objects kept per group in a map keyed by device. They are reused instead
 * of the recycled convertView, so refreshAll and refreshDevice can rebind rows that already exist.
 * The name array must be loaded before construction, because its length sets the number of groups
 * and of cached view slots.
 */
package best.app.forsharing.devices;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

import it.medieval.bluetooth.BluetoothDevice;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An {@link android.widget.ExpandableListAdapter} that shows devices split in different groups
 */
public final class DeviceListAdapter extends BaseExpandableListAdapter
{
   //
   //Instance data
   //
   private final Context context;                        //Context 
   private final DeviceStore store;                      //Object that stores all the tabs
   private final GroupHeaderView[] groupViews;           //Views used to display the group
   private final Hashtable<BluetoothDevice, DeviceItemView>[] childViews;  //Views used to display the devices of a group
   
   /**
    *  Constructor, loads the group names from the resources if not yet loaded
    *  @param activityContext The activity context
    */
   public DeviceListAdapter(Context activityContext)
   {
      // Must run before getGroupCount below, which reads the length of the shared name array and
      // would fail while it is still null.
      ensureGroupNames();
      context = activityContext;
      store = DeviceStore.getInstance();
      groupViews = new GroupHeaderView[getGroupCount()];
      // One map per group, so a device that sits in two store lists gets a separate view in each
      // group.
      childViews = new Hashtable [groupViews.length];
      for (int i = 0; i < groupViews.length; i++)
      {
         childViews[i] = new Hashtable<BluetoothDevice, DeviceItemView>();
      }
   }

   @Override
   public final boolean hasStableIds()
   {
      return true;
   }

   @Override
   public final boolean isChildSelectable(int groupPosition, int childPosition)
   {
      return true;
   }

   @Override
   public final Object getChild(int groupPosition, int childPosition)
   {
      return store.getDevice(groupPosition, childPosition);
   }

   @Override
   public final long getChildId(int groupPosition, int childPosition)
   {
      return childPosition;
   }
   
   /**
    * Refreshes the content of all the child views
    */
   public final void refreshAll()
   {
      for (int i = 0; i < childViews.length; i++)
      {
         Enumeration<DeviceItemView> views = childViews[i].elements();
         
         while (views.hasMoreElements())
         {
            DeviceItemView v = views.nextElement();
            v.refresh();
            v.invalidate();
         }
      }
   }
   
   /**
    * Refreshes the content of the view associated with the given device if found
    * @param deviceToRefresh The device to refresh
    */
   public final void refreshDevice(BluetoothDevice deviceToRefresh)
   {
      for (int i = 0; i < childViews.length; i++)
      {
         // Every group is searched, because the same device can be in several lists and so own a
         // row in each.
         DeviceItemView view = childViews[i].get(deviceToRefresh);
         
         if (view != null)
         {
            view.refresh();
            view.invalidate();
         }
      }
   }

   @Override
   public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
      ViewGroup parent)
   {
      BluetoothDevice device = store.getDevice(groupPosition, childPosition); 
      DeviceItemView view = null;
      
      // A null device, which getDevice returns for a bad index, gets a fresh view that bind leaves
      // empty and that is never cached.
      if (device != null)
      {
         view = childViews[groupPosition].get(device);
      }
      
      // Any other device keeps the first view built for it, and later calls return it without
      // rebinding, so changes reach it only through refreshAll or refreshDevice.
      if (view == null)
      {
         view = new DeviceItemView(context);
         view.bind(device);
         view.setDevice(device);
         if (device != null)
         {
            childViews[groupPosition].put(device, view);
         }
      }
      
      return view;
   }

   @Override
   public final int getChildrenCount(int groupPosition)
   {
      return store.listSize(groupPosition);
   }
   
   
   //
   //Group
   //
   
   private static final AtomicReference<String[]> groupNames = new AtomicReference<String[]>();
   
   /**
    * (Re)loads the group names from the resources
    */
   public static final void loadGroupNames()
   {
      groupNames.set(ResourceHelper.getStringArray(R.array.device_groups));
   }
   
   private static final void ensureGroupNames()
   {
      // Loads only on first use; loadGroupNames can still be called directly to replace the names.
      if (groupNames.get() == null)
      {
         loadGroupNames();
      }
   }
   
   @Override
   public final Object getGroup(int groupPosition)
   {
      return groupNames.get()[groupPosition];
   }

   @Override
   public final int getGroupCount()
   {
      return groupNames.get().length;
   }

   @Override
   public final long getGroupId(int groupPosition)
   {
      return groupPosition;
   }

   @Override
   public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
   {
      // Header views are built lazily once per group, and their text is reset on every call.
      if (groupViews[groupPosition] == null) 
      {
         groupViews[groupPosition] = new GroupHeaderView(context);
      }
      
      groupViews[groupPosition].setText((String)getGroup(groupPosition));
      
      return groupViews[groupPosition];
   }
}
