/*
 * Exposes the platform's default Bluetooth adapter through reflection: each operation is a Method
 * or Field looked up once, then invoked on the one adapter object. init() builds the single
 * instance and fails with one Exception if any required piece is missing. getInstance() then hands
 * that instance out until release() drops it. Each invoking method unwraps
 * InvocationTargetException, so callers see the exception the platform method itself threw. State
 * and scan-mode values are translated through BluetoothConstants, and enable() and disable()
 * record whether this app turned the adapter on.
 */
package it.medieval.bluetooth2;

import android.content.Context;

import it.medieval.bluetooth.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

final class AdapterWrapper {

	/* Singleton instance for this class. */
	private static AdapterWrapper instance = null;
	
	/* The default Bluetooth adapter instance. */
	private final Object adapter;
	
	/* Internal references. */
	final Class<?> adapterClass;
	/**
	 * Handle to the adapter's mService field; getService() reads it so that service-record calls
	 * can reach the underlying service object.
	 */
	private final Field  serviceField;
	private final Method getStateMethod;
	private final Method isEnabledMethod;
	private final Method enableMethod;
	private final Method disableMethod;
	private final Method getAddressMethod;
	private final Method getNameMethod;
	private final Method setNameMethod;
	private final Method getScanModeMethod;
	private final Method setScanModeMethod;
	private final Method setScanModeWithTimeoutMethod;
	private final Method getDiscoverableTimeoutMethod;
	private final Method setDiscoverableTimeoutMethod;
	private final Method startDiscoveryMethod;
	private final Method cancelDiscoveryMethod;
	private final Method isDiscoveringMethod;
	private final Method getBondedDevicesMethod;
	private final Method getRemoteDeviceMethod;
	private final Method listenRfcommMethod;
	private final Method listenRfcommInsecureMethod;
	private final Method listenWithServiceRecordMethod;
	
	/* Application state variables. */
	private final AtomicBoolean enabledByApp;
	
