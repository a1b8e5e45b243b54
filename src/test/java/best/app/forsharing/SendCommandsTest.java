/*
 * Runs AMain's send commands end to end. A menu command makes AMain start a picker for a result;
 * the test runs that picker and feeds its result back; AMain starts ASend; and ASendTest's helpers
 * tap a device and act as the remote OPP server. Setup and teardown borrow ASendTest's state. Each
 * send test reads the received file back from the inbox and compares its contents.
 */
package best.app.forsharing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Button;

import best.app.forsharing.applications.AppItem;
import best.app.forsharing.applications.ViewAppList;
import best.app.forsharing.standin.ContactsProviderStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** AMain's send commands: a picker for a result, then the send screen, then the remote OPP server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ASendTest.RecordingDevice.class)
public class SendCommandsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AMain main;

	@Before
	public void setUp() throws Exception {
		new ASendTest().setUp();
		main = Robolectric.buildActivity(AMain.class, new Intent().putExtra(AMain.EXTRA_START_DIR, Environment.getExternalStorageDirectory().getPath())).setup().get();
		// AMain's first start wipes the preferences
		ASendTest.receiveInInbox();
	}

	@After
	public void tearDown() throws Exception {
		ASendTest.resetStatics();
	}

	/**
	 * Lets each test drive its picker with code that may throw checked exceptions.
	 */
	interface Pick {
		void run(Activity picker) throws Exception;
	}

	/** Runs the picker AMain started, hands its result back and sends what AMain passes on. */
	private String sendThroughPicker(int command, Class<? extends Activity> pickerClass, Pick pick) throws Exception {
		// A RoboMenuItem carries only the command id, which is all AMain's handler gets here.
		main.onOptionsItemSelected(new RoboMenuItem(command));
		// Checks that AMain's request targets the expected picker, then builds the picker from
		// that same intent so it sees AMain's extras.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(pickerClass.getName(), request.intent.getComponent().getClassName());
		Activity picker = Robolectric.buildActivity(pickerClass, request.intent).setup().get();
		pick.run(picker);
		// Hands the picker's result code and data back to AMain as the answer to that request.
		// AMain must react by starting ASend, which is checked next.
		shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		Intent send = shadowOf(main).getNextStartedActivity();
		assertEquals(ASend.class.getName(), send.getComponent().getClassName());
		ASend screen = Robolectric.buildActivity(ASend.class, send).setup().get();
		ASendTest.findAndTap(screen);
		// serveOpp plays the remote server and await blocks for what it queues, which the tests
		// read as the received file's path.
		LinkedBlockingQueue<String> received = ASendTest.serveOpp(app);
		return ASendTest.await(received);
	}

	private static String read(String path) throws Exception {
		// Fails unless the file sits directly in the inbox folder under external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "inbox"), new File(path).getParentFile());
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pickedContactsArriveAsOneVcard() throws Exception {
		Robolectric.buildContentProvider(ContactsProviderStandIn.class).create("com.android.contacts");
		PickersTest.addContact(app.getContentResolver(), 7, "Anna", "a7", "BEGIN:VCARD\r\nFN:Anna\r\nTEL;CELL:+39 02-1234\r\nEND:VCARD\r\n");
		PickersTest.addContact(app.getContentResolver(), 9, "Bruno", "b9", "BEGIN:VCARD\r\nFN:Bruno\r\nEND:VCARD\r\n");
		String name = sendThroughPicker(R.id.amain_send_contacts, AContactPicker2.class, picker -> {
			// numbers as digits only, with 00 for +; all contacts in one file
			picker.onOptionsItemSelected(PickersTest.menuOf(picker).getItem(1));
			picker.onOptionsItemSelected(PickersTest.menuOf(picker).getItem(2));
			picker.onOptionsItemSelected(PickersTest.menuOf(picker).getItem(3).getSubMenu().getItem(0));
			((Button) picker.findViewById(R.id.contact_picker_id_btn_send_1)).performClick();
		});
		assertTrue(name, name.endsWith(".vcf"));
		// One file holds both cards, Anna first. Her number +39 02-1234 becomes 00 for the plus,
		// then 39, 02 and 1234 with the space and dash dropped: 0039021234.
		assertEquals("BEGIN:VCARD\r\nFN:Anna\r\nTEL;CELL:0039021234\r\nEND:VCARD\r\nBEGIN:VCARD\r\nFN:Bruno\r\nEND:VCARD\r\n", read(name));
	}

	@Test
	public void pickedAppsArriveAsTheirPackageFiles() throws Exception {
		// A small file with known bytes is installed as the package's sourceDir so the received
		// bytes can be compared.
		File apk = new File(Environment.getExternalStorageDirectory(), "apps/alpha.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "PK-alpha".getBytes(StandardCharsets.US_ASCII));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.alpha";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		String name = sendThroughPicker(R.id.amain_send_apps, AAppPicker.class, picker -> {
			ViewAppList list = picker.findViewById(R.id.application_picker_id_list);
			PickersTest.awaitLoad(list, app.getPackageManager().getInstalledApplications(0).size());
			// Scans for alpha's row, since its position depends on the other installed packages,
			// and clicks it.
			for (int i = 0; i < list.getCount(); i++)
				if (((AppItem) list.getItemAtPosition(i)).appInfo.packageName.equals("com.example.alpha"))
					list.performItemClick(null, i, i);
			((Button) picker.findViewById(R.id.application_picker_id_btn_send)).performClick();
		});
		assertEquals("alpha.apk", new File(name).getName());
		assertEquals("PK-alpha", read(name));
	}

	@Test
	public void sendWithNothingCheckedEndsTheSendScreen() {
		// With nothing checked, ASend finishes during its own setup.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.amain_send));
		assertTrue(Robolectric.buildActivity(ASend.class, shadowOf(main).getNextStartedActivity()).setup().get().isFinishing());
	}
}
