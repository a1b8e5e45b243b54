package it.medieval.bluetooth2;

import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.BluetoothEntity;
import it.medieval.bluetooth.BluetoothUtils;
import it.medieval.bluetooth.DeviceClass;

/**
 * Wraps a platform BluetoothDevice object reached through reflection. Name, device class and RSSI
 * are cached here and change only through update(), setName(), readRemoteName() and
 * getDeviceClass().
 */
final class RemoteDevice implements BluetoothDevice {

	/* Holds a reference to the BluetoothDevice object an instance of this class
	 * represents. */
	private final Object device;
	
	/* The name for this Bluetooth device. */
	private String name;
	
	/* The last known device class for this Bluetooth device. */
	private int color;
	
	/* The last known RSSI of this device. */
	private int rssi;
	
	/**
	 * Creates an instance wrapping the given BluetoothDevice object.
	 * 
	 * @param device The reference to the BluetoothDevice object an instance of
	 *               this class represents.
	 * 
	 * @param name   The name for this Bluetooth device.
	 * @param color  The last know device class for this Bluetooth device.
	 * @param rssi   The last know RSSI for this device.
	 * 
	 * @throws NullPointerException     If the specified BluetoothDevice
	 *                                  reference is null.
	 * @throws IllegalArgumentException If the specified object has an invalid
	 *                                  type, it does not represent a valid
	 *                                  BluetoothDevice instance.
	 * 
	 */
	RemoteDevice(final Object device, final String name, final int color,
			final int rssi) {
       
	    // The field is final, so it is assigned before the checks. A failed check still throws, so
	    // no instance is ever returned.
	    this.device = device;
	    // Only the exact platform device class is accepted. A subclass fails the != comparison and
	    // gets IllegalArgumentException.
	    if(device == null)
	    	throw new NullPointerException("bt_api->version2->al_RemoteDevice->" +
	    			"constructor) Input bluetoothDevice instance is null.");
	    else if(device.getClass() != BluetoothDeviceWrapper.getInstance().deviceClass)
	    	throw new IllegalArgumentException("bt_api->version2->al_RemoteDevice->" +
	    			"constructor) Input bluetoothDevice instance is not a " +
	    			"BluetoothDevice type.");
		this.name   = name;
		this.color  = color;
		this.rssi   = rssi;
	}
	
	/**
	 * Creates an instance for the remote device with the given address.
	 * 
	 * @param address The Bluetooth address for this device, in the form of a
	 *                valid MAC address.
	 * 
	 * @param name    The name for this Bluetooth device.
	 * @param color   The last know device class for this Bluetooth device.
	 * @param rssi    The last know RSSI for this device.
	 * 
	 * @throws Throwable If the operation was not completed successfully.
	 * 
	 */
	RemoteDevice(final String address, final String name, final int color,
			final int rssi) throws Throwable {
		
		// The address is resolved through the AdapterWrapper singleton, so AdapterWrapper.init()
		// must have run. Before that, getInstance() returns null and this throws
		// NullPointerException.
		this(AdapterWrapper.getInstance().getRemoteDevice(address), name, color,
				rssi);
	}

	@Override
	public final boolean isPaired() throws Throwable {
		return BluetoothDeviceWrapper.getInstance().createBond(device);
	}

	@Override
	public final boolean isAuthenticated() throws Throwable {
		return BluetoothDeviceWrapper.getInstance().cancelPairingUserInput(device);
	}

	@Override
	public final boolean isConnected() throws Throwable {
		return BluetoothDeviceWrapper.getInstance().cancelBondProcess(device);
	}

	@Override
	public int getBondState() {
		return BluetoothDeviceWrapper.getInstance().getBondState(device);
	}

	@Override
	public final boolean isTrusted() throws Throwable {
		return BluetoothDeviceWrapper.getInstance().removeBond(device);
	}

	/**
	 * Compares this BluetoothDevice object with another one, or with a specific
	 * Bluetooth address of a remote device.
	 * 
	 * @param obj The other object to compare this BluetoothDevice object with.
	 * 
	 * @return True if the two objects represent the same remote Bluetooth
	 *         device, false otherwise.
	 */
	@Override
	public final boolean equals(final Object obj) {
		
		// A String is taken as an address, a BluetoothEntity by its getAddress(), and a raw platform
		// device by its address. All three comparisons ignore case. Any failure while reading an
		// address yields false.
		if(obj == this)
            return true;
        else if(obj != null) {
            
        	try {
        		/* Just compare the two Bluetooth addresses. */
        		if(obj instanceof String) {
        			return getAddress().equalsIgnoreCase((String)obj);
        		}
        		else
                if(obj instanceof BluetoothEntity) {
                	final BluetoothEntity local = (BluetoothEntity)obj;
                	return getAddress().equalsIgnoreCase(local.getAddress());
                }
                else
                if(obj.getClass() == BluetoothDeviceWrapper.getInstance().deviceClass) {
                    return getAddress().equalsIgnoreCase(
                    		BluetoothDeviceWrapper.getInstance().getAddress(obj));
                }
        	}
        	catch(final Throwable t) {
        		/* Ignored: treated as not equal. */
        	}
    	}
		
		return false;
	}

	/**
	 * Gets the current hash code of this object.
	 * 
	 * @return The hash code for this object.
	 */
	@Override
	public final int hashCode() {
		
		// The constructor rejects null, so device is never null here and the 0 branch is not
		// reached. For example, a wrapped hash of 42 gives 147.
		return ((device != null) ? device.hashCode() : 0) + 105;
	}
	
