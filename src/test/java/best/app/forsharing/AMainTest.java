/*
 * Drives AMain, the file browser activity, under Robolectric on a temporary folder holding a.txt,
 * b.txt and an empty folder sub. Each test checks a menu command against both the listing and the
 * real file system. Before each test, start() clears the cached preferences and launches AMain on
 * that folder. Helpers then act through the menu, the list rows and the latest dialog. After any
 * step that may start background work, settle pumps the main looper until the AsyncTask pool and
 * AMain report nothing running, so the assertions see the finished result.
 */
package best.app.forsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import best.app.forsharing.bluetooth_servers.ItemNotifier;
import best.app.forsharing.files.ViewFile;

import it.medieval.fs.core.FsEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Each command from AMain's menu on a folder the test makes, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AMainTest {
	/**
	 * Deleted by JUnit after each test, so files written by one test never reach another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private AMain main;

	@Before
	public void start() throws Exception {
		// Set before launch so AMain finds external storage mounted when it starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Prefs keeps the first application's preferences in a static; each test has its own.
		Field prefs = Prefs.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		((AtomicReference<?>) prefs.get(null)).set(null);
		// Canonical so that paths built from root can be compared as strings with the ones the
		// panel reports, even when the temporary folder is reached through a link.
		root = tmp.getRoot().getCanonicalFile();
		// The fixture the expected lists rest on: two files and one folder, listed as sub, a.txt,
		// b.txt.
		write("a.txt", "hello\n");
		write("b.txt", "bb");
		new File(root, "sub").mkdir();
		main = launch();
	}

	private void write(String name, String text) throws Exception {
		// Truncates any existing file, and text is stored as UTF-8 so read returns it unchanged.
		try (FileOutputStream out = new FileOutputStream(new File(root, name))) { out.write(text.getBytes("UTF-8")); }
	}

	private AMain launch() {
		// The start folder in the intent is root, so titles and locations are root's path plus a
		// trailing slash.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMain.class).putExtra(AMain.EXTRA_START_DIR, root.getPath());
		// main is assigned before settle, because the one-argument settle reads the field.
		main = Robolectric.buildActivity(AMain.class, intent).setup().get();
		settle(null);
		return main;
	}

	/**
	 * Runs the looper until the task pool is idle and AMain's last task has ended (and the condition
	 * holds, when one is given): a task just taken by a pool thread is briefly counted nowhere.
	 */
	private void settle(BooleanSupplier until) {
		settle(main, until, 500);
	}

	/** As settle, for the other AMain tests, waiting at most rounds times 10 ms. */
	static void settle(AMain main, BooleanSupplier until, int rounds) {
		// The platform's AsyncTask pool is a ThreadPoolExecutor; equal task and completed counts
		// mean nothing is queued or running in it.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// When a condition is given, only the condition decides and pool, AMain and looper go
			// unchecked, which lets a test wait while a task stays blocked on a dialog.
			boolean done = until != null ? until.getAsBoolean() : pool.getTaskCount() == pool.getCompletedTaskCount() && !main.isRequestRunning(0) && shadowOf(Looper.getMainLooper()).isIdle();
			// Requiring i > 1 means at least two 10 ms sleeps have passed before returning, even
			// when everything is idle at once.
			if (done && i > 1) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
		}
		// Fails the test instead of letting it hang; with 500 rounds that happens after about five
		// seconds.
		throw new AssertionError("still busy");
	}

	private void menu(int id) {
		// The shadow click calls AMain's options handler for that id, as a real menu tap would.
		shadowOf(main).clickMenuItem(id);
		settle(null);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Names come in adapter order, which is display order, so tests can assert sorting.
		for (int i = 0; i < main.panel.adapter.getCount(); i++) names.add(((FsEntry) main.panel.adapter.getItem(i)).getName());
		return names;
	}

	private View row(AMain activity, String name) {
		AbsListView list = (AbsListView) activity.panel.fileView.getViews()[0];
		// A fresh row is built with nothing to recycle, using the first view of the file view as
		// parent.
		return activity.panel.adapter.getView(activity.panel.adapter.positionOf(name), null, list);
	}

	/**
	 * Marks an entry through its row's check box; commands such as rename, delete and copy act on
	 * the checked entries.
	 */
	private void check(String name) {
		((CheckBox) row(main, name).findViewById(R.id.file_item_id_check)).performClick();
	}

	private void tap(String name) {
		AbsListView list = (AbsListView) main.panel.fileView.getViews()[0];
		int pos = main.panel.adapter.positionOf(name);
		// The id passed equals the position, since only the position is known here.
		list.performItemClick(row(main, name), pos, pos);
		settle(null);
	}

	/** Types into the latest input box and presses OK. */
	private void answer(String text) {
		// The latest alert dialog is the input box that the preceding menu command opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.inputbox_id_value)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(null);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void startListsTheFolderWithItsPathAsTitle() {
		// Folders come ahead of files, and files are in name order.
		assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), names());
		// The title is the folder path with a trailing slash.
		assertEquals(root.getPath() + "/", main.getTitle().toString());
	}

	@Test
	public void tapEntersAFolderAndBackLeavesIt() throws Exception {
		// Created after launch; entering sub reads it anew, so the file shows without a refresh.
		new File(root, "sub/inner.txt").createNewFile();
		tap("sub");
		assertEquals(Arrays.asList("inner.txt"), names());
		main.onBackPressed();
		settle(null);
		assertEquals(Arrays.asList("sub", "a.txt", "b.txt"), names());
	}

	@Test
	public void homeReturnsToTheStartFolder() {
		tap("sub");
		menu(R.id.amain_home);
		// Home goes back to root, the folder passed as start folder, and lists its three entries.
		assertEquals(root.getPath() + "/", main.panel.location.getPathCopy().toString());
		assertEquals(3, names().size());
	}

	@Test
	public void addedBookmarkIsOfferedAndOpens() {
		tap("sub");
		menu(R.id.amain_bookmark_add);
		menu(R.id.amain_home);
		menu(R.id.amain_bookmarks);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		int index = -1;
		// The last item whose text begins with the sub path is picked; startsWith allows for a
		// trailing slash or more text after the path.
		for (int i = 0; i < items.getCount(); i++) if (String.valueOf(items.getItem(i)).startsWith(root.getPath() + "/sub")) index = i;
		shadowOf(dialog).clickOnItem(index);
		settle(null);
		assertTrue(main.panel.location.getPathCopy().toString().startsWith(root.getPath() + "/sub"));
	}

	@Test
	public void refreshShowsAFileMadeMeanwhile() throws Exception {
		write("c.txt", "c");
		// A file written after the listing does not appear by itself; only the refresh command
		// reads the folder again.
		assertFalse(names().contains("c.txt"));
		menu(R.id.amain_refresh);
		assertTrue(names().contains("c.txt"));
	}

	@Test
	public void newFolderIsCreatedAndListed() {
		menu(R.id.amain_createf);
		answer("made");
		assertTrue(new File(root, "made").isDirectory());
		assertTrue(names().contains("made"));
	}

	@Test
	public void renameRenamesTheCheckedEntry() {
		// Rename acts on the checked entry, so b.txt is checked first.
		check("b.txt");
		menu(R.id.amain_rename);
		answer("renamed.txt");
		assertTrue(new File(root, "renamed.txt").isFile());
		assertFalse(new File(root, "b.txt").exists());
		assertTrue(names().contains("renamed.txt"));
	}

	@Test
	public void selectAllNoneAndInvert() {
		menu(R.id.amain_select_all);
		assertEquals(3, main.panel.adapter.countChecked());
		menu(R.id.amain_select_none);
		assertEquals(0, main.panel.adapter.countChecked());
		check("a.txt");
		menu(R.id.amain_select_invert);
		// With three entries and only a.txt checked, inverting leaves sub and b.txt checked: 2.
		assertEquals(2, main.panel.adapter.countChecked());
		assertFalse(main.panel.adapter.isChecked((FsEntry) main.panel.adapter.getItem(main.panel.adapter.positionOf("a.txt"))));
	}

	@Test
	public void deleteRemovesCheckedEntries() {
		check("a.txt");
		// sub is an empty folder here, so the delete takes a folder as well as a file.
		check("sub");
		menu(R.id.amain_delete);
		assertFalse(new File(root, "a.txt").exists());
		assertFalse(new File(root, "sub").exists());
		assertEquals(Arrays.asList("b.txt"), names());
	}

	@Test
	public void infoShowsTheFileChecksum() {
		check("a.txt");
		menu(R.id.amain_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The digest is compared in lower case, so the dialog may show it in either case.
		assertEquals("b1946ac92492d2347c6235b4d2611184", ((TextView) dialog.findViewById(R.id.file_info_id_md5)).getText().toString().toLowerCase());
	}

	@Test
	public void copyThenPasteCopiesAndCutThenPasteMoves() throws Exception {
		check("a.txt");
		menu(R.id.amain_copy);
		tap("sub");
		menu(R.id.amain_paste);
		// Paste lands in the folder shown, which tap has made sub; a copy leaves the source in
		// root.
		assertEquals("hello\n", read(new File(root, "sub/a.txt")));
		assertTrue(new File(root, "a.txt").exists());
		// After the paste the panel shows sub, which holds only the copy.
		assertEquals(Arrays.asList("a.txt"), names());

		main.onBackPressed();
		settle(null);
		check("b.txt");
		// Cut followed by paste moves the file: it leaves root.
		menu(R.id.amain_cut);
		tap("sub");
		menu(R.id.amain_paste);
		assertEquals("bb", read(new File(root, "sub/b.txt")));
		assertFalse(new File(root, "b.txt").exists());
	}

	@Test
	public void copyToFolderPicksTheTargetInTheChooser() throws Exception {
		check("a.txt");
		menu(R.id.amain_copy_to);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ViewFile view = (ViewFile) chooser.findViewById(R.id.dialog_chooser_id_file);
		AbsListView list = (AbsListView) view.getViews()[0];
		ListAdapter adapter = list.getAdapter();
		// a file received meanwhile into the folder shown is listed
		write("c.txt", "c");
		// The broadcast is what makes the open chooser list c.txt; being the last file by name, it
		// is the last item.
		ItemNotifier.sendItemBroadcast(main, new File(root, "c.txt"), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("c.txt", ((FsEntry) adapter.getItem(adapter.getCount() - 1)).getName());
		for (int i = 0; i < adapter.getCount(); i++) {
			// Tapping sub in the chooser opens it there, so OK targets sub.
			if ("sub".equals(((FsEntry) adapter.getItem(i)).getName())) list.performItemClick(adapter.getView(i, null, list), i, i);
		}
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(null);
		assertEquals("hello\n", read(new File(root, "sub/a.txt")));
	}

	@Test
	public void searchOpensTheMatchesAsAFolderAndGotoOpensTheirPlace() throws Exception {
		write("sub/needle.txt", "n");
		menu(R.id.amain_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_search_id_search_value)).setText("needle");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The search results replace the listing and hold only the one match.
		settle(null);
		assertEquals(Arrays.asList("needle.txt"), names());

		check("needle.txt");
		// Goto on a checked result opens the folder that holds it.
		menu(R.id.amain_goto);
		assertEquals(root.getPath() + "/sub/", main.panel.location.getPathCopy().toString());
		assertTrue(names().contains("needle.txt"));
	}

	@Test
	public void sortOrderIsAppliedAndKeptForTheNextStart() {
		menu(R.id.amain_sort);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView byName = (TextView) dialog.findViewById(R.id.dialog_sort_id_txt_name);
		// Two taps on the name label give descending order by name, as the next assertion shows:
		// b.txt before a.txt, with the folder still first.
		byName.performClick();
		byName.performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(null);
		assertEquals(Arrays.asList("sub", "b.txt", "a.txt"), names());

		// The relaunched activity shows the same order, so the choice outlives the activity that
		// made it.
		main = launch();
		assertEquals(Arrays.asList("sub", "b.txt", "a.txt"), names());
	}

	@Test
	public void hiddenEntriesFollowTheSetting() throws Exception {
		write(".secret", "s");
		menu(R.id.amain_refresh);
		// Hidden entries are shown by default.
		assertTrue(names().contains(".secret"));

		Context app = RuntimeEnvironment.getApplication();
		// Written straight into the default preferences file; the next line checks that Prefs sees
		// the new value without being set up again.
		app.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit().putBoolean(AMain.HIDDEN_ID, false).commit();
		assertFalse(Prefs.getBooleanPref(AMain.HIDDEN_ID));
		menu(R.id.amain_refresh);
		assertFalse(names().contains(".secret"));
	}

	@Test
	public void lastFolderOpensAtTheNextStartWhenSetSo() {
		Context app = RuntimeEnvironment.getApplication();
		// fsys_llast turns on reopening the last folder; it is committed before sub is entered.
		app.getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit().putBoolean("fsys_llast", true).commit();
		tap("sub");
		main.onDestroy();
		// The intent carries no start folder, so only the setting and what the destroyed activity
		// left decide where the new one opens.
		main = Robolectric.buildActivity(AMain.class, new Intent(app, AMain.class)).setup().get();
		settle(null);
		assertEquals(root.getPath() + "/sub/", main.panel.location.getPathCopy().toString());
	}

	@Test
	public void clashAnsweredSkipKeepsTheFileThere() throws Exception {
		write("sub/a.txt", "old");
		check("a.txt");
		menu(R.id.amain_copy);
		tap("sub");
		// No settle(null) here: the paste task waits on the clash dialog, so the pool never goes
		// idle; instead the test waits until a dialog with the remember box shows.
		shadowOf(main).clickMenuItem(R.id.amain_paste);
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_collision_id_remember) != null);
		// The neutral button is the skip answer, so the old content stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle(null);
		assertEquals("old", read(new File(root, "sub/a.txt")));
	}
}