	/**
	 * Resolves everything in four stages. Each stage turns any Throwable into an Exception whose
	 * message names the stage and keeps only the cause's toString(), not the cause itself. All
	 * fields are final and are assigned inside these blocks, so a failure leaves no half-built
	 * instance for init() to store.
	 */
	private AdapterWrapper() throws Exception {
		
		try {
			adapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
			if(adapterClass == null) {
				throw new Exception("NULL value returned."); 
			}
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_adapter->constructor) " +
					"Can't correctly load the Bluetooth adapter class.\n\nReason:\n" +
					t.toString());
		}
		
		try {
			// getDefaultAdapter is static, so invoke receives a null target; a null result, as on
			// a device without Bluetooth, is turned into an exception by the check below.
			adapter = ReflectionUtils.findMethod(adapterClass, true,
					"getDefaultAdapter", new Class[] {}).invoke(null);
			if(adapter == null) {
				throw new Exception("NULL value returned."); 
			}
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_adapter->constructor) " +
					"Can't correctly obtain the Bluetooth adapter instance: maybe " +
					"Bluetooth is not supported?\n\nReason:\n" + t.toString());
		}
		
		try {
			serviceField  = ReflectionUtils.findField(adapterClass, true, "mService");
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_adapter->constructor) " +
					"Can't correctly obtain the Bluetooth service instance.\n\nReason:\n" +
					t.toString());
		}
		
		// Every method must exist, including both listen variants, except the optional timeout
		// setters (absent on newer platforms). One missing required method fails the whole
		// constructor.
		try {
			/* Bluetooth adapter methods. */
			getStateMethod = ReflectionUtils.findMethod(adapterClass, true,
					"getState", new Class[] {});
			isEnabledMethod = ReflectionUtils.findMethod(adapterClass, true,
					"isEnabled", new Class[] {});
			enableMethod = ReflectionUtils.findMethod(adapterClass, true,
					"enable", new Class[] {});
			disableMethod = ReflectionUtils.findMethod(adapterClass, true,
					"disable", new Class[] {});
			getAddressMethod = ReflectionUtils.findMethod(adapterClass, true,
					"getAddress", new Class[] {});
			getNameMethod = ReflectionUtils.findMethod(adapterClass, true,
					"getName", new Class[] {});
			setNameMethod = ReflectionUtils.findMethod(adapterClass, true,
					"setName", String.class);
			getScanModeMethod = ReflectionUtils.findMethod(adapterClass, true,
					"getScanMode", new Class[] {});
			setScanModeMethod = ReflectionUtils.findMethod(adapterClass, true,
					"setScanMode", Integer.TYPE);
			setScanModeWithTimeoutMethod = ReflectionUtils.findMethod(adapterClass, false,
					"setScanMode", Integer.TYPE, Integer.TYPE);
			getDiscoverableTimeoutMethod = ReflectionUtils.findMethod(adapterClass, true,
					"getDiscoverableTimeout", new Class[] {});
			setDiscoverableTimeoutMethod = ReflectionUtils.findMethod(adapterClass, false,
					"setDiscoverableTimeout", Integer.TYPE);
			startDiscoveryMethod = ReflectionUtils.findMethod(adapterClass, true,
					"startDiscovery", new Class[] {});
			cancelDiscoveryMethod = ReflectionUtils.findMethod(adapterClass, true,
					"cancelDiscovery", new Class[] {});
			isDiscoveringMethod = ReflectionUtils.findMethod(adapterClass, true,
					"isDiscovering", new Class[] {});
			getBondedDevicesMethod = ReflectionUtils.findMethod(adapterClass, true,
					"getBondedDevices", new Class[] {});
			getRemoteDeviceMethod = ReflectionUtils.findMethod(adapterClass, true,
					"getRemoteDevice", String.class);
			listenRfcommMethod = ReflectionUtils.findMethod(adapterClass, true,
					"listenUsingRfcommOn", Integer.TYPE);
			listenRfcommInsecureMethod = ReflectionUtils.findMethod(adapterClass, true,
					"listenUsingInsecureRfcommOn", Integer.TYPE);
			listenWithServiceRecordMethod = ReflectionUtils.findMethod(adapterClass, true,
					"listenUsingRfcommWithServiceRecord", String.class, UUID.class);
		}
		catch(final Throwable t) {
			throw new Exception("bt_api->version2->bt_adapter->constructor) " +
					"Can't correctly load the Bluetooth adapter methods.\n\nReason:\n" +
					t.toString());
		}
		
		/* Application state variables. */
		enabledByApp = new AtomicBoolean();
	}
	
	/**
	 * Only the first successful call builds the instance and later calls return at once; a failed
	 * call leaves instance null, so the next call repeats the full lookup.
	 */
	public static final synchronized void init(final Context context) throws Exception {
		
		/* The context is not used. */
		if(instance == null) {
			/* Load Bluetooth adapter. */
			instance = new AdapterWrapper();
		}
	}
	
	public static final synchronized boolean isInitialized() {
		
		return (instance != null);
	}
	
	/**
	 * Returns null before a successful init() or after release(); other classes here, such as
	 * ServiceRecordRegistry, call methods on the result directly, so init() has to run first.
	 */
	public static final synchronized AdapterWrapper getInstance() {
		
		return instance;
	}
	
	/**
	 * Only drops the reference and leaves the adapter untouched; a later init() builds a fresh
	 * instance whose enabledByApp starts out false.
	 */
	public static final synchronized void release(final Context context) {
		
		if(instance != null) {
			instance = null;
		}
	}
	
	/**
	 * Reads the platform's state integer and translates it with
	 * BluetoothConstants.mapAdapterState, so callers get this library's state values rather than
	 * the platform's.
	 */
	public final int getState() throws Throwable {
		
		try {
			return BluetoothConstants.getInstance().mapAdapterState(
					((Integer)getStateMethod.invoke(adapter)).intValue());
		}
		catch(final InvocationTargetException e) {
			// unwrap yields the exception thrown inside the adapter method, which is rethrown in
			// place of the reflection wrapper; every invoking method below follows the same
			// pattern, while other reflection errors propagate as they are.
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final boolean isEnabled() throws Throwable {
		
		try {
			return ((Boolean)isEnabledMethod.invoke(adapter)).booleanValue();
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * True only after an enable() that returned true and before the next disable() that returned
	 * true; failed calls and state changes made outside this class leave it as it was.
	 */
	public final boolean wasEnabledByApp() {
		return enabledByApp.get();
	}
	
	public final boolean enable() throws Throwable {
		
		try {
			final boolean result = ((Boolean)enableMethod.invoke(adapter)).booleanValue();
			// A false result leaves the flag untouched, so a refused request is not recorded as
			// this app's doing.
			if(result) {
				enabledByApp.set(true);
			}
			
			return result;
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final boolean disable() throws Throwable {
		
		try {
			final boolean result = ((Boolean)disableMethod.invoke(adapter)).booleanValue();
			// Mirrors enable(): only a successful disable clears the flag.
			if(result) {
				enabledByApp.set(false);
			}
			
			return result;
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final String getAddress() throws Throwable {
		
		try {
			return (String)getAddressMethod.invoke(adapter);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final String getName() throws Throwable {
		
		try {
			return (String)getNameMethod.invoke(adapter);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final boolean setName(final String name) throws Throwable {
		
		try {
			// The name is passed to the platform as given, and the platform's boolean result is
			// returned.
			return ((Boolean)setNameMethod.invoke(adapter, name)).booleanValue();
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final int getScanMode() throws Throwable {
		
		try {
			// Converts the platform's scan mode into this library's index with scanModeIndex;
			// setScanMode takes an index of the same kind and maps it the other way with
			// scanModeConstant.
			return BluetoothConstants.getInstance().scanModeIndex(
					((Integer)getScanModeMethod.invoke(adapter)).intValue());
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final boolean setScanMode(final int mode) throws Throwable {
		
		try {
			final BluetoothConstants constants = BluetoothConstants.getInstance();
			// The caller's mode index is mapped to the platform constant before the call, and the
			// one-argument setScanMode variant is used.
			final Object result = setScanModeMethod.invoke(adapter, constants.scanModeConstant(mode));
			// Newer platforms return a status code, where 0 means success.
			return (result instanceof Boolean) ? ((Boolean)result).booleanValue() : (((Integer)result).intValue() == 0);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final boolean startDiscovery() throws Throwable {
		
		try {
			return ((Boolean)startDiscoveryMethod.invoke(adapter)).booleanValue();
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final boolean cancelDiscovery() throws Throwable {
		
		try {
			return ((Boolean)cancelDiscoveryMethod.invoke(adapter)).booleanValue();
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final boolean isDiscovering() throws Throwable {
		
		try {
			return ((Boolean)isDiscoveringMethod.invoke(adapter)).booleanValue();
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final Set<Object> getBondedDevices() throws Throwable {
		
		try {
			// Unchecked cast: the elements are raw platform device objects, not this library's
			// device type.
			return (Set<Object>)getBondedDevicesMethod.invoke(adapter);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final Object getRemoteDevice(final String address) throws Throwable {
		
		try {
			// Returns the platform device object for the address string; RemoteDevice's address
			// constructor relies on this and then checks the object's class.
			return getRemoteDeviceMethod.invoke(adapter, address);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final Object listenRfcomm(final int channel) throws Throwable {
		
		try {
			// channel is boxed to an Integer for invoke; the result is the raw platform server
			// socket for that RFCOMM channel, which ServerSocketConnection can wrap.
			return listenRfcommMethod.invoke(adapter, channel);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final Object listenRfcommInsecure(final int channel) throws Throwable {
		
		try {
			// Same as listenRfcomm but through the platform's insecure RFCOMM variant.
			return listenRfcommInsecureMethod.invoke(adapter, channel);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	public final Object listenWithServiceRecord(final String serviceName,
			final UUID uuid)
	throws Throwable {

		try {
			// Both arguments are passed unchanged; the platform registers the service record under
			// serviceName and uuid and returns its server socket.
			return listenWithServiceRecordMethod.invoke(adapter, serviceName, uuid);
		}
		catch(final InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Reads the adapter's mService field directly; ServiceRecordRegistry hands the value to
	 * IBluetoothWrapper when it adds and removes service records.
	 */
	public final Object getService() throws IllegalAccessException {
		
		return serviceField.get(adapter);
	}
}
