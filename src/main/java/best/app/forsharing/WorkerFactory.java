/*
 * Builds FileBrowserBase views over a file source. create derives the FsSource from the OBEX
 * client type, and createPanel takes a source and start path from the caller. Both wrap the source
 * in an FsNavigator and a FileGridAdapter whose sort order is loaded from the named preferences
 * file, then hand all of these to FileBrowserBase.
 */
package best.app.forsharing;

import android.content.Context;

import best.app.forsharing.files.FileGridAdapter;
import best.app.forsharing.files.ViewFile;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsNavigator;
import it.medieval.fs.core.FsSource;
import it.medieval.obex.phonebook.ObexFileSystem;
import it.medieval.obex.phonebook.ObexPushProvider;
import it.medieval.obex.phonebook.PhonebookProvider;
import it.medieval.obex.client.FolderBrowserClient;
import it.medieval.obex.client.FolderManagerClient;
import it.medieval.obex.client.ObexClient;
import it.medieval.obex.client.PlainTargetClient;

/**
 * Creates file-system bound worker: that means client-server commands runner.
 */
public final class WorkerFactory {

	// Create file-system bound worker.
	public static final FileBrowserBase create(final Context context, final ViewFile file, final ObexClient client,
		final String storeId) {
		FsSource source = null;
		// The type checks run in sequence, with no else, so a later match replaces an earlier one.
		// If no check matches, a null source is passed on.
		if (client instanceof FolderBrowserClient) {
			// Both type settings come from Prefs and are 0 when unset or unparsable.
			source = new PhonebookProvider((FolderBrowserClient) client, Prefs.getPbapVcardType(),
				Prefs.getPbapFnameType());
		}
		if (client instanceof FolderManagerClient) {
			source = new ObexFileSystem((FolderManagerClient) client);
		}
		if (client instanceof PlainTargetClient) {
			source = new ObexPushProvider((PlainTargetClient) client);
		}
		final FsNavigator nav = new FsNavigator(source, new FilePath());

		// Final result.
		final FileGridAdapter adapter = new FileGridAdapter(context, nav, file, null);
		// storeId names the preferences file holding the sort order. A null id or an empty file
		// gives Name ascending.
		adapter.setSortSettings(SortOrder.load(context, storeId));
		return new FileBrowserBase(context, file, adapter, nav, null);
	}

	public static final FileBrowserBase createPanel(final Context context, final ViewFile layout, final FsSource source, final FilePath startup, final String prefs, final String layoutPrefs) {
		final FsNavigator navigator = new FsNavigator(source, new FilePath(startup));
		final FileGridAdapter adapter = new FileGridAdapter(context, navigator, layout, layoutPrefs);

		// The sort order comes from the file named by prefs, while layoutPrefs goes separately to
		// the adapter and the browser.
		adapter.setSortSettings(SortOrder.load(context, prefs));
		return new FileBrowserBase(context, layout, adapter, navigator, layoutPrefs);
	}
}
