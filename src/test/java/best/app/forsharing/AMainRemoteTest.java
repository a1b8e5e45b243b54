/*
 * Opens AMain on shared storage with one bonded Bluetooth device, picks that device from the
 * remote-folders screen, and serves the socket the app opens with the project's FTP server
 * session. The panel must then list the shared folder's entries. Sorting that remote panel must
 * save under its own key. Disconnecting must end the serving thread and bring back the original
 * local panel.
 */
package best.app.forsharing;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import best.app.forsharing.bluetooth_servers.ObexPeer;
import best.app.forsharing.bluetooth_servers.ftp_server.FtpSessionRunner;
import best.app.forsharing.manager.RemoteManager;

import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.fs.core.FsEntry;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;

/** Browsing a Bluetooth device from AMain's menu, answered by the project's own FTP server session. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ASendTest.RecordingDevice.class)
public class AMainRemoteTest {
	private ActivityController<AMain> controller;
	private AMain main;

	@Before
	public void start() throws Exception {
		// Resets ObexPeer's statics and empties the recorded sockets, so the socket polled below
		// is the one this test's connection creates.
		ObexPeer.resetStatics();
		ASendTest.RecordingDevice.sockets.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File shared = Environment.getExternalStorageDirectory();
		Files.write(new File(shared, "shared.txt").toPath(), "x".getBytes("UTF-8"));
		new File(shared, "music").mkdir();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		// The same one-device set is given to every adapter the app may use, so the device list
		// has one bonded entry.
		Set<BluetoothDevice> bonded = Collections.singleton(bt.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(bt).setEnabled(true);
		shadowOf(bt).setBondedDevices(bonded);
		if (BluetoothLibrary.isInitialized()) {
			// the library is process-wide: an earlier test's holder (the widget) keeps it on that test's adapter
			Method wrapper = Class.forName("it.medieval.bluetooth2.AdapterWrapper").getDeclaredMethod("getInstance");
			wrapper.setAccessible(true);
			// ObexPeer.field reads the wrapper's adapter field, and that adapter is set up like
			// the default one.
			BluetoothAdapter used = (BluetoothAdapter) ObexPeer.field(wrapper.invoke(null), "adapter");
			shadowOf(used).setEnabled(true);
			shadowOf(used).setBondedDevices(bonded);
		}
		controller = Robolectric.buildActivity(AMain.class, new Intent(RuntimeEnvironment.getApplication(), AMain.class)
				.putExtra(AMain.EXTRA_START_DIR, shared.getPath())).setup();
		main = controller.get();
		settle(null);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	private void settle(BooleanSupplier until) {
		AMainTest.settle(main, until, 1000);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < main.panel.adapter.getCount(); i++) names.add(((FsEntry) main.panel.adapter.getItem(i)).getName());
		return names;
	}

	@Test
	public void pickedDeviceShowsTheFoldersItsServerListsAndDisconnectReturns() throws Exception {
		final FileBrowserBase local = main.panel;
		shadowOf(main).clickMenuItem(R.id.amain_remote_folders);
		settle(null);
		// After the menu click, the first child of the content view is the RemoteManager.
		RemoteManager remote = (RemoteManager) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// group 2 lists the connected and bonded devices
		remote.deviceList.expandGroup(2);
		// Child 0 of group 2 is the single bonded device, clicked through its flat list position.
		remote.deviceList.performItemClick(null, remote.deviceList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);

		// Waits up to five seconds for the socket the app opened. Its shadow's output sink and
		// input feeder carry the app's requests to the FTP session and the answers back.
		ShadowBluetoothSocket socket = Shadow.extract(ASendTest.RecordingDevice.sockets.poll(5, TimeUnit.SECONDS));
		Thread serving = FtpSessionRunner.serve(main, socket.getOutputStreamSink(), socket.getInputStreamFeeder());
		// The remote panel replaces local once the listing arrives, so the wait is for both a new
		// panel and the music folder.
		settle(() -> main.panel != local && names().contains("music"));
		// The remote panel shows its listing in the RemoteManager's own file view.
		assertSame(remote.fileView, main.panel.fileView);
		assertTrue(names().toString(), names().contains("shared.txt") && names().contains("music"));
		// the device's panel keeps its own sort order
		main.onSortSelected(0, new SortOrder(new SortOrder.SortEntry[] { new SortOrder.SortEntry(SortOrder.SortField.Size, false) }, false));
		settle(null);
		assertSame(SortOrder.SortField.Size, SortOrder.load(main, "sort_remote").getEntries()[0].field);
		assertNotSame(SortOrder.SortField.Size, SortOrder.load(main, AMain.SORT_ID).getEntries()[0].field);

		shadowOf(main).clickMenuItem(R.id.amain_disconnect);
		settle(null);
		// Disconnecting must stop the session thread within five seconds and put the same local
		// panel object back.
		serving.join(5000);
		assertTrue(!serving.isAlive());
		assertSame(local, main.panel);
	}
}
