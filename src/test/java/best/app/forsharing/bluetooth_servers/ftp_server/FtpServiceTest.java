/*
 * Runs FTP_Service with a mounted external storage as its root and talks OBEX to it through
 * ObexPeer: connect with the target header, list folders, fetch and upload files, create a folder
 * and delete a file. The second test turns on ftp_prompt, answers the prompt's notification with
 * the read-only button and checks that an upload is then refused.
 */
package best.app.forsharing.bluetooth_servers.ftp_server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import best.app.forsharing.R;
import best.app.forsharing.bluetooth_servers.ObexPeer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtpServiceTest {

	/**
	 * The 16-byte target header that every CONNECT here carries.
	 */
	private static final byte[] TARGET = ObexPeer.header(0x46, new byte[] { (byte) 0xF9, (byte) 0xEC, 0x7B, (byte) 0xC4, (byte) 0x95, 0x3C, 0x11, (byte) 0xD2,
			(byte) 0x98, 0x4E, 0x52, 0x54, 0x00, (byte) 0xDC, (byte) 0x9E, 0x09 });
	/**
	 * Type header for a folder listing, sent as null-ended ASCII because 0x42 has 01 in its top
	 * two bits.
	 */
	private static final byte[] LISTING = ObexPeer.header(0x42, "x-obex/folder-listing");

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<FTP_Service> controller;
	private File root;

	@Before
	public void setUp() throws Exception {
		// Clears static preference holders so values from an earlier test's application are not
		// reused here.
		ObexPeer.resetStatics();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		root = Environment.getExternalStorageDirectory();
		// Five bytes, so the listing must report size="5".
		Files.write(new File(root, "song.txt").toPath(), "la la".getBytes(StandardCharsets.US_ASCII));
	}

	@After
	public void tearDown() {
		// Destroys the service built in start(), if the test got that far.
		if (controller != null)
			controller.destroy();
	}

	private ObexPeer start() throws Exception {
		// The peer connects after both create and startCommand, reaching the server socket through
		// the fields server, serverSocket and serverSocket.
		controller = Robolectric.buildService(FTP_Service.class, new Intent(app, FTP_Service.class)).create().startCommand(0, 1);
		return new ObexPeer(controller.get(), "server", "serverSocket", "serverSocket");
	}

	@Test
	public void clientListsGetsPutsCreatesAndDeletes() throws Exception {
		final ObexPeer peer = start();
		// Each successful answer in this test is 0xA0.
		assertEquals(0xA0, peer.request(0x80, TARGET));
		assertEquals(0xA0, peer.request(0x83, LISTING));
		assertTrue(peer.body(), peer.body().contains("<file name=\"song.txt\" size=\"5\""));
		assertEquals(0xA0, peer.request(0x83, ObexPeer.header(0x01, "song.txt")));
		assertEquals("la la", peer.body());

		// SETPATH without the "don't create" flag makes the folder and enters it
		assertEquals(0xA0, peer.setPath(0, ObexPeer.header(0x01, "docs")));
		// The upload is relative to docs, the folder SETPATH just entered, so it lands at
		// docs/a.txt.
		assertEquals(0xA0, peer.request(0x82, ObexPeer.header(0x01, "a.txt"), ObexPeer.header(0x49, "data".getBytes(StandardCharsets.US_ASCII))));
		assertEquals("data", new String(Files.readAllBytes(new File(root, "docs/a.txt").toPath()), StandardCharsets.US_ASCII));
		assertEquals(0xA0, peer.request(0x83, LISTING));
		assertTrue(peer.body(), peer.body().contains("<parent-folder />") && peer.body().contains("name=\"a.txt\""));

		// a final PUT with a name and no body deletes the entry
		assertEquals(0xA0, peer.request(0x82, ObexPeer.header(0x01, "a.txt")));
		assertFalse(new File(root, "docs/a.txt").exists());
		// Ends with request 0x81, which also expects 0xA0.
		assertEquals(0xA0, peer.request(0x81));
	}

	@Test
	public void readOnlyAnswerFromThePromptRefusesThePut() throws Exception {
		app.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit().putBoolean("ftp_prompt", true).commit();
		final ObexPeer peer = start();
		final ExecutorService client = Executors.newSingleThreadExecutor();
		// With ftp_prompt on, CONNECT waits for the user's answer, so it runs on its own thread
		// while this thread opens the prompt.
		final Future<Integer> connect = client.submit(() -> peer.request(0x80, TARGET));

		final Notification prompt = ObexPeer.awaitNotification(app, FTP_ActivityPrompt.class);
		// Builds the prompt activity from the intent saved in the notification, as a tap would
		// open it.
		final FTP_ActivityPrompt activity = Robolectric.buildActivity(FTP_ActivityPrompt.class, shadowOf(prompt.contentIntent).getSavedIntent()).setup().get();
		activity.findViewById(R.id.prompt_ftp_id_btn_allow_ro).performClick();
		assertEquals(0xA0, connect.get(10, TimeUnit.SECONDS).intValue());

		assertEquals(0xA0, peer.request(0x83, LISTING));
		assertTrue(peer.body(), peer.body().contains("name=\"song.txt\" size=\"5\""));
		// After the read-only answer, listing still works, but the upload gets 0xC3 and writes
		// nothing.
		assertEquals(0xC3, peer.request(0x82, ObexPeer.header(0x01, "b.txt"), ObexPeer.header(0x49, new byte[] { 1 })));
		assertFalse(new File(root, "b.txt").exists());
		// the client thread stays alive until here: a dead writer breaks the app's pipe
		client.shutdown();
	}
}
