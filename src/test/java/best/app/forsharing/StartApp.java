package best.app.forsharing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import it.medieval.fs.core.FsEntry;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of starting the app: `mvn -q test -Dtest=StartApp -Dstart.dir=/some/folder`
 * starts AMain on that folder and prints what its screen shows. Not a test: surefire runs it only
 * when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String dir = System.getProperty("start.dir");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AMain.class);
		if (dir != null) intent.putExtra(AMain.EXTRA_START_DIR, new File(dir).getAbsolutePath());
		AMain main = Robolectric.buildActivity(AMain.class, intent).setup().get();
		// The first listing runs on AsyncTask's pool and ends on the main looper.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 500 && (i < 2 || pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Title: " + main.getTitle());
		System.out.println("Path:  " + main.panel.location.getPathCopy());
		System.out.println("Entries (" + main.panel.adapter.getCount() + "):");
		for (int i = 0; i < main.panel.adapter.getCount(); i++) {
			FsEntry entry = (FsEntry) main.panel.adapter.getItem(i);
			System.out.println("  " + (entry.isDirectory() ? "[" + entry.getName() + "]" : entry.getName() + "  " + entry.getSize()));
		}
	}
}
