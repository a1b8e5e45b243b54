/*
 * Ties together a navigator for the current location, the grid adapter that lists its contents,
 * the view that shows them, and a stack of saved Parcelable states. The constructor attaches the
 * adapter to the view, and resolveLocation asks the adapter to build a folder selection from the
 * navigator's current entry and path.
 */
package best.app.forsharing;

import android.content.Context;
import android.os.Parcelable;

import best.app.forsharing.files.FileGridAdapter;
import best.app.forsharing.files.ViewFile;
import best.app.forsharing.thumbnails.ThumbnailManager;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.core.FsNavigator;

import java.util.Stack;

public final class FileBrowserBase {
	protected final Context context;
	protected final FsNavigator location;
	protected final String rootPath;
	protected final ThumbnailManager helper;
	protected final ViewFile fileView;
	protected final FileGridAdapter adapter;
	protected final Stack<Parcelable> history;

	public FileBrowserBase(Context context, ViewFile fileView, FileGridAdapter adapter, FsNavigator location, String rootPath) {
		this.context = context;
		this.fileView = fileView;
		this.helper = ThumbnailManager.findManager(adapter);
		this.adapter = adapter;
		this.location = location;
		this.rootPath = rootPath;
		this.history = new Stack<Parcelable>();
		this.fileView.setAdapter(adapter);
	}

	/**
	 * Locks the stack so pops from different threads cannot interleave; on an empty stack it
	 * returns null instead of letting Stack throw EmptyStackException.
	 */
	public final Parcelable popState() {
		synchronized(history) {
			return history.isEmpty() ? null : history.pop();
		}
	}

	public final FsFolder resolveLocation() {
		return adapter.createSelection(location.getCurrent(), location.getPathCopy());
	}
}
