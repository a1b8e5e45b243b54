package it.medieval.bluetooth2;

import android.content.Context;
import android.os.Parcel;

import it.medieval.bluetooth.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Reflection wrapper of the ParcelUuid class.
 * 
 */
final class ParcelUuidBridge {

	/**
	 * The singleton instance.
	 */
	private static ParcelUuidBridge instance = null;

	/**
	 * The ParcelUuid class.
	 */
	final Class<?> parcelUuidClass;

	/**
	 * The ParcelUuid constructor.
	 */
	private final Constructor<?> constructor;

	/**
	 * The ParcelUuid CREATOR instance.
	 */
	private final Object creator;

	/**
	 * The ParcelUuid CREATOR class.
	 */
	private final Class<?> creatorClass;

	/**
	 * The ParcelUuid CREATOR->createFromParcel() method.
	 */
	private final Method createFromParcelMethod;

	/**
	 * The ParcelUuid->getUuid() method.
	 */
	private final Method getUuidMethod;

	/**
	 * The ParcelUuid.fromString() method.
	 */
	private final Method fromStringMethod;

	/** Cons. */
	private ParcelUuidBridge() throws Exception {
		// Initialize reflection-based class, constructor and method instances.
		try {
			// The class is loaded by name at run time. A null result or any loading failure
			// becomes one Exception with the cause's text.
			this.parcelUuidClass = Class.forName("android.os.ParcelUuid");
			if (this.parcelUuidClass == null) {
				throw new Exception("NULL value returned.");
			}
		} catch (Throwable thr) {
			throw new Exception("bt_api->version2->os_parceluuid->constructor) Can't correctly load the ParcelUUID class.\n\nReason:\n"
					+ thr.toString());
		}
		// Each stage has its own try, so the message tells which group failed: class, constructor
		// and methods, CREATOR instance, or CREATOR methods.
		try {
			// Constructor.
			this.constructor = ReflectionUtils.findConstructor(this.parcelUuidClass, true, UUID.class);

			// Standard methods.
			this.getUuidMethod = ReflectionUtils.findMethod(this.parcelUuidClass, true, "getUuid");
			this.fromStringMethod = ReflectionUtils.findMethod(this.parcelUuidClass, true, "fromString", String.class);
		} catch (Throwable thr) {
			throw new Exception("bt_api->version2->os_parceluuid->constructor) Can't correctly load the ParcelUUID methods.\n\nReason:\n"
					+ thr.toString());
		}
		try {
			// Creator instance and class.
			this.creator = ReflectionUtils.findField(this.parcelUuidClass, true, "CREATOR").get(null);
			// createFromParcel is looked up on the runtime class of the CREATOR object, not on its
			// declared type, so this must run after the field is read.
			this.creatorClass = this.creator.getClass();
		} catch (Throwable thr) {
			throw new Exception(
					"bt_api->version2->os_parceluuid->constructor) Can't correctly load the ParcelUUID CREATOR instance and class.\n\nReason:\n"
							+ thr.toString());
		}
		try {
			// Creator methods
			this.createFromParcelMethod = ReflectionUtils.findMethod(this.creatorClass, true, "createFromParcel",
					Parcel.class);
		} catch (Throwable thr) {
			throw new Exception(
					"bt_api->version2->os_parceluuid->constructor) Can't correctly load the ParcelUUID CREATOR methods.\n\nReason:\n"
							+ thr.toString());
		}
	}

	/**
	 * Initialize the singleton component.
	 * 
	 * @param ctx
	 *            the application context
	 * @throws Exception
	 *             on initialization error
	 */
	public static final synchronized void init(Context ctx) throws Exception {
		// Repeat calls keep the first instance. A failed construction leaves it null, and after
		// release the next call builds a new one. The context is not used.
		if (ParcelUuidBridge.instance == null) {
			ParcelUuidBridge.instance = new ParcelUuidBridge();
		}
	}

	/**
	 * Check if the singleton component has been already initialized or not.
	 * 
	 * @return true if initialized, false otherwise
	 */
	public static final synchronized boolean isInitialized() {
		return (ParcelUuidBridge.instance != null);
	}

	/**
	 * Get an instance of this class.
	 * 
	 * @return an instance of this class
	 */
	public static final synchronized ParcelUuidBridge getInstance() {
		// Null before init and after release.
		return ParcelUuidBridge.instance;
	}

	/**
	 * Release the singleton component.
	 * 
	 * @param ctx
	 *            the application context
	 */
	public static final synchronized void release(Context ctx) {
		if (ParcelUuidBridge.instance != null) {
			ParcelUuidBridge.instance = null;
		}
	}

	/**
	 * Create an instance of a ParcelUuid class (<b>android.os.ParcelUuid</b>).
	 * 
	 * @param uuid
	 *            the UUID
	 * @return an instance of a ParcelUuid class
	 * @throws Throwable
	 *             on instantiation error
	 */
	public final Object newParcelUuid(UUID uuid) throws Throwable {
		try {
			// Exceptions from the ParcelUuid constructor go through ReflectionUtils.unwrap; other
			// reflection errors propagate unchanged.
			return this.constructor.newInstance(uuid);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}

	/**
	 * Call the ParcelUuid->getUuid() method (<b>instance</b>.getUuid()).
	 * 
	 * @param parcelUuid
	 *            the ParcelUuid instance
	 * @return the UUID
	 * @throws Throwable
	 *             on method invocation error
	 */
	public final UUID getUuid(Object parcelUuid) throws Throwable {
		try {
			// The cast throws ClassCastException if the call returns something other than a UUID.
			// A null result passes through as null.
			return (UUID) this.getUuidMethod.invoke(parcelUuid);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
}
