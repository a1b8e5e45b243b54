/*
 * Drives AMain under Robolectric against a fresh temporary folder that holds a small text file, a
 * 200000-byte random file and an empty subfolder, and checks its archive commands end to end.
 * Archives are made either directly with the project's ArchiveBuilder or through AMain's own
 * dialogs. They are then opened, listed, extracted, tested, streamed or viewed through menu clicks
 * and simulated taps on list rows. Each UI step is followed by AMainTest.settle, given an optional
 * condition to wait for, before anything is asserted. The last test destroys the activity and
 * checks which thumbnail cache files survive the trim.
 */
package best.app.forsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import best.app.forsharing.files.ViewFile;
import best.app.forsharing.thumbnails.ThumbnailManager;

import it.medieval.a.transfer.ArchiveBuilder;
import it.medieval.a.transfer.TaskListener;
import it.medieval.a.transfer.TransferSpec;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** AMain's archive commands, its two ways of handing a file that is not on local storage to another app, and the cache trim at exit. */
@RunWith(RobolectricTestRunner.class)
public class AMainArchiveTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private ActivityController<AMain> controller;
	private AMain main;
	/**
	 * start fills this from a Random seeded with 8, so its content is the same on every run and
	 * can be compared byte for byte after extraction and streaming.
	 */
	private final byte[] big = new byte[200000];

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sets the static AtomicReference behind Prefs back to null, so each test starts without
		// preferences cached by an earlier test in the same process.
		java.lang.reflect.Field prefs = Prefs.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		((AtomicReference<?>) prefs.get(null)).set(null);
		// getCanonicalFile resolves links and relative parts, so root has the same form as the
		// path the view test compares against.
		root = tmp.getRoot().getCanonicalFile();
		Files.write(new File(root, "a.txt").toPath(), "hello\n".getBytes("UTF-8"));
		new Random(8).nextBytes(big);
		Files.write(new File(root, "big.bin").toPath(), big);
		new File(root, "sub").mkdir();
		// EXTRA_START_DIR opens the panel on root, and setup takes the activity through create,
		// start and resume.
		controller = Robolectric.buildActivity(AMain.class, new Intent(RuntimeEnvironment.getApplication(), AMain.class).putExtra(AMain.EXTRA_START_DIR, root.getPath())).setup();
		main = controller.get();
		settle(null);
	}

	@After
	public void stop() {
		// The exit test destroys the activity itself, so teardown only runs when it is still
		// alive.
		if (!main.isDestroyed())
			controller.pause().stop().destroy();
	}

	private void settle(BooleanSupplier until) {
		AMainTest.settle(main, until, 1000);
	}

	/** Packs a.txt and big.bin into root with the project's ArchiveBuilder, then lists it. */
	private void pack(String name, String password) {
		pack(ArchiveType.Zip, name, password, "a.txt", "big.bin");
	}

	/**
	 * Only the listed names are taken from root's listing; the listing's order is kept and unknown
	 * names are ignored. start must return true, and the refresh afterwards makes the new archive
	 * appear in the panel so later taps can find it.
	 */
	private void pack(ArchiveType type, String name, String password, String... names) {
		LocalFileProvider local = LocalFileProvider.getInstance();
		FilePath path = new FilePath(root.getPath());
		FsFolder files = new FsFolder(local, path);
		for (FsEntry e : local.listFolder(path).getChildren()) if (Arrays.asList(names).contains(e.getName())) files.add(e);
		assertTrue(new ArchiveBuilder(files, new ConnectionInfo(type, name, password, 0, 6), local, path).start(new TaskListener() {
			@Override public void onProgress(TransferSpec spec) { }
			@Override public void onSummary(TransferSpec spec) { }
		}));
		menu(R.id.amain_refresh);
	}

	private void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		settle(null);
	}

	/**
	 * Builds a new row view for the adapter position of name inside the first view of fileView, so
	 * clicks reach the same widgets a user would touch.
	 */
	private View row(String name) {
		AbsListView list = (AbsListView) main.panel.fileView.getViews()[0];
		return main.panel.adapter.getView(main.panel.adapter.positionOf(name), null, list);
	}

	private void check(String name) {
		((CheckBox) row(name).findViewById(R.id.file_item_id_check)).performClick();
	}

	/**
	 * Position and id are both passed as the adapter position of name.
	 */
	private void tap(String name) {
		AbsListView list = (AbsListView) main.panel.fileView.getViews()[0];
		int pos = main.panel.adapter.positionOf(name);
		list.performItemClick(row(name), pos, pos);
	}

	/**
	 * Drains the stream fully, closes it, and decodes the bytes as UTF-8.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}

	/** Waits for a password prompt other than the last one and answers it. */
	private AlertDialog answerPrompt(AlertDialog last, String text) {
		// A wrong password brings up a new dialog, so the wait is for a latest dialog that differs
		// from the last one answered and holds the input box. The answered prompt is returned so
		// the next call can tell it apart.
		settle(() -> ShadowAlertDialog.getLatestAlertDialog() != last && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.inputbox_id_value) != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.inputbox_id_value)).setText(text);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return prompt;
	}

	@Test
	public void tapOnAnEncryptedZipAsksAgainUntilThePasswordIsRight() throws Exception {
		pack("secret.zip", "s3cret");
		tap("secret.zip");
		AlertDialog first = answerPrompt(null, "wrong");
		assertNotSame(first, answerPrompt(first, "s3cret"));
		settle(null);
		ArchiveProvider archive = (ArchiveProvider) main.panel.location.getCurrent();
		assertEquals("s3cret", archive.getEncoding());
		assertTrue(main.panel.adapter.positionOf("a.txt") >= 0);
		assertEquals("hello\n", read(archive.openEntry("a.txt")));
	}

	@Test
	public void createZipPacksTheCheckedEntriesWithThePassword() throws Exception {
		// Only a.txt is checked, so the made archive holds exactly one entry.
		check("a.txt");
		menu(R.id.amain_pack_zip);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_archive_id_txt_name)).setText("made.zip");
		((EditText) dialog.findViewById(R.id.dialog_archive_id_txt_pass1)).setText("s3cret");
		((EditText) dialog.findViewById(R.id.dialog_archive_id_txt_pass2)).setText("s3cret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(null);
		FsEntry made = (FsEntry) main.panel.adapter.getItem(main.panel.adapter.positionOf("made.zip"));
		ArchiveProvider archive = new ArchiveProvider(made, ArchiveType.Zip);
		assertEquals(1, archive.getEntryCount());
		assertFalse(archive.canExtract("wrong"));
		assertTrue(archive.canExtract("s3cret"));
	}

	@Test
	public void createGzipTakesExactlyOneCheckedFile() throws Exception {
		// Checks toggle, and the selection stays after a refused command. The first try has two
		// files checked. Toggling a.txt and arch.tar off and sub on then leaves only the folder
		// checked. Toggling sub off and arch.tar on finally leaves the single file that the dialog
		// accepts.
		pack(ArchiveType.Tar, "arch.tar", null, "a.txt", "big.bin");
		check("a.txt");
		check("arch.tar");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		menu(R.id.amain_pack_gzip);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		check("a.txt");
		check("arch.tar");
		check("sub");
		menu(R.id.amain_pack_gzip);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// The refusal is shown as a toast whose custom view carries the message, not as a dialog,
		// so the latest dialog stays the one from before.
		assertEquals(main.getString(R.string.amain_gzip_one_file), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.mbox_id_message)).getText().toString());
		check("sub");
		check("arch.tar");
		menu(R.id.amain_pack_gzip);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_archive_id_txt_name)).setText("arch.tar.gz");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(null);
		FsEntry made = (FsEntry) main.panel.adapter.getItem(main.panel.adapter.positionOf("arch.tar.gz"));
		// The entry is opened as arch.tar, the name of the compressed file without .gz, and must
		// equal the tar on disk byte for byte.
		ArchiveProvider archive = new ArchiveProvider(made, ArchiveType.GZip);
		assertArrayEquals(Files.readAllBytes(new File(root, "arch.tar").toPath()), archive.openEntry("arch.tar").readAllBytes());
	}

	@Test
	public void extractCopiesTheArchiveIntoTheChosenFolder() throws Exception {
		pack("plain.zip", null);
		check("plain.zip");
		menu(R.id.amain_extract);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		AbsListView list = (AbsListView) ((ViewFile) chooser.findViewById(R.id.dialog_chooser_id_file)).getViews()[0];
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if ("sub".equals(((FsEntry) adapter.getItem(i)).getName())) list.performItemClick(adapter.getView(i, null, list), i, i);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(null);
		assertEquals("hello\n", new String(Files.readAllBytes(new File(root, "sub/a.txt").toPath()), "UTF-8"));
		assertArrayEquals(big, Files.readAllBytes(new File(root, "sub/big.bin").toPath()));
	}

	@Test
	public void testReportsNoErrorsForASoundArchive() {
		pack("plain.zip", null);
		check("plain.zip");
		menu(R.id.amain_test);
		assertEquals(main.getString(R.string.dialog_test_noerror), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void streamServesAnArchivedFileOverLoopbackHttp() throws Exception {
		pack("plain.zip", null);
		tap("plain.zip");
		settle(null);
		check("big.bin");
		menu(R.id.amain_stream);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		URL url = new URL("http://127.0.0.1:" + view.getData().getPort() + view.getData().getPath());
		FutureTask<byte[]> get = new FutureTask<byte[]>(() -> {
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			assertEquals(200, http.getResponseCode());
			try (InputStream in = http.getInputStream()) { return in.readAllBytes(); }
		});
		new Thread(get).start();
		settle(get::isDone);
		assertArrayEquals(big, get.get());
	}

	@Test
	public void tapViewsALocalFileInPlaceAndAnArchivedOneThroughATemporaryCopy() throws Exception {
		tap("a.txt");
		Intent local = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, local.getAction());
		assertEquals("text/plain", local.getType());
		assertEquals(new File(root, "a.txt").getPath(), local.getData().getPath());
		// an archive known by its MIME type alone opens as a folder
		pack(ArchiveType.Tar, "arch.gtar", null, "a.txt");
		tap("arch.gtar");
		settle(null);
		assertTrue(main.panel.location.getCurrent() instanceof ArchiveProvider);
		menu(R.id.amain_home);
		// an archive in an archive is such a file too
		pack(ArchiveType.Tar, "arch.tar", null, "a.txt", "big.bin");
		pack(ArchiveType.GZip, "arch.tar.gz", null, "arch.tar");
		tap("arch.tar.gz");
		settle(null);
		tap("arch.tar");
		settle(null);
		// Tapping arch.tar inside the gzip starts a view of a copied file instead of opening it as
		// a folder.
		Intent tar = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tar.getAction());
		assertArrayEquals(Files.readAllBytes(new File(root, "arch.tar").toPath()), Files.readAllBytes(new File(tar.getData().getPath()).toPath()));
		menu(R.id.amain_home);
		pack("plain.zip", null);
		tap("plain.zip");
		settle(null);
		tap("a.txt");
		settle(null);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("hello\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void exitTrimsTheThumbnailCacheToTheSizeSetNewestKept() throws Exception {
		// the cleanup of the temporary folder that the start began is over first
		java.lang.reflect.Field running = CleanupManager.class.getDeclaredField("runningThread");
		running.setAccessible(true);
		AtomicReference<?> worker = (AtomicReference<?>) running.get(null);
		settle(() -> worker.get() == null);
		File cache = new File(ThumbnailManager.cacheDirPath);
		cache.mkdirs();
		File[] thumbs = new File[3];
		for (int i = 0; i < 3; i++) {
			// Names come from ThumbnailManager.keyOf, so these count as thumbnails, while keep.me
			// has no such name.
			thumbs[i] = new File(cache, ThumbnailManager.keyOf(new File(root, "photo" + i)));
			Files.write(thumbs[i].toPath(), new byte[600000]);
			// Each file is 600000 bytes, and their modification times are one minute apart, with
			// thumbs[0] the oldest.
			thumbs[i].setLastModified(1700000000000L + i * 60000L);
		}
		File other = new File(cache, "keep.me");
		other.createNewFile();
		// With cache_size stored as "1", the test expects only thumbs[0] to be deleted at exit.
		// The two newer thumbnails and keep.me must remain.
		RuntimeEnvironment.getApplication().getSharedPreferences("best.app.forsharing_preferences", Context.MODE_PRIVATE).edit().putString("cache_size", "1").commit();
		// The trim runs as the activity is destroyed, so the wait is for thumbs[0] to disappear.
		controller.pause().stop().destroy();
		settle(() -> !thumbs[0].exists());
		assertTrue(thumbs[1].exists() && thumbs[2].exists() && other.exists());
	}
}
