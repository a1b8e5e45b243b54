package it.medieval.bluetooth2;

import android.bluetooth.IBluetoothCallback;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import it.medieval.bluetooth.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Wrapper for the {@link IBluetooth} interface implementation.
 * 
 */
final class IBluetoothWrapper {
	
	/**
	 * This instance is created and initialized.
	 * @throws Exception Thrown in case the instance initialization fails.
	 */
	@SuppressWarnings("unused")
	private IBluetoothWrapper() throws Exception {
		
		/* Initialize the IBluetooth class. */
		try {
			
			/* Get the class reference. */
			iBluetoothClass = Class.forName("android.bluetooth.IBluetooth");
			// Class.forName reports a missing class by throwing, which becomes the constructor
			// failure. The lookups below all use this class.
			if (iBluetoothClass == null)
				throw new Exception("NULL value returned.");
			
		} catch (Throwable tr) {
			
			/* Failed the IBluetooth class loading task. */
			throw new Exception("bt_api->version2->bt_ibluetooth->constructor) Can't correctly" +
					" load the IBluetooth interface.\n\nReason:\n" + tr.toString());
		}
		
		/* Reflect the IBluetooth class and try to get the right methods. */
		try {
			
			/* Read the service registration method. */
			addRfcommServiceRecordMethod = ReflectionUtils.findMethod(iBluetoothClass, false,
					"addRfcommServiceRecord", String.class, ParcelUuidBridge.getInstance().
							parcelUuidClass, int.class, IBinder.class);
			
			/* Read the service remove method. */
			removeServiceRecordMethod = ReflectionUtils.findMethod(iBluetoothClass, false,
					"removeServiceRecord", int.class);
			
			/* Get the remote UUIDs method. Lookup for the callback version first, if not found
			 * fallback to the device one. */
			Method method = ReflectionUtils.findMethod(iBluetoothClass, false, "fetchRemoteUuids",
					String.class, ParcelUuidBridge.getInstance().parcelUuidClass, IBluetoothCallback.class);
			// The callback overload (String, ParcelUuid, IBluetoothCallback) is optional. When it
			// is absent, the single-BluetoothDevice overload is looked up, also optional: with
			// neither, fetchRemoteUuids falls back to the public fetchUuidsWithSdp.
			if (method == null) {
				
				/* The fallback takes a BluetoothDevice as its only parameter. */
				method = ReflectionUtils.findMethod(iBluetoothClass, false, "fetchRemoteUuids",
						Class.forName("android.bluetooth.BluetoothDevice"));
				// This flag records which signature fetchRemoteUuidsMethod has; fetchRemoteUuids
				// picks the argument list from it.
				useCallbackOverload = false;
			} else {
				
				/* Load the new version callback overload. */
				useCallbackOverload = true;
			}
			// Assigned once after the branch, so the method and the flag always describe the same
			// overload.
			fetchRemoteUuidsMethod = method;
			
		} catch (Throwable tr) {
			
			/* These methods MUST be here. If some of them are missing, something really bad
			 * happened and in this case an initialization error is thrown to discard this class. */
			throw new Exception("bt_api->version2->bt_ibluetooth->constructor) Can't correctly" +
					" load the IBluetooth methods.\n\nReason:\n" + tr.toString());
		}
	}
	
	/**
	 * Returns the singleton instance for this class. Notice that the initialization must be already
	 * in place.
	 */
	public static final synchronized IBluetoothWrapper getInstance() {
		return instance;
	}
	
	/**
	 * This method ensures the current service is correctly initialized, ready to be used.
	 * @param context The context, currently unused.
	 * @throws Exception Thrown in case the service initialization fails.
	 */
	public static final synchronized void initialize(Context context) throws Exception {
		
		/* Initialize the service. */
		if (instance == null)
			instance = new IBluetoothWrapper();
	}
	
	/**
	 * This method ensures the current service has been correctly initialized, ready to be used.
	 * @return A value of <code>true</code> represents the instance is ready for use, <code>false
	 * </code> means the instance is currently not initialized.
	 */
	public static final synchronized boolean isInitialized() {
		return instance != null;
	}
	
