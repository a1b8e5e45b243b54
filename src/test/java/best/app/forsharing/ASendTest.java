/*
 * Exercises ASend, the activity that sends shared content over Bluetooth, together with the
 * activities its menu opens, under Robolectric. A shadow of BluetoothDevice queues each RFCOMM
 * socket the app opens. serveOpp takes that socket and runs OppFarEnd on the shadow's streams as
 * the receiving side, which stores files in the inbox folder named in preferences. find plays a
 * device search through broadcasts, and choose drives the device context menu by command id.
 * Library, receiver and device store statics outlive one test's application, so they are cleared
 * by reflection before and after each test; the static helpers are shared with other tests.
 */
package best.app.forsharing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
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

import com.android.internal.view.menu.ContextMenuBuilder;

import best.app.forsharing.bluetooth_servers.ObexPeer;
import best.app.forsharing.bluetooth_servers.opp_server.OppFarEnd;
import best.app.forsharing.bluetooth_servers.opp_server.OppSettings;
import best.app.forsharing.devices.DeviceStore;
import best.app.forsharing.standin.ContactsProviderStandIn;

import it.medieval.bluetooth.BluetoothLibrary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * RecordingDevice replaces the BluetoothDevice shadow for every test in this class, so every
 * socket opened here is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ASendTest.RecordingDevice.class)
public class ASendTest {

	/** Hands the test each socket the app opens, so the far end can serve it. */
	@Implements(BluetoothDevice.class)
	public static class RecordingDevice extends ShadowBluetoothDevice {
		/**
		 * Static because Robolectric, not the test, creates the shadows; it is cleared in setUp so
		 * a test never sees an earlier test's socket.
		 */
		static final LinkedBlockingQueue<BluetoothSocket> sockets = new LinkedBlockingQueue<BluetoothSocket>();

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// The parent shadow makes the socket, and the far end is later wired to its streams.
			BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
			sockets.add(socket);
			return socket;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private File inbox;

	/** Forgets the library, device lists and preferences that earlier tests' applications left behind. */
	static void resetStatics() throws Exception {
		// The receiver flag is cleared so that the receiver is registered again with the new
		// application, instead of being taken as already registered.
		ObexPeer.resetStatics();
		staticField(Class.forName("it.medieval.bluetooth2.BluetoothEventReceiver"), "registered").set(null, false);
		// Iterates over a copy, so release may change the collection of contexts while the loop
		// runs.
		for (Object context : ((java.util.Collection<?>) field(BluetoothLibrary.class, "contexts")).toArray())
			BluetoothLibrary.release((Context) context);
		// With no instance and initialized false, the next getInstance builds the store anew;
		// addressBookSurvivesARestart uses the same two steps in the middle of a test.
		staticField(DeviceStore.class, "instance").set(null, null);
		staticField(DeviceStore.class, "initialized").set(null, false);
	}

	private static java.lang.reflect.Field staticField(Class<?> c, String name) throws Exception {
		// Any declared field works despite the name; setAccessible lets private statics be read
		// and written.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object field(Class<?> c, String name) throws Exception {
		// get(null) reads the value of a static field.
		return staticField(c, name).get(null);
	}

	@Before
	public void setUp() throws Exception {
		// Statics are cleared before the shadows are set up and again in tearDown, so neither an
		// earlier nor a later test sees this test's state.
		resetStatics();
		RecordingDevice.sockets.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Tests start with Bluetooth on; bluetoothTurnedOnWhenAskedAndOffAgainAtExit turns it off
		// again itself.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Binding to this component fails, so the app runs as it does without the licence app,
		// which menuCommandsWithTheLicenceAppAbsent checks.
		shadowOf(app).declareComponentUnbindable(new ComponentName("com.weather.updatealltime", "it.medieval.license.ALicense"));
		inbox = receiveInInbox();
	}

	/** The far end stores what it receives in the folder inbox. */
	static File receiveInInbox() {
		File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
		inbox.mkdirs();
		// commit writes synchronously, so the inbox path is stored before any activity or the far
		// end reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit()
				.putString("opp_path", inbox.getPath()).putBoolean("bug_message", false).commit();
		return inbox;
	}

	@After
	public void tearDown() throws Exception {
		resetStatics();
	}

