package best.app.forsharing.devices;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.DeviceClass;

import java.util.Vector;

/**
 *  Simple (singleton) class that associates a list of Bluetooth devices to an index (i.e. 0..3)<br/><br/>
 *  It also provides a persistent storage for devices and for the answer to the query 
 *  'do keep or hide the device'.
 */
public final class DeviceStore
{
   //
   //Static code
   //
   private static DeviceStore instance;  //Only one instance is allowed
   static {instance = null;}
   
   /**
    * Set only by load(). Until then save() does nothing, so an early save cannot wipe the stored
    * lists with empty ones.
    */
   private static boolean initialized = false;
   
   /**
    *  @return The object to get devices lists from
    */
   public static final synchronized DeviceStore getInstance()
   {
      // The method is synchronized, so concurrent first calls still share a single instance.
      if (instance == null) 
      {
         instance = new DeviceStore();
      }
      return instance;
   }
   
   private static final void readNames(SharedPreferences prefs, String key, Vector<String> store)
   {
      String names = prefs.getString(key, null);
      if (names != null)
      {
         // Names are stored one per line, so a name that contains a space is read back whole.
         String[] list = names.split("\n");
         if (list != null)
         {  
            for (String s : list)
            {
               // Repeated names are added only once.
               if ((s != null) && !store.contains(s))
               {
                  store.add(s);
               }
            }
         }
      }
   }
   
   private static final void writeNames(SharedPreferences.Editor saver, String key, Vector<String> store)
   {
      // A null or empty list removes the key instead of storing an empty string.
      if ((store == null) || store.isEmpty())
      {
         try {saver.remove(key);} catch (Throwable e) {}
      }
      else
      {
         StringBuilder sb = new StringBuilder();
         
         // Iterates a clone, so changes to the shared Vector during the loop cannot break the
         // fail-fast iterator.
         for (String s : (Vector<String>)store.clone())
         {
            if (sb.length() > 0)
            {
               sb.append('\n');
            }
            sb.append(s);
         }
         
         try {saver.putString(key, sb.toString());} catch (Throwable e) {}
      }
   }
   
   private static final void writeDevices(SharedPreferences.Editor saver, String tag, Vector<BluetoothDevice> storage)
   {
      int index = 0;
      
      for (BluetoothDevice bd : storage)
      {
         try
         {
            DeviceClass dc = null;
            String name = null;
            String save = null;
            // Fallback class stored when the device class cannot be read. DeviceItemView uses the
            // same value.
            int clazz = 0xff000000;
            
            try {save = bd.getAddress(); name = bd.readRemoteName(true);} catch (Throwable e) {}
            try {dc = bd.getDeviceClass(true); clazz = dc.getValue();} catch (Throwable e) {}
            
            // Only devices whose getAddress() succeeds are written, and the index grows only then.
            // Stored indices therefore run 0..n-1 with no gaps, which readDevices depends on.
            if (save != null)
            {
               // With tag "book_" and index 2 the keys are "book_mac_2", "book_nam_2" and
               // "book_cod_2". The mac_ entry holds getAddress().
               saver.putString(tag + "mac_" + index, save); //$NON-NLS-1$ //$NON-NLS-2$
               saver.putString(tag + "nam_" + index, name); //$NON-NLS-1$ //$NON-NLS-2$
               saver.putInt(tag + "cod_" + index, clazz); //$NON-NLS-1$ //$NON-NLS-2$
               index++;
            }
         }
         catch (Throwable t) {}
      }
   }
   
   private static final void readDevices(SharedPreferences prefs, String tag, BluetoothAdapter bza, Vector<BluetoothDevice> store)
   {
      int index = 0;
      
      // Reads consecutive indices and stops at the first missing mac_ key, so a gap hides every
      // later entry.
      for (;;)
      {
         String name = prefs.getString(tag + "nam_" + index, null); //$NON-NLS-1$
         String save = prefs.getString(tag + "mac_" + index, null); //$NON-NLS-1$
         // A missing class reads as 0.
         int clazz = prefs.getInt(tag + "cod_" + index, 0); //$NON-NLS-1$
         
         if (save == null)
         {
            break;
         }
         
         try
         {
            BluetoothDevice bd = bza.createRemoteDevice(save, name, clazz);
            // A device that is already listed is skipped. A failing createRemoteDevice skips only
            // that index and reading goes on.
            if (!store.contains(bd))
            {
               store.add(bd);
            }
         }
         catch (Throwable t) {}
         
         index++;
      }
   }
   