	/**
	 * This method releases the current service instance.
	 * @param context The context, currently unused.
	 */
	public static final synchronized void release(Context context) {
		
		/* Ensure the service instance is initialized before releasing. */
		if (instance != null)
			instance = null;
	}
	
	/**
	 * Registers an RFCOMM service record.
	 * @param device The device to register the service into.
	 * @param name The name of the service to register.
	 * @param serviceUuid The service UUID to be used to uniquely identify the current service.
	 * @param socketChannel The RFCOMM channel to be used to allow other devices to connect to it.
	 * @return The value returned by the registration method, or <code>-1</code> if the method is
	 * not available.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final int addRfcommServiceRecord(Object device, String name, UUID serviceUuid, int
			socketChannel) throws Throwable {
		try {
			// When the registration method is missing, this returns -1 instead of throwing.
			if (addRfcommServiceRecordMethod == null)
				return -1;
			// A null serviceUuid is passed as null rather than converted. A fresh Binder is
			// created for every call.
			return ((Integer)addRfcommServiceRecordMethod.invoke(device, name, serviceUuid != null ?
					ParcelUuidBridge.getInstance().newParcelUuid(serviceUuid) : null, socketChannel,
							new Binder())).intValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Removes a service record, if the method is available.
	 * @param device The device to remove the service from.
	 * @param handle The unique handle for the service being removed.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final void removeServiceRecord(Object device, int handle) throws Throwable {
		try {
			// When the method is missing, this does nothing and reports no error.
			if (removeServiceRecordMethod != null)
				removeServiceRecordMethod.invoke(device, handle);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Request to get the UUID supported by the remote device.
	 * @param device The device to retrieve the services from.
	 * @param remoteDevice The remote device the UUIDs are to be asked for.
	 * @param uuid The UUID to look for. Used only by the callback overload.
	 * @param callback The callback IBluetoothCallback instance, used only by the callback overload.
	 * @return The result of the invoked method.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final boolean fetchRemoteUuids(Object device, RemoteDevice remoteDevice, UUID uuid,
			IBluetoothCallback callback) throws Throwable {
		try {
			// Neither overload exists on this platform: the public SDP fetch starts the lookup, and
			// the waiting callback reports no channel when its wait ends.
			if (fetchRemoteUuidsMethod == null)
				return ((android.bluetooth.BluetoothDevice) remoteDevice.getDevice()).fetchUuidsWithSdp();
			// The callback overload receives the remote device's address as its String argument plus
			// the converted uuid and the callback. The device overload receives only
			// remoteDevice.getDevice() and ignores uuid and callback.
			return useCallbackOverload ?
				((Boolean)fetchRemoteUuidsMethod.invoke(device, remoteDevice.getAddress(), uuid != null
					? ParcelUuidBridge.getInstance().newParcelUuid(uuid) : null,
					callback)).booleanValue() :
				((Boolean)fetchRemoteUuidsMethod.invoke(device, remoteDevice.getDevice())).booleanValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Checks if the adapter has the addRfcommServiceRecord method.
	 * @return <code>true</code> if the method is available.
	 */
	public final boolean isAddRfcommServiceRecordAvailable() {
		// Lets callers choose another path before addRfcommServiceRecord would return -1.
		return addRfcommServiceRecordMethod != null;
	}
	
	/** The IBluetooth interface class instance. */
	private final Class<?> iBluetoothClass;
	
	/** The IBluetooth addRfcommServiceRecord() method. */
	private final Method addRfcommServiceRecordMethod;
	/** The IBluetooth removeServiceRecord() method. */
	private final Method removeServiceRecordMethod;
	/** The IBluetooth fetchRemoteUuids() method. */
	private final Method fetchRemoteUuidsMethod;
	/** The value telling which version of fetchRemoteUuids() must be used. */
	private final boolean useCallbackOverload;
	
	/**
	 * The registered and unique instance of the current service.
	 */
	private static IBluetoothWrapper instance = null;
}
