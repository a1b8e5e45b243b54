/*
 * Looks up the platform BluetoothClass type by reflection and holds handles to its int
 * constructor, its mClass field, its static CREATOR and that creator's createFromParcel method.
 * init() builds these handles once and getInstance() shares them until release(). Of them, only
 * the mClass field is read here, by getClassValue(), which turns a platform class-of-device object
 * into its raw int value.
 */
package it.medieval.bluetooth2;

import android.content.Context;
import android.os.Parcel;

import it.medieval.bluetooth.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class ClassOfDevice {

	private static ClassOfDevice instance = null;
	
	/* Internal references. */
	private final Class<?>       classOfDeviceClass;
	private final Field          classField;
	private final Constructor<?> intConstructor;
	private final Class<?>       creatorClass;
	private final Object         creator;
	private final Method         createFromParcelMethod;
	
	/**
	 * Each of the four lookups fails with its own message, so the Exception tells which one broke;
	 * any failure aborts construction and init() leaves instance null.
	 */
	private ClassOfDevice() throws Exception {
		
		try {
			classOfDeviceClass = Class.forName("android.bluetooth.BluetoothClass");
			if(classOfDeviceClass == null) {
				throw new Exception("NULL value returned.");
			}
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_class->constructor) " +
					"Can't correctly load the Bluetooth class-of-device class.\n\nReason:\n" +
					t.toString());
		}
		
		try {
			intConstructor = ReflectionUtils.findConstructor(classOfDeviceClass,
					true, Integer.TYPE);
			classField  = ReflectionUtils.findField(classOfDeviceClass, true, "mClass");
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_class->constructor) " +
					"Can't correctly load the Bluetooth class-of-device fields.\n\nReason:\n" +
					t.toString());
		}
		
		try {
			/* The class CREATOR. */
			creator = ReflectionUtils.findField(classOfDeviceClass, true,
					"CREATOR").get(null);
			// The runtime class of the creator, not the field's declared type, is searched next,
			// so the concrete createFromParcel implementation is found.
			creatorClass = creator.getClass();
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_class->constructor) " +
					"Can't correctly load the Bluetooth class-of-device CREATOR instance and " +
					"class.\n\nReason:\n" + t.toString());
		}
		
		try {
			createFromParcelMethod = ReflectionUtils.findMethod(creatorClass, true,
					"createFromParcel", Parcel.class);
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_class->constructor) " +
					"Can't correctly load the Bluetooth class-of-device CREATOR methods.\n\nReason:\n" +
					t.toString());
		}
	}
	
	public static final synchronized void init(final Context context) throws Exception {
		
		if(instance == null) {
			instance = new ClassOfDevice();
		}
	}
	
	public static final synchronized boolean isInitialized() {
		
		return (instance != null);
	}
	
	public static final synchronized ClassOfDevice getInstance() {
		
		return instance;
	}
	
	public static final synchronized void release(final Context context) {
		
		if(instance != null) {
			instance = null;
		}
	}
	
	/**
	 * Returns the int stored in mClass; if the object is not a platform BluetoothClass,
	 * Field.getInt throws IllegalArgumentException.
	 */
	public final int getClassValue(final Object bluetoothClass) throws IllegalAccessException {
		return classField.getInt(bluetoothClass);
	}
}
