package it.medieval.bluetooth2;

import android.content.Context;

import it.medieval.bluetooth.ReflectionUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection wrapper of the BluetoothServerSocket class.
 * 
 */
final class ServerSocketBridge {

	/**
	 * The singleton instance.
	 */
	private static ServerSocketBridge instance = null;

	/**
	 * The BluetoothServerSocket class.
	 */
	private final Class<?> serverSocketClass;

	/**
	 * The BluetoothServerSocket constructor.
	 */
	private final Constructor<?> constructor;

	/**
	 * The BluetoothServerSocket->accept() method.
	 */
	private final Method acceptMethod;

	/**
	 * The BluetoothServerSocket->accept(int) method.
	 */
	private final Method acceptTimeoutMethod;

	/**
	 * The BluetoothServerSocket->close() method.
	 */
	private final Method closeMethod;

	/**
	 * The BluetoothServerSocket->mSocket field.
	 */
	private final Field socketField;

	/**
	 * Local constructor.
	 * 
	 * @throws Exception
	 *             if we can't initialize this component correctly.
	 */
	private ServerSocketBridge() throws Exception {
		// The class is resolved by name at run time, so this code loads even where the platform
		// lacks it. Any failure, including a null result, becomes one Exception that carries the
		// cause's text.
		try {
			this.serverSocketClass = Class.forName("android.bluetooth.BluetoothServerSocket");
			if (this.serverSocketClass == null) {
				throw new Exception("NULL value returned.");
			}
		} catch (Throwable thr) {
			throw new Exception(
					"bt_api->version2->bt_socketserver->constructor) Can't correctly load the Bluetooth server socket class.\n\nReason:\n"
							+ thr.toString());
		}

		// Lookups start only once the class is known. The first missing member stops construction,
		// so an instance exists only with every handle set, and init leaves the singleton null.
		try {
			// Constructor.
			this.constructor = ReflectionUtils.findConstructor(this.serverSocketClass, true, int.class, boolean.class,
					boolean.class, int.class);

			// Methods.
			this.acceptMethod = ReflectionUtils.findMethod(this.serverSocketClass, true, "accept");
			this.acceptTimeoutMethod = ReflectionUtils.findMethod(this.serverSocketClass, true, "accept", int.class);
			this.closeMethod = ReflectionUtils.findMethod(this.serverSocketClass, true, "close");

			// Internal field.
			this.socketField = ReflectionUtils.findField(this.serverSocketClass, true, "mSocket");
		} catch (Throwable thr) {
			throw new Exception(
					"bt_api->version2->bt_socketserver->constructor) Can't correctly load the Bluetooth server socket methods.\n\nReason:\n"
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
		// Repeat calls keep the first instance. A failed construction leaves it null, so a later
		// call tries again. The context is not used.
		if (ServerSocketBridge.instance == null) {
			ServerSocketBridge.instance = new ServerSocketBridge();
		}
	}

	/**
	 * Check if the singleton component has been already initialized or not.
	 * 
	 * @return true if initialized, false otherwise
	 */
	public static final synchronized boolean isInitialized() {
		return (ServerSocketBridge.instance != null);
	}

	/**
	 * Get an instance of this class.
	 * 
	 * @return an instance of this class
	 */
	public static final synchronized ServerSocketBridge getInstance() {
		// Null until init succeeds.
		return ServerSocketBridge.instance;
	}

	/*
	 * BluetoothServerSocket Wrapper methods.
	 */

	/**
	 * BluetoothServerSocket->accept()
	 * 
	 * @param socket
	 *            the server socket
	 * @return the BluetoothSocket
	 * @throws Throwable
	 *             on accept error
	 */
	public final Object accept(Object socket) throws Throwable {
		// Reflection wraps exceptions thrown by the target in InvocationTargetException, and these
		// go through ReflectionUtils.unwrap before rethrowing. Other reflection errors, such as a
		// null socket object, propagate as they are.
		try {
			return this.acceptMethod.invoke(socket);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}

	/**
	 * BluetoothServerSocket->accept(timeout)
	 * 
	 * @param socket
	 *            the server socket
	 * @param timeout
	 *            the timeout value
	 * @return the BluetoothSocket
	 * @throws Throwable
	 *             on accept error
	 */
	public final Object acceptWithTimeout(Object socket, int timeout) throws Throwable {
		try {
			// The int timeout is boxed for invoke. Errors are handled as in accept.
			return this.acceptTimeoutMethod.invoke(socket, timeout);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}

	/**
	 * BluetoothServerSocket->close()
	 * 
	 * @param socket
	 *            the server socket
	 * @throws Throwable
	 *             on close error
	 */
	public final void close(Object socket) throws Throwable {
		try {
			this.closeMethod.invoke(socket);
		} catch (InvocationTargetException e) {
			throw ReflectionUtils.unwrap(e);
		}
	}
}