   /**
    *  Does nothing if not initialized, otherwise saves the lists 0 and 1 and the hidden names to a permanent storage
    *  @param context Used to access the Shared Preferences
    */
   public static final synchronized void save(Context context)
   {
      if (initialized)
      {
         SharedPreferences prefs = context.getSharedPreferences("db_devices", Context.MODE_PRIVATE); //$NON-NLS-1$
         SharedPreferences.Editor saver = prefs.edit();
         
         // Clearing first drops entries from a longer earlier save. If a list shrank from 5 to 3,
         // the keys for indices 3 and 4 would otherwise be read back.
         saver.clear();
         
         writeDevices(saver, "book_", DeviceStore.getInstance().getList(0)); //$NON-NLS-1$
         writeDevices(saver, "last_", DeviceStore.getInstance().getList(1)); //$NON-NLS-1$
         writeNames(saver, "cache_hide", DeviceStore.getInstance().hiddenNames); //$NON-NLS-1$
         
         // commit() writes synchronously before returning.
         saver.commit();
      }
   }
   
   /**
    *  Reads all the persistent devices and the policy for the 'cache' tab, if any, from the store.<br/>
    *  Applies the policy to all the devices from the adapter and fills the cached tab
    *  @param context Used to access the Shared Preferences
    *  @param bza The bluetooth adapter interface
    */
   public static final synchronized void load(Context context, BluetoothAdapter bza)
   {
      // Runs at most once. A null adapter leaves initialized false, so a later call can still
      // load.
      if ((bza != null) && !initialized)
      {
         SharedPreferences prefs = context.getSharedPreferences("db_devices", Context.MODE_PRIVATE); //$NON-NLS-1$
         
         readDevices(prefs, "book_", bza, DeviceStore.getInstance().getList(0)); //$NON-NLS-1$
         readDevices(prefs, "last_", bza, DeviceStore.getInstance().getList(1)); //$NON-NLS-1$
         readNames(prefs, "cache_hide", DeviceStore.getInstance().hiddenNames); //$NON-NLS-1$
         // Runs after readNames so the hidden names just read already filter list 2.
         populateCache(bza);
         
         initialized = true;
      }
   }

   //
   //Instance object
   //
   @SuppressWarnings("unchecked")
   private final Vector<BluetoothDevice> [] deviceLists = new Vector [4];  //List of devices
   /**
    * Hides by name, so every device sharing a hidden name is hidden too.
    */
   private final Vector<String> hiddenNames;     //List of names of "hidden" devices
   private final Vector<DeviceListAdapter> listeners;
   
   //
   //Constructor
   //
   private DeviceStore()
   {
      //Create the list of devices
      for (int i = 0; i < deviceLists.length; i++)
      {
         deviceLists[i] = new Vector<BluetoothDevice>();
      }

      //Create the listeners list
      listeners = new Vector<DeviceListAdapter>();
      
      //Create the list of hidden names
      hiddenNames = new Vector<String>();
   }
   
   /**
    *  Does not add the device if already present, otherwise adds the device to the end of the list.<br/>
    *  Calls {@link DeviceStore#notifyListeners()} when the device gets added, {@link #notifyDeviceChanged(BluetoothDevice)} otherwise.
    *  If the list is 0 or 1 removes the device from the 'hidden' ones, if any
    *  @param listIndex The index of the list
    *  @param device The device to checked
    */
   public final void addDevice(int listIndex, BluetoothDevice device)
   {
      if (device != null)
      {
         Vector<BluetoothDevice> list = getList(listIndex);
         
         if (!list.contains(device))
         {
            list.addElement(device);
            notifyListeners();
         }
         else
         {
            notifyDeviceChanged(device);
         }
         
         // Adding to list 0 or 1 unhides the name, so the device can reappear in list 2 on the
         // next populateCache.
         if ((listIndex == 1) || (listIndex == 0))
         {
            try {hiddenNames.remove(device.getName());} catch (Throwable t) {}
         }
      }
   }
   
   /**
    *  Does nothing if the device is {@code null}.<br/>
    *  Calls {@link DeviceStore#notifyListeners()} when the device gets removed.
    *  If the list is 2 the device is added to the 'hidden' ones
    *  @param listIndex The index of the list
    *  @param device The device to be removed
    */
   public final void removeDevice(int listIndex, BluetoothDevice device)
   {
      if (device != null)
      {
         Vector<BluetoothDevice> list = getList(listIndex);
         
         int pos = list.indexOf(device);
         if (pos != -1)
         {
            list.remove(pos);
            notifyListeners();
         }
         
         // Removing from list 2 hides the name even when the device was not in the list.
         if (listIndex == 2)
         {
            try
            {
               String name = device.getName();
               if (!hiddenNames.contains(name))
               {
                  hiddenNames.add(name);
               }
            }
            catch (Throwable t) {}
         }
      }
   }
   
   /**
    *  Clears a list and calls {@link DeviceStore#notifyListeners()}.<br/>
    *  If the list index is wrong the list 3 gets cleared
    *  @param listIndex The list index
    */
   public final void clearList(int listIndex)
   {
      // No bounds check: an out-of-range index clears list 3.
      getList(listIndex).removeAllElements();
      notifyListeners();
   }
   
