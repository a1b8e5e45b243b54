/*
 * Robolectric tests that start OPP_Service and act as a remote client through ObexPeer. They check
 * that a pushed file is stored and broadcast, that the start notification opens a dialog whose
 * button finishes its activity, and that prompt mode refuses connections the user denies. setUp
 * resets ObexPeer's static state, mounts storage and enables the adapter. start() builds the
 * controller that tearDown destroys, so it must run before any peer is made.
 */
package best.app.forsharing.bluetooth_servers.opp_server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import best.app.forsharing.R;
import best.app.forsharing.bluetooth_servers.ObexPeer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OppServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<OPP_Service> controller;

	@Before
	public void setUp() throws Exception {
		// Clears what ObexPeer keeps in statics, so each test starts without state an earlier test
		// left there.
		ObexPeer.resetStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.destroy();
	}

	private ObexPeer start() throws Exception {
		// startCommand calls onStartCommand with flags 0 and start id 1; the peer is then built on
		// that created service instance.
		controller = Robolectric.buildService(OPP_Service.class, new Intent(app, OPP_Service.class)).create().startCommand(0, 1);
		return new ObexPeer(controller.get(), "server", "serverSocket", "serverSocket");
	}

	@Test
	public void pushedFileLandsInTheStorageFolder() throws Exception {
		final ObexPeer peer = start();
		// Three exchanges in order, each expected to answer 0xA0; the middle one carries headers
		// with the name note.txt, the count 5 and the 5 body bytes.
		assertEquals(0xA0, peer.request(0x80));
		assertEquals(0xA0, peer.request(0x82, ObexPeer.header(0x01, "note.txt"), ObexPeer.header(0xC3, 5),
				ObexPeer.header(0x49, "hello".getBytes(StandardCharsets.US_ASCII))));
		assertEquals(0xA0, peer.request(0x81));

		final File saved = new File(Environment.getExternalStorageDirectory(), "note.txt");
		assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII));
		// findFirst().get() throws when no broadcast with that action was sent, so a missing
		// announcement fails the test here.
		final Intent item = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "it.medieval.bluetooth.broadcast.item".equals(i.getAction())).findFirst().get();
		assertEquals(saved.toString(), item.getStringExtra("extra_file"));
	}

	@Test
	public void startMessageNotificationOpensItsDialog() throws Exception {
		app.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit().putBoolean("opp_not", true).commit();
		start();
		final Notification n = ObexPeer.awaitNotification(app, NotifyMexOPP.class);
		// The activity is built from the intent saved in the notification's PendingIntent, as a
		// tap on the notification would open it.
		final NotifyMexOPP activity = Robolectric.buildActivity(NotifyMexOPP.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Server started on channel"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued work lets the click take effect before the activity is
		// checked for finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void promptDenyRefusesTheConnection() throws Exception {
		app.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit().putBoolean("opp_prompt", true).commit();
		final ObexPeer peer = start();
		final ObexPeer second = new ObexPeer(controller.get(), "server", "serverSocket", "serverSocket");
		final ExecutorService client = Executors.newFixedThreadPool(2);
		// Both connects run on pool threads, because each request waits for its prompt's answer
		// and would block the test thread.
		final Future<Integer> connect = client.submit(() -> peer.request(0x80));
		final Future<Integer> connectSecond = client.submit(() -> second.request(0x80));

		// each of two pending prompts opens its own request
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final Map<Integer, Intent> prompts = new HashMap<Integer, Intent>();
		// Polls up to 500 times at 10 ms, about 5 seconds, for two notifications that open
		// OPP_ActivityPrompt; keying by notification id keeps a prompt seen on several polls from
		// counting twice.
		for (int i = 0; (i < 500) && (prompts.size() < 2); i++) {
			Thread.sleep(10);
			for (final StatusBarNotification sbn : nm.getActiveNotifications()) {
				final Intent opens = shadowOf(sbn.getNotification().contentIntent).getSavedIntent();
				if (OPP_ActivityPrompt.class.getName().equals(opens.getComponent().getClassName()))
					prompts.put(sbn.getId(), opens);
			}
		}
		assertEquals(2, prompts.size());
		for (final Map.Entry<Integer, Intent> prompt : prompts.entrySet()) {
			// Each prompt intent must carry its own notification id in opp_server_hid, with 0 when
			// the extra is absent, so the two prompts are told apart by id.
			assertEquals(prompt.getKey().intValue(), prompt.getValue().getIntExtra("opp_server_hid", 0));
			final OPP_ActivityPrompt activity = Robolectric.buildActivity(OPP_ActivityPrompt.class, prompt.getValue()).setup().get();
			activity.findViewById(R.id.prompt_opp_id_btn_deny).performClick();
			assertTrue(activity.isFinishing());
		}
		// After both denials, each client must receive 0xC1 within 10 seconds.
		assertEquals(0xC1, connect.get(10, TimeUnit.SECONDS).intValue());
		assertEquals(0xC1, connectSecond.get(10, TimeUnit.SECONDS).intValue());
		client.shutdown();
	}
}