	private static void idle() {
		// Runs whatever is queued on the main looper now; the waiting loops below call it each
		// round so the main-thread steps of a transfer keep moving.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A device comes up in the search and the search is cancelled. */
	static BluetoothDevice find() {
		// This is the address that addressBookSurvivesARestart later finds again in the stored
		// lists.
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
		// Already bonded, and a service query on it succeeds.
		shadowOf(remote).setFetchUuidsWithSdpResult(true);
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
		// Discovery is cancelled and its end is broadcast, so the search completes at once.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// The found device is then the only entry of list 3, the group findAndTap taps in.
		assertEquals(1, DeviceStore.getInstance().listSize(3));
		return remote;
	}

	/** The user taps the device found. */
	static void findAndTap(ASend send) throws Exception {
		find();
		ExpandableListView list = send.findViewById(R.id.send_id_devices);
		// onChildClick gets the first child of group 3 and a view built for it; true means ASend
		// handled the tap.
		assertTrue(send.onChildClick(list, list.getExpandableListAdapter().getChildView(3, 0, true, null, list), 3, 0, 0));
	}

	/** The far end: the project's OPP server session on the socket the app opened. */
	static LinkedBlockingQueue<String> serveOpp(Context context) throws Exception {
		BluetoothSocket socket = null;
		// Up to 3000 rounds of 10 ms, about 30 seconds, idling the looper each round because the
		// app may open the socket only after main-thread work.
		for (int i = 0; (i < 3000) && (socket == null); i++) {
			idle();
			socket = RecordingDevice.sockets.poll(10, TimeUnit.MILLISECONDS);
		}
		assertNotNull(socket);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		// The sink gets what the app writes and the feeder supplies what it reads, so OppFarEnd
		// sits on the far side of the same socket; its received queue yields the path of each
		// stored file.
		return new OppFarEnd(context, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()).received;
	}

	static String await(LinkedBlockingQueue<String> received) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			idle();
			String name = received.poll(10, TimeUnit.MILLISECONDS);
			if (name != null)
				return name;
		}
		// Returns null after about 30 seconds without a file; callers assert that the result is
		// not null.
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
		String[] got = sendShared(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris), 2);
		// Names arrive in the order the URIs were shared.
		assertEquals("a.txt b.txt", new File(got[0]).getName() + " " + new File(got[1]).getName());
		assertEquals("alpha", new String(Files.readAllBytes(new File(inbox, "a.txt").toPath()), StandardCharsets.US_ASCII));
		assertEquals("beta", new String(Files.readAllBytes(new File(inbox, "b.txt").toPath()), StandardCharsets.US_ASCII));
	}

	/** Starts ASend on what another app shares, sends it to the device found and reads what arrives. */
	private String[] sendShared(Intent share, int count) throws Exception {
		findAndTap(Robolectric.buildActivity(ASend.class, share).setup().get());
		LinkedBlockingQueue<String> received = serveOpp(app);
		String[] got = new String[count];
		// Each await waits for one more file, so count must match what the share holds or the last
		// wait fails.
		for (int i = 0; i < count; i++)
			assertNotNull(got[i] = await(received));
		return got;
	}

	@Test
	public void sharedContactStreamAndTextArrive() throws Exception {
		Robolectric.buildContentProvider(ContactsProviderStandIn.class).create("com.android.contacts");
		PickersTest.addContact(app.getContentResolver(), 7, "Anna", "a7", "BEGIN:VCARD\r\nFN:Anna\r\nEND:VCARD\r\n");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.parse("content://com.android.contacts/contacts/as_vcard/a7"));
		// a stream with no file behind it, named by a short id, goes as a temporary copy
		Uri picture = Uri.parse("content://media.example/images/5");
		shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream("pixels".getBytes(StandardCharsets.US_ASCII)));
		uris.add(picture);
		ArrayList<String> texts = new ArrayList<String>();
		texts.add("hello");
		String[] got = sendShared(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
				.putStringArrayListExtra(Intent.EXTRA_TEXT, texts), 3);
		// The message argument puts the received path into the failure report; the contact goes
		// out as a .vcf file holding the vCard unchanged.
		assertTrue(got[0], got[0].endsWith(".vcf"));
		assertEquals("BEGIN:VCARD\r\nFN:Anna\r\nEND:VCARD\r\n", new String(Files.readAllBytes(new File(got[0]).toPath()), StandardCharsets.UTF_8));
		assertEquals("pixels", new String(Files.readAllBytes(new File(got[1]).toPath()), StandardCharsets.US_ASCII));
		// The shared text goes last, as a .txt file.
		assertTrue(got[2], got[2].endsWith(".txt"));
		assertEquals("hello", new String(Files.readAllBytes(new File(got[2]).toPath()), StandardCharsets.UTF_8));
	}

	private ActivityController<ASend> startWithOneFile() throws Exception {
		File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
		Files.write(note.toPath(), "note".getBytes(StandardCharsets.US_ASCII));
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(note));
		ActivityController<ASend> controller = Robolectric.buildActivity(ASend.class, share).setup();
		// Runs work posted during start-up before the test looks at dialogs or lists.
		idle();
		return controller;
	}

	private static String startedClass(Activity activity) {
		// Each call pops the next started intent, so calls must follow the selections one to one.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuCommandsWithTheLicenceAppAbsent() throws Exception {
		ASend send = startWithOneFile().get();
		// unlicensed: the ad stand-in loads no ad, the purchase prompt shows and stays in the menu
		assertEquals(View.VISIBLE, send.findViewById(R.id.send_id_ad_forced).getVisibility());
		assertEquals(app.getString(R.string.dialog_spot_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The indices below are positions in this options menu; item 5 holds the help submenu.
		Menu menu = PickersTest.menuOf(send);
		SubMenu help = menu.getItem(5).getSubMenu();
		assertTrue(help.getItem(4).isVisible());

		// Item 4 opens settings; help items 0, 1, 2, 3 and 4 give the FAQ, a VIEW intent, About,
		// the recent changes and the purchase prompt.
		send.onOptionsItemSelected(menu.getItem(4));
		assertEquals(ASettings.class.getName(), startedClass(send));
		send.onOptionsItemSelected(help.getItem(0));
		assertEquals(AFaq.class.getName(), startedClass(send));
		send.onOptionsItemSelected(help.getItem(2));
		assertEquals(AAbout.class.getName(), startedClass(send));
		send.onOptionsItemSelected(help.getItem(1));
		assertEquals(Intent.ACTION_VIEW, shadowOf(send).getNextStartedActivity().getAction());
		send.onOptionsItemSelected(help.getItem(3));
		assertEquals(app.getString(R.string.recent_changes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		send.onOptionsItemSelected(help.getItem(4));
		assertEquals(app.getString(R.string.dialog_spot_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// identity: the name typed becomes the adapter's
		send.onOptionsItemSelected(menu.getItem(3));
		AlertDialog identity = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) identity.findViewById(R.id.inputbox_id_value)).setText("Pocket");
		identity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Pocket", BluetoothAdapter.getDefaultAdapter().getName());

		// search, then cancel
		send.onOptionsItemSelected(menu.getItem(0));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		send.onOptionsItemSelected(menu.getItem(1));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
	}

	@Test
	public void settingsFaqAndVendorWarning() {
		ASettings settings = Robolectric.buildActivity(ASettings.class).setup().get();
		((CheckBoxPreference) settings.findPreference("ui_dontce")).setChecked(true);
		((EditTextPreference) settings.findPreference("opp_path")).setText("/sdcard/in");
		// The init calls run after the preference screen has stored the new values, so Prefs and
		// OppSettings read them again from there.
		Prefs.init(app);
		OppSettings.init(app);
		assertTrue(Prefs.isDontShowAgain());
		assertEquals("/sdcard/in", OppSettings.getStoragePath());

		AFaq faq = Robolectric.buildActivity(AFaq.class).setup().get();
		// The FAQ text is the first child of the activity's top layout.
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) faq.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(app.getString(R.string.faq_text), text.getText().toString());

		((CheckBoxPreference) settings.findPreference("bug_message")).setChecked(true);
		BugsMessage warning = Robolectric.buildActivity(BugsMessage.class).setup().get();
		assertTrue(Prefs.isBugMessage());
		// Child 1 of this layout is the check box and child 2 the button; with the box checked,
		// the button clears the flag and closes the activity.
		ViewGroup layout = (ViewGroup) ((ViewGroup) warning.findViewById(android.R.id.content)).getChildAt(0);
		((CheckBox) layout.getChildAt(1)).setChecked(true);
		layout.getChildAt(2).performClick();
		assertFalse(Prefs.isBugMessage());
		assertTrue(warning.isFinishing());
	}

	@Test
	public void addressBookSurvivesARestart() throws Throwable {
		BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		shadowOf(paired).setName("My Phone");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
		ActivityController<ASend> controller = startWithOneFile();
		find();
		// Command 1024 on list 2 takes the paired device out of the cached devices.
		choose(controller.get(), 2, 1024);
		// A bare menu item carries id 512 and menu info for the first device of list 3, the one
		// found; selecting it puts that device into list 0.
		RoboMenuItem add = new RoboMenuItem(512) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(3, 0), 0);
			}
		};
		add.setGroupId(2);
		assertTrue(controller.get().onContextItemSelected(add));
		assertEquals(1, DeviceStore.getInstance().listSize(0));
		// Paused and stopped first, so the activity goes through its normal exit before the
		// in-memory store is dropped.
		controller.pause().stop();

		// a new process: nothing in memory, the lists come from storage
		staticField(DeviceStore.class, "instance").set(null, null);
		staticField(DeviceStore.class, "initialized").set(null, false);
		startWithOneFile();
		assertEquals(1, DeviceStore.getInstance().listSize(0));
		assertEquals("00:11:22:33:44:55", DeviceStore.getInstance().getDevice(0, 0).getAddress());
		// the paired device removed from the cached ones stays out of them; the one found is in
		assertEquals(1, DeviceStore.getInstance().listSize(2));
		assertEquals("00:11:22:33:44:55", DeviceStore.getInstance().getDevice(2, 0).getAddress());
	}

	@Test
	public void pairingPromptsAnswerTheRequests() throws Exception {
		startWithOneFile();
		BluetoothDevice remote = find();
		shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDING);
		// A PIN request shows the PIN dialog; its OK sets the typed PIN on the device.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
		idle();
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pin.findViewById(R.id.pairing_id_PIN)).setText("1234");
		pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1234", new String(shadowOf(remote).getPin(), StandardCharsets.US_ASCII));

		// A passkey confirmation opens a new dialog, whose OK confirms the pairing.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, remote)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
				.putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 123456));
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(pin, confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Boolean.TRUE, shadowOf(remote).getPairingConfirmation());
	}

	/** Chooses a command of the device context menu that the list builds for the first device of a group. */
	private static void choose(ASend send, int group, int id) {
		// A real context menu builder is filled by onCreateContextMenu with the menu info set, so
		// the test picks from the commands ASend itself builds for that device.
		ContextMenuBuilder menu = new ContextMenuBuilder(send);
		ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForChild(group, 0), 0);
		menu.setCurrentMenuInfo(info);
		send.onCreateContextMenu(menu, send.findViewById(R.id.send_id_devices), info);
		// The command must be enabled for that device before it is selected.
		assertTrue(menu.findItem(id).isEnabled());
		assertTrue(send.onContextItemSelected(menu.findItem(id)));
	}

	@Test
	public void deviceContextMenuCommands() throws Throwable {
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(remote).setName("Phone");
		// Set as bonded, so it is listed in group 2, the cached devices, as well as being found.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(remote));
		ASend send = startWithOneFile().get();
		find();
		// removed from the cached devices, it stays out when they are listed again
		assertEquals(1, DeviceStore.getInstance().listSize(2));
		choose(send, 2, 1024);
		// populateCache rebuilds the cached list from the adapter, which still reports the device
		// as bonded.
		DeviceStore.populateCache(BluetoothLibrary.getAdapter());
		assertTrue(DeviceStore.getInstance().isListEmpty(2));

		// rename: the name typed is the one listed
		choose(send, 3, 257);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.inputbox_id_value)).setText("Kitchen");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Kitchen", DeviceStore.getInstance().getDevice(3, 0).readRemoteName(true));

		// into the address book and out again
		choose(send, 3, 512);
		// Command 512 adds the found device to list 0, and 768 on list 0 removes it.
		choose(send, 0, 768);
		assertTrue(DeviceStore.getInstance().isListEmpty(0));

		// pair: refused by the device, then done; unpair
		shadowOf(remote).setBondState(BluetoothDevice.BOND_NONE);
		// With bond state none and the shadow refusing to create a bond, pairing shows the error
		// dialog; after setCreatedBond(true) the second try bonds, and command 1792 unpairs.
		choose(send, 3, 1536);
		assertEquals(app.getString(R.string.pairing_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(remote).setCreatedBond(true);
		choose(send, 3, 1536);
		assertEquals(BluetoothDevice.BOND_BONDED, remote.getBondState());
		choose(send, 3, 1792);
		assertEquals(BluetoothDevice.BOND_NONE, remote.getBondState());

		// connect: the file arrives, the device is among the recent ones until removed from there
		shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
		// Command 256 connects and sends note.txt; the device then shows in list 1, which command
		// 1280 empties.
		choose(send, 3, 256);
		assertEquals("note.txt", new File(await(serveOpp(app))).getName());
		assertEquals(1, DeviceStore.getInstance().listSize(1));
		choose(send, 1, 1280);
		assertTrue(DeviceStore.getInstance().isListEmpty(1));
	}

	@Test
	public void bluetoothTurnedOnWhenAskedAndOffAgainAtExit() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		ASend send = startWithOneFile().get();
		// asked at once while sharing; declined, then turned on from the menu
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.bt_enable_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(adapter.isEnabled());
		Menu menu = PickersTest.menuOf(send);
		// Menu item 2 offers to turn Bluetooth on while it is off.
		assertTrue(menu.getItem(2).isVisible());
		send.onOptionsItemSelected(menu.getItem(2));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(adapter.isEnabled());
		// The test broadcasts the turn-on itself; once ASend sees it, the device list is enabled.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));
		idle();
		assertTrue(send.findViewById(R.id.send_id_devices).isEnabled());

		// back: the exit dialog offers to turn Bluetooth off again
		assertTrue(send.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back alone does not finish the activity; the answer in the exit dialog does.
		assertFalse(send.isFinishing());
		// The neutral button turns Bluetooth off as well as finishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(adapter.isEnabled());
		assertTrue(send.isFinishing());
	}
}
