package best.app.forsharing.devices;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

import it.medieval.bluetooth.DeviceClass;
import it.medieval.bluetooth.BluetoothDevice;

/**
 * A view containing details for the given device, see the layout file "{@code /res/layout/device_item.xml}" for the views' ID.<br/>
 * The actual Bluetooth device has to be passed to the view by means of {@link #setDevice(BluetoothDevice)} 
 */
public final class DeviceItemView extends FrameLayout
{
   //
   //Static data
   //
   private static Drawable pairedIcon;
   /**
    * Static icons are shared by every item view and loaded lazily.
    */
   private static Drawable unpairedIcon;
   private static Drawable unknownPairIcon;
   
   static 
   {
      pairedIcon = null;
      unpairedIcon = null;
      unknownPairIcon = null;
   }
   
   /**
    * Loads the three icons that represent the bonding state before using them
    */
   private static final synchronized void loadPairIcons()
   {
      // Synchronized and loaded only while still null, so all views share one Drawable per state.
      if (pairedIcon == null)
      {
         pairedIcon = ResourceHelper.getDrawable(R.drawable.pair_ok);
      }
      if (unpairedIcon == null)
      {
         unpairedIcon = ResourceHelper.getDrawable(R.drawable.pair_ko);
      }
      if (unknownPairIcon == null)
      {
         unknownPairIcon = ResourceHelper.getDrawable(R.drawable.pair_xx);
      }
   }

   //
   //Instance data
   //
   private final TextView nameView;    //Main textview
   private final TextView infoView;    //Information textview
   private final ImageView codView;    //Class of device icon
   private final ImageView pairView;   //Paired icon

   /**
    * @param context The context
    */
   public DeviceItemView(Context context)
   {
      super(context);
      
      // Loaded before any bind() can set these icons.
      loadPairIcons();
      
      //Inflate the layout contained in the associated xml file
      LayoutInflater li = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
      if (li != null)
      {
         // attachToRoot is true, so the inflated children live inside this frame and the lookups
         // below find them.
         li.inflate(R.layout.device_item, this, true);
      }
      
      //Search for the interesting views
      nameView = (TextView)findViewById(R.id.device_item_id_Name);
      infoView = (TextView)findViewById(R.id.device_item_id_Info);
      codView = (ImageView)findViewById(R.id.device_item_id_COD);
      pairView = (ImageView)findViewById(R.id.device_item_id_Pair);
   }
   
   /**
    * Rebinds the device shown in the view
    */
   public final void refresh()
   {
      // Does nothing until setDevice() has stored a device in the tag.
      bind(getDevice());
   }

   /**
    * Binds the given device to the view
    * @param device The device to bind to the view
    */
   public final void bind(BluetoothDevice device)
   {
      if (device != null)
      {
         //Set up the Class of Device icon
         DeviceClass dclass;
         try
         {
            dclass = device.getDeviceClass(true);
         }
         catch (Throwable t)
         {
            // Same fallback class that DeviceStore writes when the class cannot be read. dclass is
            // therefore never null below.
            dclass = new DeviceClass(0xff000000);
         }
         codView.setImageDrawable(DeviceIcons.iconFor(dclass));
         
         //Set up the main string of the view
         try
         {
            // The remote name is preferred. getName() is used when it is null.
            String name = device.readRemoteName(true);
            if (name == null)
            {
               name = device.getName();
            }
            nameView.setText(name);
         }
         catch (Throwable t)
         {
            nameView.setText(ResourceHelper.getString(R.string.common_unknown));
         }
         
         //Set up the info textview, containing device type and description
         try
         {
            String addr = device.getDescription();
            String info = DeviceIcons.describe(dclass); //Major/Minor device class
            
            if (addr != null)
            {
               // Gives e.g. "Major > Minor  [description]", with two spaces before the bracket.
               info += "  [" + addr + "]"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            infoView.setText(info);
         }
         catch (Throwable t)
         {
            infoView.setText(ResourceHelper.getString(R.string.common_unknown));
         }

         //Set up the device paired/not paired icon
         try
         {
            // 0 shows unpaired, 1 shows paired, any other value shows unknown. An exception shows
            // unpaired.
            switch (device.getBondState())
            {
               case 0: pairView.setImageDrawable(unpairedIcon); break; 
               case 1: pairView.setImageDrawable(pairedIcon); break; 
               default: pairView.setImageDrawable(unknownPairIcon); 
            }
         }
         catch (Throwable t)
         {
            pairView.setImageDrawable(unpairedIcon);
         }
      }
   }
   
   /**
    * @return The device the view is bound to, null on errors
    */
   public final BluetoothDevice getDevice()
   {
      // Returns whatever setDevice() stored, null before the first call.
      return (BluetoothDevice)getTag();
   }
   
   /**
    * Binds the view to a device (placing the given device into the view's tag)
    * @param device The device to bind
    */
   public final void setDevice(BluetoothDevice device)
   {
      setTag(device);
   }
}