	/**
	 * This method is used to return the hardware address for this Bluetooth
	 * device.
	 * 
	 * @return The address of this Bluetooth device.
	 * 
	 * @throws Throwable If the retrieval of the address failed.
	 */
	@Override
	public final String getAddress() throws Throwable {
		return BluetoothDeviceWrapper.getInstance().getAddress(device);
	}
	
	/**
	 * This method is used to update this device instance's properties.
	 * 
	 * @param name  A name for this object instance, used only if no name is
	 *              stored yet.
	 * 
	 * @param color A new device class for this object instance, or -16777216
	 *              if no update is required.
	 * 
	 * @param rssi  A new RSSI for this object instance, or -1 if no update is
	 *              required.
	 */
	final synchronized void update(final String name, final int color,
			final int rssi) {
		
		// The first non-null name is kept. Later names passed here never replace it; setName() and
		// readRemoteName() can.
		if(this.name == null && name != null) {
			this.name = name;
		}
		
	    // -16777216 is the no-update marker for the device class. Any other value, including 0,
	    // replaces the stored one.
	    if(color != DefaultBluetooth.DEFAULT_CLASS_CODE) {
	        this.color = color;
	    }
	    
	    // Only -1 means no update. Other negative RSSI values are stored.
	    if(rssi != DefaultBluetooth.DEFAULT_RSSI) {
	        this.rssi  = rssi;
	    }
	}
	
	/**
	 * This method is used to store a new name for this Bluetooth device
	 * locally.
	 * 
	 * @param name The new name for this Bluetooth device.
	 * 
	 * @return True if the name differs from the stored one and was stored,
	 *         false otherwise.
	 */
	@Override
	public final synchronized boolean setName(final String name) {
	
		/* Get the current name... */
		boolean result  = false;
		// A name is stored only when it differs from the current one. Null against null changes
		// nothing. Null against "a", or "a" against "b", stores the new name and returns true. A
		// null name clears the stored one.
		final String current = getStoredName();
		
		/* Set the new name... */
		if((name != null || current != null) &&
		   (name == null || current == null || !name.equals(current))) {
			storeName(name);
			result = true;
		}
		
		return result;
	}

	/**
	 * This method is used to return the name for this Bluetooth device,
	 * always asking the device for it.
	 * 
	 * @return The name for this Bluetooth device.
	 * 
	 * @throws Throwable If the retrieval of the device name failed.
	 */
	@Override
	public final synchronized String getName() throws Throwable {
		
		/* Delegate to the other method. */
		return readRemoteName(false);
	}
	
	/**
     * This method is used to return the name for this Bluetooth device.
     * 
     * When the name is not taken from the cache, it is asked from the device
     * and, if available, stored.
     * 
     * @param cached If true and a name is already stored, the stored name is
     *               returned without asking the device.
     * 
     * @return The name for this Bluetooth device, or null if it is not known.
     * 
     * @throws Throwable If the retrieval of the device name failed.
     */
	@Override
	public final synchronized String readRemoteName(final boolean cached)
			throws Throwable {
		
		String result;
		// With cached true, the device is asked only when no name is stored yet.
		if(cached && getStoredName() != null) {
			result = getStoredName();
		}
		else {
			final String name = 
					BluetoothDeviceWrapper.getInstance().getName(device);
			// A null reply keeps the previously stored name, so the result can be an earlier name
			// rather than null.
			if(name != null) {
				/* Store. */
				storeName(name);
			}
			
			result = getStoredName();
		}
		
		return result;
	}
	
	/**
	 * Pairs with this device using the specified PIN.
	 * 
	 * @param key The PIN to be used.
	 * 
	 * @return The result reported by the device wrapper.
	 * 
	 * @throws Throwable If the specified PIN string format is not valid, or the
	 *                   operation failed.
	 */
	@Override
	public boolean pairWithPin(final String key) throws Throwable {
		
		// toPinBytes returns null for a key it cannot convert. That case is reported as an
		// exception, not as a false return.
		final byte[] pin = BluetoothUtils.toPinBytes(key);
		if(pin == null) {
			throw new Exception("Invalid PIN format.");
		}
		else {
			return BluetoothDeviceWrapper.getInstance().setPin(device, pin);
		}
	}
	
	@Override
	public final String getDescription() {
		return null;
	}
	
	@Override
	public final boolean setAuthorized(boolean authorized) throws Throwable {
		return BluetoothDeviceWrapper.getInstance().setPairingConfirmation(device,
				authorized);
	}
	
	@Override
	public final synchronized DeviceClass getDeviceClass(final boolean cached) throws Throwable {
		
		int result = color;
		// The device is queried when cached is false or no class is known yet. A reply equal to
		// the marker leaves the stored value, so the result can still be the marker.
		if(!cached || color == DefaultBluetooth.DEFAULT_CLASS_CODE) {
			final int newColor =
					BluetoothDeviceWrapper.getInstance().getDeviceType(device);
			if(newColor != DefaultBluetooth.DEFAULT_CLASS_CODE) {
				color = newColor;
			}
			
			result = color;
		}
		
		return new DeviceClass(result);
	}
	
	/**
	 * This method is used to store the name for this device.
     * 
     * @param name The name to store.
	 */
	final void storeName(final String name) {
		
		// This method is not synchronized itself. update(), setName() and readRemoteName() call it
		// while holding the instance lock.
		this.name = name;
	}
	
	/**
	 * This method is used to retrieve the stored name for this device.
     * 
     * @return The stored name, or null if none is stored.
	 */
	final String getStoredName() {
		
		return name;
	}
	
	/**
	 * Returns a reference to the internal BluetoothDevice instance this object
	 * represents.
	 * 
	 * @return A reference to the internal BluetoothDevice instance this object
	 *         represents.
	 */
	final Object getDevice() {
		return device;
	}
}
