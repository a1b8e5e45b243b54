package it.medieval.bluetooth2;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;

import it.medieval.bluetooth.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Wrapper for the Bluetooth devices encountered during the phone discovery.
 * 
 */
final class BluetoothDeviceWrapper {
	
	/**
	 * This instance is created and initialized.
	 * @throws Exception Thrown in case the instance initialization fails.
	 */
	@SuppressWarnings("unused")
	private BluetoothDeviceWrapper() throws Exception {
		
		/* Initialize the BluetoothDevice class. */
		try {
			
			/* Get the class reference. */
			deviceClass = Class.forName("android.bluetooth.BluetoothDevice");
			// Class.forName reports a missing class by throwing, and the catch turns that into a
			// constructor failure. Every lookup below reflects on deviceClass, so it has to be
			// loaded first.
			if (deviceClass == null)
				throw new Exception("NULL value returned.");
			
		} catch (Throwable e) {
			
			/* Failed the device class loading task. */
			throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load" +
					" the Bluetooth device class.\n\nReason:\n" + e.toString());
		}
		
		/* Reflect the device class and try to get the right methods. */
		try {
			
			/* Get the constructor. */
			deviceConstructor = ReflectionUtils.findConstructor(deviceClass, true, String.class);
			
			/* Read the address extraction method. */
			getAddressMethod = ReflectionUtils.findMethod(deviceClass, true, "getAddress");
			
			/* Read the device name read method. */
			getNameMethod = ReflectionUtils.findMethod(deviceClass, true, "getName");
			
			/* Get the device class method. */
			getBluetoothClassMethod = ReflectionUtils.findMethod(deviceClass, true,
					"getBluetoothClass");
			
			/* Get the bond state method. */
			getBondStateMethod = ReflectionUtils.findMethod(deviceClass, true, "getBondState");
			
			/* Get the service channel method. */
			getServiceChannelMethod = ReflectionUtils.findMethod(deviceClass, false,
					"getServiceChannel", ParcelUuidBridge.getInstance().parcelUuidClass);
			
			/* Get the remote device UUIDs method. */
			getUuidsMethod = ReflectionUtils.findMethod(deviceClass, true, "getUuids");
			
			/* Get the service UUIDs of the remote device method. */
			fetchUuidsWithSdpMethod = ReflectionUtils.findMethod(deviceClass, true,
					"fetchUuidsWithSdp");
			
			/* Get the user input cancel method. */
			cancelPairingUserInputMethod = ReflectionUtils.findMethod(deviceClass, false,
					"cancelPairingUserInput");
			
			/* Get the method to bond with this device when pairing. */
			createBondMethod = ReflectionUtils.findMethod(deviceClass, true, "createBond");
			
			/* Get the method to cancel the bond process with this device. */
			cancelBondProcessMethod = ReflectionUtils.findMethod(deviceClass, true,
					"cancelBondProcess");
			
			/* Get the method to remove a device that should be considered already paired. */
			removeBondMethod = ReflectionUtils.findMethod(deviceClass, true, "removeBond");
			
			/* Get the method to get the trusted state of this device. */
			getTrustStateMethod = ReflectionUtils.findMethod(deviceClass, false, "getTrustState");
			
			/* Get the method to accept pairing. */
			setPairingConfirmationMethod = ReflectionUtils.findMethod(deviceClass, true,
					"setPairingConfirmation", boolean.class);
			
			/* Get the method to set the passkey as the user wants. */
			setPasskeyMethod = ReflectionUtils.findMethod(deviceClass, false, "setPasskey",
					int.class);
			
			/* Get the method to set the user chosen and typed-in passkey for pairing. */
			setPinMethod = ReflectionUtils.findMethod(deviceClass, true, "setPin", byte[].class);
			
			/* Get the method to create a RFCOMM socket. */
			createRfcommSocketMethod = ReflectionUtils.findMethod(deviceClass, true,
					"createRfcommSocket", int.class);
			
			/* Get the method to create an insecure RFCOMM socket. */
			createInsecureRfcommSocketMethod = ReflectionUtils.findMethod(deviceClass, true,
					"createInsecureRfcommSocket", int.class);
			
			/* Get the method to create a RFCOMM socket to service record reading. */
			createRfcommSocketToServiceRecordMethod = ReflectionUtils.findMethod(deviceClass, true,
					"createRfcommSocketToServiceRecord", UUID.class);
			
			/* Get the service authorization method. */
			authorizeServiceMethod = ReflectionUtils.findMethod(deviceClass, false,
					"authorizeService", String.class, boolean.class, boolean.class);
			
			/* Find a cross-SDK trust setting method. Boolean version is looked up first, the byte
			 * one is the fallback. The flag stays null if none is found. */
			Boolean trustByte = null;
			// setTrust is optional. The boolean overload is preferred and the byte overload is the
			// fallback; if neither exists, initialization still succeeds.
			Method method = ReflectionUtils.findMethod(deviceClass, false, "setTrust",
					boolean.class);
			// A null method here means the boolean overload was not found.
			if (method == null) {
				
				/* Get the method reference and flag it as byte values to be used, if found. */
				method = ReflectionUtils.findMethod(deviceClass, false, "setTrust", byte.class);
				// setTrustByte is flagged true only when the byte overload was actually found;
				// otherwise it stays null.
				if (method != null)
					trustByte = true;
			} else {
				
				/* Boolean trust setting method selected. */
				trustByte = false;
			}
			// Both are assigned together, so setTrustMethod is null exactly when setTrustByte is
			// null. False means boolean and true means byte.
			setTrustMethod = method;
			setTrustByte = trustByte;
			
		} catch (Throwable e) {
			
			/* These methods MUST be here. If some of them are missing, something really bad
			 * happened and in this case an initialization error is thrown to discard this class. */
			throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load" +
					" the Bluetooth device methods.\n\nReason:\n" + e.toString());
		}
		
		/* Reflect the device CREATOR class and try to get the required fields and methods. */
		try {
			
			/* First try to retrieve the static class CREATOR instance field. */
			creator = ReflectionUtils.findField(deviceClass, true, "CREATOR").get(null);
			// createFromParcel is looked up on the runtime class of the CREATOR object, not on the
			// field's declared type. CREATOR is static, hence get(null).
			creatorClass = creator.getClass();
			
		} catch (Throwable e) {
			
			/* The creator field and/or class can't be loaded, task failed. */
			throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load" +
					" the Bluetooth device CREATOR instance and class.\n\nReason:\n" +
						e.toString());
		}
		
		/* Load the creator class methods now. */
		try {
			
			/* First get the device creation method. */
			createFromParcelMethod = ReflectionUtils.findMethod(creatorClass, true,
					"createFromParcel", Parcel.class);
		
		} catch (Throwable e) {
			
			/* A creator class method can't be found. Fail this task. */
			throw new Exception("bt_api->version2->bt_device->constructor) Can't correctly load" +
					" the Bluetooth device CREATOR methods.\n\nReason:\n" + e.toString());
		}
	}
	
	/**
	 * Returns the singleton instance for this class. Notice that the initialization must be already
	 * in place.
	 */
	public static final synchronized BluetoothDeviceWrapper getInstance() {
		// This returns null before initialize succeeds and after release, so callers must
		// initialize first.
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
			instance = new BluetoothDeviceWrapper();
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
	 * Invokes this method using reflection.
	 * @param device The Bluetooth device to look from.
	 * @param uuid The ParcelUUID used.
	 * @return The channel value found searching the device.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final int getServiceChannel(Object device, Object uuid) throws Throwable {
		try {
			// The result is unboxed through Integer. An InvocationTargetException is unwrapped so
			// callers see the platform exception itself. Other reflective errors propagate as they
			// are.
			return ((Integer)getServiceChannelMethod.invoke(device, uuid)).intValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The Bluetooth device to create a connection to.
	 * @param uuid The service record {@link UUID}.
	 * @return The Bluetooth client socket initialized for this connection.
	 * @throws Every kind of exceptions that can be thrown by the method will be rethrown without
	 * being declared.
	 */
	public final Object createRfcommSocketToServiceRecord(Object device, UUID uuid) {
		try {
			try {
				// sneakyThrow lets this method declare no throws clause while still passing the
				// unwrapped exception, checked ones included, to the caller unchanged.
				return createRfcommSocketToServiceRecordMethod.invoke(device, uuid);
			} catch (InvocationTargetException e) {
				throw ReflectionUtils.unwrap(e);
			}
		} catch (Throwable tr) {
			throw sneakyThrow(tr);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The Bluetooth device to create a connection to.
	 * @param channel The connection port for the socket.
	 * @return The Bluetooth client socket initialized for this connection.
	 * @throws Every kind of exceptions that can be thrown by the method will be rethrown without
	 * being declared.
	 */
	public final Object createRfcommSocket(Object device, int channel) {
		try {
			try {
				// The channel is autoboxed to Integer for invoke, which matches the int parameter
				// the method was looked up with.
				return createRfcommSocketMethod.invoke(device, channel);
			} catch (InvocationTargetException e) {
				throw ReflectionUtils.unwrap(e);
			}
		} catch (Throwable tr) {
			throw sneakyThrow(tr);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to get the address from.
	 * @return The MAC address of the device.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final String getAddress(Object device) throws Throwable {
		try {
			return (String)getAddressMethod.invoke(device);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to setup pairing for.
	 * @param confirm A value of <code>true</code> means the user confirmed to pair, <code>false
	 * </code> refuses to pair.
	 * @return <code>true</code> in case of success.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final boolean setPairingConfirmation(Object device, boolean confirm) throws Throwable {
		try {
			// The flag is autoboxed to match the boolean parameter. A null return from the
			// platform would fail the Boolean unboxing with NullPointerException.
			return ((Boolean)setPairingConfirmationMethod.invoke(device, confirm)).booleanValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to send the pin to.
	 * @param pin The code to send.
	 * @return <code>true</code> in case of success.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final boolean setPin(Object device, byte[] pin) throws Throwable {
		try {
			// The explicit Object array keeps pin as the single argument, even when pin is null.
			return ((Boolean)setPinMethod.invoke(device, new Object[] { pin })).booleanValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The Bluetooth device to create a connection to.
	 * @param channel The connection port for the socket.
	 * @return The Bluetooth client socket initialized for this connection.
	 * @throws Every kind of exceptions that can be thrown by the method will be rethrown without
	 * being declared.
	 */
	public final Object createInsecureRfcommSocket(Object device, int channel) {
		try {
			try {
				return createInsecureRfcommSocketMethod.invoke(device, channel);
			} catch (InvocationTargetException e) {
				throw ReflectionUtils.unwrap(e);
			}
		} catch (Throwable tr) {
			throw sneakyThrow(tr);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to get the name from.
	 * @return The name of the device.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final String getName(Object device) throws Throwable {
		try {
			return (String)getNameMethod.invoke(device);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param devClass The device to get type of.
	 * @return The device class value computed by {@link ClassOfDevice}.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final int getDeviceType(Object devClass) throws Throwable {
		try {
			
			/* Get the Bluetooth class and call the identification method passing the class. */
			Object objectClass = getBluetoothClassMethod.invoke(devClass);
			// devClass is the device instance itself, the receiver of getBluetoothClass. The
			// returned object is handed to ClassOfDevice for the final value.
			return ClassOfDevice.getInstance().getClassValue(objectClass);
			
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Checks if the authorize service method is available.
	 * @return <code>true</code> if the method authorizeService() is available.
	 */
	public final boolean isAuthorizeServiceAvailable() {
		try {
			// This is true only when the method was found and SDK_INT is 7 or lower. Any throw
			// during the check yields false.
			return (authorizeServiceMethod != null) && (Build.VERSION.SDK_INT <= 7);
		} catch (Throwable e) {
			return false;
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to get the bond state from.
	 * @return The bond state index for that device, see
	 * {@link BluetoothConstants#bondStateIndex(int)}.
	 * @throws Every kind of exceptions that can be thrown by the method will be rethrown without
	 * being declared.
	 */
	public final int getBondState(Object device) {
		try {
			try {
				// This needs BluetoothConstants to be initialized first. Otherwise getInstance
				// returns null, and the resulting NullPointerException is rethrown through
				// sneakyThrow.
				return BluetoothConstants.getInstance().bondStateIndex(((Integer)getBondStateMethod.
						invoke(device)).intValue());
			} catch (InvocationTargetException e) {
				throw ReflectionUtils.unwrap(e);
			}
		} catch (Throwable tr) {
			throw sneakyThrow(tr);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to cancel the pairing user input for.
	 * @return <code>true</code> in case of success.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final boolean cancelPairingUserInput(Object device) throws Throwable {
		try {
			// Absent on newer platforms: nothing is cancelled.
			if (cancelPairingUserInputMethod == null)
				return false;
			return ((Boolean)cancelPairingUserInputMethod.invoke(device)).booleanValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to create the bond for.
	 * @return <code>true</code> in case of success.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final boolean createBond(Object device) throws Throwable {
		try {
			return ((Boolean)createBondMethod.invoke(device)).booleanValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to cancel the bond process for.
	 * @return <code>true</code> in case of success.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final boolean cancelBondProcess(Object device) throws Throwable {
		try {
			return ((Boolean)cancelBondProcessMethod.invoke(device)).booleanValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes this method using reflection.
	 * @param device The device to remove the bond state from.
	 * @return <code>true</code> in case of success.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final boolean removeBond(Object device) throws Throwable {
		try {
			return ((Boolean)removeBondMethod.invoke(device)).booleanValue();
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Rethrows the given throwable without the need to declare it.
	 * @param thrown The throwable to rethrow.
	 * @return Never returns, declared only to allow a <code>throw</code> statement at call site.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as is. The
		// return type only lets call sites write throw.
		throw (T) thrown;
	}
	
	/** The Bluetooth device class instance. */
	final Class<?> deviceClass;
	
	/** The Bluetooth device constructor instance. */
	private final Constructor<?> deviceConstructor;
	/** The Bluetooth device address extraction method. */
	private final Method getAddressMethod;
	/** The Bluetooth device name read method. */
	private final Method getNameMethod;
	/** The Bluetooth device getBluetoothClass() method. */
	private final Method getBluetoothClassMethod;
	/** The Bluetooth device bond state read method. */
	private final Method getBondStateMethod;
	/** The Bluetooth device service channel read method. */
	private final Method getServiceChannelMethod;
	/** The Bluetooth device getUuids() method to read the remote list of supported UUIDs. */
	private final Method getUuidsMethod;
	/** The Bluetooth device fetchUuidsWithSdp() method to read the remote list of supported UUIDs. */
	private final Method fetchUuidsWithSdpMethod;
	/** The Bluetooth device method to cancel the pairing user input. */
	private final Method cancelPairingUserInputMethod;
	/** The Bluetooth device method to pair. */
	private final Method createBondMethod;
	/** The Bluetooth device method to cancel the pairing process immediately. */
	private final Method cancelBondProcessMethod;
	/** The Bluetooth device method to remove the already paired status. */
	private final Method removeBondMethod;
	/** The Bluetooth device method to get the trusted status of this device. */
	private final Method getTrustStateMethod;
	/** The Bluetooth device method to accept pairing. */
	private final Method setPairingConfirmationMethod;
	/** The Bluetooth device method to set a custom pairing key. */
	private final Method setPasskeyMethod;
	/** The Bluetooth device method to send the PIN typed by the user. */
	private final Method setPinMethod;
	/** The Bluetooth device createRfcommSocket() method. */
	private final Method createRfcommSocketMethod;
	/** The Bluetooth device createInsecureRfcommSocket() method. */
	private final Method createInsecureRfcommSocketMethod;
	/** The Bluetooth socket creation to service record method. */
	private final Method createRfcommSocketToServiceRecordMethod;
	/** The Bluetooth device service authorization method. */
	private final Method authorizeServiceMethod;
	/** The Bluetooth set or clear the trusted status of this device. */
	private final Method setTrustMethod;
	/** Tells whether the set trust method takes a byte parameter, <code>null</code> if missing. */
	private final Boolean setTrustByte;
	
	/** The Bluetooth device CREATOR object. */
	private final Object creator;
	/** The Bluetooth device CREATOR class. */
	private final Class<?> creatorClass;
	/** The CREATOR class instantiation method for creating a new device instance. */
	private final Method createFromParcelMethod;
	
	/**
	 * The registered and unique instance of the current service.
	 */
	private static BluetoothDeviceWrapper instance = null;
}
