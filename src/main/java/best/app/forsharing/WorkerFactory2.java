package best.app.forsharing;

import android.content.Context;

import best.app.forsharing.files.FileGridAdapter;
import best.app.forsharing.files.ViewFile;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsNavigator;
import it.medieval.fs.core.FsSource;

public final class WorkerFactory2 {
   public static final FileBrowserBase createPanel(final Context context, final ViewFile layout, final FsSource source, final FilePath startup, final String prefs, final String layoutPrefs) {
      final FsNavigator navigator = new FsNavigator(source, new FilePath(startup));
      final FileGridAdapter adapter = new FileGridAdapter(context, navigator, layout, layoutPrefs);

      // The sort order saved under prefs is applied to the adapter before the panel is built
      // around it.
      adapter.setSortSettings(SortOrder.load(context, prefs));
      return new FileBrowserBase(context, layout, adapter, navigator, layoutPrefs);
   }
}