   /**
    * Adds an adapter to the list of device adapters to be notified when a list changes
    * @param listener The adapter to add
    */
   public final void registerListener(DeviceListAdapter listener)
   {
      if (listener != null)
      {
         // Guarded by the listeners lock, which the notify methods hold while calling adapters, so
         // registration waits for a running notification.
         synchronized (listeners)
         {
            if (!listeners.contains(listener))
            {
               listeners.add(listener);
            }
         }
      }
   }
   
   /**
    * Removes an adapter from the list of device adapters to be notified when a list changes
    * @param listener The adapter to remove
    */
   public final void unregisterListener(DeviceListAdapter listener)
   {
      if (listener != null)
      {
         synchronized (listeners)
         {
            listeners.remove(listener);
         }
      }
   }
   
   /**
    * @param listIndex The list index
    * @return The size of the list associated with the index, 0 if no devices are in the list
    */
   public final int listSize(int listIndex)
   {
      return getList(listIndex).size();
   }
   
   /**
    * @param listIndex The list index
    * @return {@code true} if the list is empty, {@code false} otherwise
    */
   public final boolean isListEmpty(int listIndex)
   {
      return getList(listIndex).isEmpty();
   }

   /**
    *  @param listIndex The list index
    *  @param device The device to checked
    *  @return {@code true} if the device is present in the list, {@code false} otherwise
    */
   public final boolean containsDevice(int listIndex, BluetoothDevice device)
   {
      return getList(listIndex).contains(device);
   }

   /**
    *  @param listIndex The list index, if outside the range 0..3 the list 3 is used
    *  @param deviceIndex The index of the device in the list
    *  @return The Bluetooth device at the given index in the list, null on error
    */
   public final BluetoothDevice getDevice(int listIndex, int deviceIndex)
   {
      BluetoothDevice device = null;
      
      // An out-of-range deviceIndex yields null instead of an exception.
      try {device = getList(listIndex).elementAt(deviceIndex);} catch (Throwable t) {}
      
      return device;
   }

   /**
    *  @param listIndex The list index
    *  @return The device list at the given index.<br/>
    *  The list index should be in the range 0..3, if not the list 3 is returned
    */
   public final Vector<BluetoothDevice> getList(int listIndex)
   {
      // Any index outside 0..3 maps to the last list, e.g. -1 or 7 gives list 3.
      return ((listIndex >= 0) && (listIndex < deviceLists.length)) ? deviceLists[listIndex] : deviceLists[deviceLists.length - 1];
   }
   
   /**
    *  Notifies all registered adapters that the given device changed
    *  @param device The device that changed status
    */
   public final void notifyDeviceChanged(BluetoothDevice device)
   {
      synchronized (listeners)
      {
         for (DeviceListAdapter adapter : listeners)
         {
            adapter.refreshDevice(device);
         }
      }
   }
   
   /**
    * Notifies all attached adapters that some list have changes
    */
   private void notifyListeners()
   {
      synchronized (listeners)
      {
         for (DeviceListAdapter adapter : listeners)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }
   
   /**
    *  @param device The device to question about
    *  @return {@code true} if the name of the device is on the list of hidden names
    */
   private static final boolean isHidden(BluetoothDevice device)
   {
      boolean found = false;
      
      try
      {
         found = DeviceStore.getInstance().hiddenNames.contains(device.getName());
      }
      catch (Throwable t) {}
      
      return found;
   }

   /**
    *  Fills the list 2 ('cached') with the connected and bonded devices of the adapter: erases the list,
    *  applies the policy and adds all the remaining devices to the list.<br/>
    *  Does nothing if {@code bza} is {@code null}
    *  @param bza The bluetooth adapter object
    */
   public static final void populateCache(BluetoothAdapter bza)
   {
      if (bza != null)
      {
         Vector<BluetoothDevice> destination = DeviceStore.getInstance().getList(2);
         
         if (destination != null)
         {
            // Cleared and refilled without notifyListeners(); adapters see the new content only on
            // a later notification.
            destination.clear();
            
            // Pass 0 takes connected devices, pass 1 bonded ones. Connected devices come first,
            // duplicates are skipped, and a failure in one pass does not stop the other.
            for (int i = 0; i <= 1; i++)
            {
               try
               {  
                  BluetoothDevice[] devices = (i == 0) ? bza.getConnectedDevices() : bza.getBondedDevices();
                  if (devices != null)
                  {
                     for (BluetoothDevice device : devices)
                     {
                        if ((device != null) && !destination.contains(device) && !isHidden(device))
                        {
                           destination.add(device);
                        }
                     }
                  }
               }
               catch (Throwable t) {}
            }
         }
      }
   }
}
