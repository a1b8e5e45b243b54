/*
 * Drives the app picker and the contact picker: each test seeds the shadow package manager or a
 * contacts provider, builds the picker, presses options-menu items by position and then the send
 * button, and checks the result code and extras. SendCommandsTest also calls menuOf, awaitLoad and
 * addContact, so changes to them reach both files.
 */
package best.app.forsharing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import best.app.forsharing.applications.ViewAppList;
import best.app.forsharing.contacts2.ContactItem;
import best.app.forsharing.standin.ContactsProviderStandIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Clears the static holder in Prefs by reflection so that a value filled under an earlier
		// test's application is not reused.
		java.lang.reflect.Field f = Prefs.class.getDeclaredField("prefs");
		f.setAccessible(true);
		((AtomicReference<?>) f.get(null)).set(null);
	}

	/**
	 * Fills a fresh menu through the activity's own create and prepare callbacks. Items therefore
	 * sit in the activity's order and show the current checked state. Tests pick items by index,
	 * so reordering the activity's menu breaks them.
	 */
	static Menu menuOf(Activity activity) {
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * The sourceDir set here, /data/app/<name>.apk, is the path the picker returns for the
	 * package.
	 */
	private void install(String name, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.applicationInfo.sourceDir = "/data/app/" + name + ".apk";
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/**
	 * Counts every installed package that has a sourceDir, not only those added here. With
	 * userOnly it also drops packages flagged FLAG_SYSTEM, such as com.example.system.
	 */
	private int countApps(boolean userOnly) {
		return (int) app.getPackageManager().getInstalledApplications(0).stream()
				.filter(a -> (a.sourceDir != null) && (!userOnly || ((a.flags & ApplicationInfo.FLAG_SYSTEM) == 0))).count();
	}

	/**
	 * Each round sleeps 10 ms and drains the main looper, up to 500 rounds, so a load finished
	 * elsewhere can post its total. If total is never reached, the final assertion fails.
	 */
	static void awaitLoad(ViewAppList list, int total) throws InterruptedException {
		for (int i = 0; (i < 500) && (list.getTotal() != total); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(total, list.getTotal());
	}

	@Test
	public void appPickerReturnsTheCheckedApps() throws Exception {
		install("com.example.alpha", false);
		install("com.example.beta", false);
		install("com.example.system", true);
		AAppPicker picker = Robolectric.buildActivity(AAppPicker.class).setup().get();
		ViewAppList list = picker.findViewById(R.id.application_picker_id_list);
		awaitLoad(list, countApps(false));
		Menu menu = menuOf(picker);

		// user applications only, then select all, invert (none), invert again (all)
		picker.onOptionsItemSelected(menu.getItem(3));
		awaitLoad(list, countApps(true));
		picker.onOptionsItemSelected(menu.getItem(0));
		picker.onOptionsItemSelected(menu.getItem(2));
		assertEquals(0, list.getSelectedCount());
		assertFalse(picker.findViewById(R.id.application_picker_id_btn_send).isEnabled());
		picker.onOptionsItemSelected(menu.getItem(2));
		// Item 1 clears the selection, taking it from all to 0. Item 0 then reselects every shown
		// app.
		picker.onOptionsItemSelected(menu.getItem(1));
		assertEquals(0, list.getSelectedCount());
		picker.onOptionsItemSelected(menu.getItem(0));

		((Button) picker.findViewById(R.id.application_picker_id_btn_send)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		String[] paths = shadowOf(picker).getResultIntent().getStringArrayExtra("it.medieval.applications.EXTRA_APP_PATHS");
		assertTrue(Arrays.asList(paths).containsAll(Arrays.asList("/data/app/com.example.alpha.apk", "/data/app/com.example.beta.apk")));
		// The system package is absent because the user-only filter hid it before select all.
		assertFalse(Arrays.asList(paths).contains("/data/app/com.example.system.apk"));
	}

	/**
	 * A provider must serve the contacts authority before this is called. The vcard text is what
	 * SendCommandsTest expects in the sent file, after number rewriting.
	 */
	static void addContact(ContentResolver cr, int id, String name, String lookup, String vcard) {
		ContentValues v = new ContentValues();
		v.put("_id", id);
		v.put("display_name", name);
		v.put("has_phone_number", 1);
		v.put("lookup", lookup);
		v.put("vcard", vcard);
		cr.insert(Uri.parse("content://com.android.contacts/contacts"), v);
	}

	@Test
	public void contactPickerReturnsTheCheckedContactsAndOptions() {
		Robolectric.buildContentProvider(ContactsProviderStandIn.class).create("com.android.contacts");
		addContact(app.getContentResolver(), 7, "Anna", "a7", "BEGIN:VCARD\r\nFN:Anna\r\nEND:VCARD\r\n");
		addContact(app.getContentResolver(), 9, "Bruno", "b9", "BEGIN:VCARD\r\nFN:Bruno\r\nEND:VCARD\r\n");
		// a group whose member row names the contact and, under another number, its raw contact
		ContentValues v = new ContentValues();
		v.put("_id", 3);
		v.put("title", "Friends");
		app.getContentResolver().insert(Uri.parse("content://com.android.contacts/groups"), v);
		v = new ContentValues();
		v.put("contact_id", 9);
		v.put("raw_contact_id", 7);
		v.put("mimetype", "vnd.android.cursor.item/group_membership");
		v.put("data1", "3");
		app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), v);
		AContactPicker2 picker = Robolectric.buildActivity(AContactPicker2.class).setup().get();
		ExpandableListAdapter groups = ((ExpandableListView) picker.findViewById(R.id.contact_picker_id_list)).getExpandableListAdapter();
		// Group position 1 lists only Bruno, so membership goes by contact_id 9. Going by
		// raw_contact_id 7 would have listed Anna.
		assertEquals(1, groups.getChildrenCount(1));
		assertEquals("Bruno", ((ContactItem) groups.getChild(1, 0)).name);
		Menu menu = menuOf(picker);
		// without photos, then select all from the select submenu
		picker.onOptionsItemSelected(menu.getItem(0));
		picker.onOptionsItemSelected(menu.getItem(3).getSubMenu().getItem(0));
		Button sendEach = picker.findViewById(R.id.contact_picker_id_btn_send_X);
		assertTrue(sendEach.isEnabled());
		sendEach.performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		int[] ids = result.getIntArrayExtra("it.medieval.contacts.EXTRA_CONTACT_IDS");
		// Sorted because the test does not depend on the order of the ids.
		Arrays.sort(ids);
		assertArrayEquals(new int[] {7, 9}, ids);
		// Each default is the opposite of the expected value, so a missing extra fails the
		// assertion. IMG is false after the without-photos item.
		assertFalse(result.getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", true));
		assertFalse(result.getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_IMG", true));
		assertTrue(result.getBooleanExtra("it.medieval.contacts.EXTRA_CONTACT_CHR", false));
	}
}
