/*
 * Checks the Bluetooth library under Robolectric. The first test initializes it on the test
 * application, enables the adapter, and opens a listening service. It then fakes an incoming
 * device through the Robolectric shadow of the server socket and reads one byte through the
 * accepted client socket. The second test restarts the library and compares a remote device
 * fetched before and after. The library is released after each test.
 */
package it.medieval.bluetooth2;

import static org.junit.Assert.*;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.SdpService;
import it.medieval.bluetooth.ServerChannel;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class LayerManagerTest {

	/**
	 * Robolectric creates this application, and the same object is given to both initialize and
	 * release.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void release() {
		// JUnit runs this after each test, including one whose assertions failed.
		BluetoothLibrary.release(app);
	}

	@Test
	public void libraryStartsAndServesAConnection() throws Throwable {
		BluetoothLibrary.initialize(app);
		assertTrue(BluetoothLibrary.isInitialized());
		final BluetoothAdapter adapter = BluetoothLibrary.getAdapter();
		assertTrue(adapter.setEnabled(true));
		// SDK 35's setScanMode returns a status code
		assertTrue(adapter.setScanMode(3));

		// The channel is bound to the adapter before isActive is checked.
		final ServerChannel server = adapter.listenService("OBEX OPP", SdpService.OBEX_OBJECT_PUSH_UUID);
		server.bind(adapter);
		assertTrue(server.isActive());
		final BluetoothDevice remote = ((android.bluetooth.BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
				.getAdapter().getRemoteDevice("00:11:22:33:44:55");
		// Reads the private serverSocket field by reflection to reach its shadow, so renaming that
		// field in ServerChannel makes this line throw NoSuchFieldException.
		final ShadowBluetoothServerSocket shadow = Shadow.extract(field(server, "serverSocket"));
		// deviceConnected hands the shadow a socket as though the remote device had connected,
		// which gives accept below a connection to return.
		final BluetoothSocket socket = shadow.deviceConnected(remote);
		final ClientSocket client = server.accept(1000);
		assertNotNull(client);
		final ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		// Bytes written to the shadow's feeder appear on the socket's input stream, so reading 7
		// from the client shows the ClientSocket wraps this accepted socket.
		shadowSocket.getInputStreamFeeder().write(7);
		assertEquals(7, client.getInputStream().read());
		server.close();
		assertTrue(server.isClosed());
		assertFalse(server.isActive());
	}

	@Test
	public void aDeviceIsTheSameAfterTheLibraryRestarts() throws Throwable {
		BluetoothLibrary.initialize(app);
		final Object before = BluetoothLibrary.getAdapter().getRemoteDevice("00:11:22:33:44:55");
		BluetoothLibrary.release(app);
		BluetoothLibrary.initialize(app);
		final Object after = BluetoothLibrary.getAdapter().getRemoteDevice("00:11:22:33:44:55");
		// A restart must give a new object that is still equal under equals.
		assertNotSame(before, after);
		assertEquals(before, after);
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, so a field inherited from a
	 * superclass is not found.
	 */
	static Object field(final Object owner, final String name) throws Exception {
		final java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
