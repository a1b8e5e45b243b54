package best.app.forsharing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListView;

import best.app.forsharing.bluetooth_servers.ObexPeer;
import best.app.forsharing.bluetooth_servers.opp_server.OppFarEnd;
import best.app.forsharing.devices.DeviceStore;

import it.medieval.bluetooth.BluetoothLibrary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ASendTest.RecordingDevice.class)
public class ASendTest {

	/** Hands the test each socket the app opens, so the far end can serve it. */
	@Implements(BluetoothDevice.class)
	public static class RecordingDevice extends ShadowBluetoothDevice {
		static final LinkedBlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<BluetoothSocket>();

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
			sockets.add(socket);
			return socket;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private File inbox;

	/** Forgets the library, device lists and preferences that earlier tests' applications left behind. */
	static void resetStatics() throws Exception {
		ObexPeer.resetStatics();
		staticField(Class.forName("it.medieval.bluetooth2.BluetoothEventReceiver"), "registered").set(null, false);
		for (Object context : ((java.util.Collection<?>) field(BluetoothLibrary.class, "contexts")).toArray())
			BluetoothLibrary.release((Context) context);
		staticField(DeviceStore.class, "instance").set(null, null);
		staticField(DeviceStore.class, "initialized").set(null, false);
	}

	private static java.lang.reflect.Field staticField(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object field(Class<?> c, String name) throws Exception {
		return staticField(c, name).get(null);
	}

	@Before
	public void setUp() throws Exception {
		resetStatics();
		RecordingDevice.sockets.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).declareComponentUnbindable(new ComponentName("com.weather.updatealltime", "it.medieval.license.ALicense"));
		inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
		inbox.mkdirs();
		app.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit()
				.putString("opp_path", inbox.getPath()).putBoolean("bug_message", false).commit();
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A device comes up in the search, the search is cancelled, and the user taps the device. */
	static BluetoothDevice findAndTap(ASend send) throws Exception {
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(remote).setFetchUuidsWithSdpResult(true);
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		assertEquals(1, DeviceStore.getInstance().listSize(3));
		ExpandableListView list = send.findViewById(R.id.send_id_devices);
		assertTrue(send.onChildClick(list, list.getExpandableListAdapter().getChildView(3, 0, true, null, list), 3, 0, 0));
		return remote;
	}

	/** The far end: the project's OPP server session on the socket the app opened. */
	static LinkedBlockingQueue<String> serveOpp(Context context) throws Exception {
		BluetoothSocket socket = null;
		for (int i = 0; (i < 3000) && (socket == null); i++) {
			idle();
			socket = RecordingDevice.sockets.poll(10, TimeUnit.MILLISECONDS);
		}
		assertNotNull(socket);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		return new OppFarEnd(context, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()).received;
	}

	static String await(LinkedBlockingQueue<String> received) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			idle();
			String name = received.poll(10, TimeUnit.MILLISECONDS);
			if (name != null)
				return name;
		}
		return null;
	}

	@Test
	public void sharedFilesArriveAtTheOppServer() throws Exception {
		File outbox = new File(Environment.getExternalStorageDirectory(), "outbox");
		outbox.mkdirs();
		File a = new File(outbox, "a.txt"), b = new File(outbox, "b.txt");
		Files.write(a.toPath(), "alpha".getBytes(StandardCharsets.US_ASCII));
		Files.write(b.toPath(), "beta".getBytes(StandardCharsets.US_ASCII));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(a));
		uris.add(Uri.fromFile(b));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		ActivityController<ASend> controller = Robolectric.buildActivity(ASend.class, share).setup();
		findAndTap(controller.get());
		LinkedBlockingQueue<String> received = serveOpp(app);
		String first = await(received), second = await(received);
		assertEquals("a.txt b.txt", first + " " + second);
		assertEquals("alpha", new String(Files.readAllBytes(new File(inbox, "a.txt").toPath()), StandardCharsets.US_ASCII));
		assertEquals("beta", new String(Files.readAllBytes(new File(inbox, "b.txt").toPath()), StandardCharsets.US_ASCII));
	}
}
