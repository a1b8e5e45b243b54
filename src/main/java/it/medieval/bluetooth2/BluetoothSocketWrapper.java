package it.medieval.bluetooth2;

import android.content.Context;

import it.medieval.bluetooth.ReflectionUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wrapper for the Bluetooth sockets.
 * 
 */
final class BluetoothSocketWrapper {
	
	/**
	 * This instance is created and initialized.
	 * @throws Exception Thrown in case the instance initialization fails.
	 */
	@SuppressWarnings("unused")
	private BluetoothSocketWrapper() throws Exception {
		
		/* Initialize the device socket class. */
		try {
			
			/* Get the class reference. */
			socketClass = Class.forName("android.bluetooth.BluetoothSocket");
			// Class.forName reports a missing class by throwing, which becomes the constructor
			// failure. All method and field lookups below depend on this class.
			if (socketClass == null)
				throw new Exception("NULL value returned.");
			
		} catch (Throwable e) {
			
			/* Failed the device socket class loading task. */
			throw new Exception("bt_api->version2->bt_socketclient->constructor) Can't correctly" +
					" load the Bluetooth client socket class.\n\nReason:\n" + e.toString());
		}
		
		/* Reflect the socket class and try to load some useful public or private methods. */
		try {
			
			/* Get the methods that we require in order to close the socket. */
			closeMethod = ReflectionUtils.findMethod(socketClass, true, "close");
			
			/* Get the methods that we require in order to connect to a remote service. */
			connectMethod = ReflectionUtils.findMethod(socketClass, true, "connect");
			
			/* Get the method necessary to manage the socket in server mode. */
			bindListenMethod = ReflectionUtils.findMethod(socketClass, true, "bindListen");
			
			/* Get the method necessary to read the remote device. */
			getRemoteDeviceMethod = ReflectionUtils.findMethod(socketClass, true, "getRemoteDevice");
			
			/* Get the methods that we require in order to read with the socket. */
			getInputStreamMethod = ReflectionUtils.findMethod(socketClass, true, "getInputStream");
			
			/* Get the methods that we require in order to write with the socket. */
			getOutputStreamMethod = ReflectionUtils.findMethod(socketClass, true,
					"getOutputStream");
			
			/* Get the internal errno throwing method. */
			throwErrnoNativeMethod = ReflectionUtils.findMethod(socketClass, false,
					"throwErrnoNative", int.class);
			
		} catch (Throwable e) {
			
			/* These methods MUST be here. If some of them are missing, something really bad
			 * happened and in this case an initialization error is thrown to discard this class. */
			throw new Exception("bt_api->version2->bt_socketclient->constructor) Can't correctly" +
					" load the Bluetooth client socket methods.\n\nReason:\n" + e.toString());
		}
		
		/* Load the port (optional) and address fields. */
		try {
			
			/* Read the device socket connection port. */
			portField = ReflectionUtils.findField(socketClass, false, "mPort");
			
			/* Read the device socket connection MAC address. */
			addressField = ReflectionUtils.findField(socketClass, true, "mAddress");
			
		} catch (Throwable e) {
			
			/* A required field can't be loaded, an initialization error is thrown to discard
			 * this class. */
			throw new Exception("bt_api->version2->bt_socketclient->constructor) Can't correctly" +
					" load the Bluetooth client socket fields.\n\nReason:\n" + e.toString());
		}
	}
	
	/**
	 * Returns the singleton instance for this class. Notice that the initialization must be already
	 * in place.
	 */
	public static final synchronized BluetoothSocketWrapper getInstance() {
		// This returns null until initialize succeeds, so callers must initialize first.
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
			instance = new BluetoothSocketWrapper();
	}
	
	/**
	 * This method ensures the current service has been correctly initialized, ready to be used.
	 * @return A value of <code>true</code> represents the instance is ready for use, <code>false
	 * </code> means the instance is currently not initialized.
	 */
	public static final synchronized boolean isInitialized() {
		// This is true only after a successful initialize; a constructor that throws leaves the
		// instance null.
		return instance != null;
	}
	
	/**
	 * Invokes the close method of the socket using reflection.
	 * @param socket The wrapped Bluetooth socket.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final void close(Object socket) throws Throwable {
		try {
			// InvocationTargetException is unwrapped so callers see the exception thrown by close
			// itself.
			closeMethod.invoke(socket);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Invokes the method to connect the socket to the remote device.
	 * @param socket The wrapped Bluetooth socket.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final void connect(Object socket) throws Throwable {
		try {
			// InvocationTargetException is unwrapped so callers see the exception thrown by
			// connect itself.
			connectMethod.invoke(socket);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Returns the input stream (reader) of the socket.
	 * @param socket The wrapped Bluetooth socket.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final InputStream getInputStream(Object socket) throws Throwable {
		try {
			return (InputStream)getInputStreamMethod.invoke(socket);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Checks if the used SDK supports the port field.
	 * @return <code>true</code> if the port field is supported.
	 */
	final boolean hasPortField() {
		// mPort was looked up as optional. Call this before getPort, because a null field makes
		// getPort throw.
		return portField != null;
	}
	
	/**
	 * Returns the output stream (writer) of the socket.
	 * @param socket The wrapped Bluetooth socket.
	 * @throws Throwable Thrown if the method can't be invoked correctly.
	 */
	public final OutputStream getOutputStream(Object socket) throws Throwable {
		try {
			return (OutputStream)getOutputStreamMethod.invoke(socket);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
	
	/**
	 * Reads the port number the socket is configured to use from the correct field.
	 * @param socket The wrapped Bluetooth socket.
	 * @return The read socket connection port.
	 * @throws Every kind of exceptions thrown while reading the field will be rethrown without
	 * being declared.
	 */
	public final int getPort(Object socket) {
		try {
			// With no port field this throws NullPointerException, rethrown undeclared through
			// sneakyThrow, as is any failure of getInt on the field.
			return portField.getInt(socket);
		} catch (Throwable tr) {
			throw sneakyThrow(tr);
		}
	}
	
	/**
	 * Reads the address the socket is connected to from the correct field.
	 * @param socket The wrapped Bluetooth socket.
	 * @return The read socket address.
	 * @throws IllegalAccessException Thrown if the field can't be accessed.
	 */
	public final String getAddress(Object socket) throws IllegalAccessException {
		
		/* Read the address. */
		return (String)addressField.get(socket);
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
	
	/** The device socket class instance. */
	final Class<?> socketClass;
	
	/** The socket close() method. */
	private final Method closeMethod;
	/** The socket connect() method. */
	private final Method connectMethod;
	/** The socket bindListen() method. */
	private final Method bindListenMethod;
	/** The socket getRemoteDevice() method. */
	private final Method getRemoteDeviceMethod;
	/** The socket getInputStream() method. */
	private final Method getInputStreamMethod;
	/** The socket getOutputStream() method. */
	private final Method getOutputStreamMethod;
	/** The socket throwErrnoNative() method, if any. */
	private final Method throwErrnoNativeMethod;
	
	/** The Bluetooth device socket port field, if any. */
	private final Field portField;
	/** The Bluetooth device socket address field. */
	private final Field addressField;
	
	/**
	 * The registered and unique instance of the current service.
	 */
	private static BluetoothSocketWrapper instance = null;
}
