package it.medieval.bluetooth2;

import android.content.Context;

import it.medieval.bluetooth.BluetoothAdapter;

/**
 * Bluetooth layer manager.
 * 
 */
public final class LayerManager {

	/**
	 * Get the <b>local</b> Bluetooth adapter / device.
	 * 
	 * @return the local Bluetooth adapter / device
	 * @throws Exception
	 *             if the layer is not initialized
	 */
	public static final BluetoothAdapter getLocalDevice() throws Exception {
		// Every component, including the receiver registration, must be ready. This also catches
		// an initAll that threw partway.
		if ((BluetoothEventReceiver.isRegistered() == false) || (ParcelUuidBridge.isInitialized() == false)
				|| (IBluetoothWrapper.isInitialized() == false) || (AdapterWrapper.isInitialized() == false)
				|| (BluetoothDeviceWrapper.isInitialized() == false) || (ClassOfDevice.isInitialized() == false)
				|| (BluetoothSocketWrapper.isInitialized() == false) || (ServerSocketBridge.isInitialized() == false)
				|| (BluetoothConstants.isInitialized() == false)) {
			throw new Exception(
					"bt_api->version2->version2Allocator->getLocalDevice) Bluetooth layer is not initialized!");
		}

		return DefaultBluetooth.getInstance();
	}

	/**
	 * Initialize all components of the Bluetooth layer.
	 * 
	 * @param ctx
	 *            the application context
	 * @throws Exception
	 *             on initialization error
	 */
	public static final void initAll(Context ctx) throws Exception {
		// Order matters: BluetoothConstants reads the class handles of the adapter, device and
		// socket wrappers, so those must be initialized first. If any step throws, earlier
		// components stay initialized and later ones do not.
		ParcelUuidBridge.init(ctx);
		IBluetoothWrapper.initialize(ctx);
		AdapterWrapper.init(ctx);
		BluetoothDeviceWrapper.initialize(ctx);
		ClassOfDevice.init(ctx);
		BluetoothSocketWrapper.initialize(ctx);
		ServerSocketBridge.init(ctx);
		BluetoothConstants.initialize(AdapterWrapper.getInstance().adapterClass,
				BluetoothDeviceWrapper.getInstance().deviceClass,
				BluetoothSocketWrapper.getInstance().socketClass);
		BluetoothEventReceiver.initialize(ctx);
	}

	/**
	 * Register or unregister the event receiver.
	 * 
	 * @param ctx
	 *            the application context
	 * @param unregister
	 *            true to unregister the receiver, false to register it
	 */
	public static final void setServerMode(Context ctx, boolean unregister) {
		// True unregisters the receiver and false registers it.
		if (unregister) {
			BluetoothEventReceiver.unregisterReceiver2(ctx);
		} else {
			BluetoothEventReceiver.registerReceiver2(ctx);
		}
	}

	/**
	 * Release the components of the Bluetooth layer.
	 * 
	 * @param ctx
	 *            the application context
	 */
	public static final void releaseAll(Context ctx) {
		// The receiver is shut down before the components are released.
		BluetoothEventReceiver.shutdown(ctx);
		ParcelUuidBridge.release(ctx);
		IBluetoothWrapper.release(ctx);
		AdapterWrapper.release(ctx);
		BluetoothDeviceWrapper.release(ctx);
		ClassOfDevice.release(ctx);
		BluetoothConstants.release();
	}
}
