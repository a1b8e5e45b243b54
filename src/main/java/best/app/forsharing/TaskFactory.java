/*
 * Builds a local-storage file browser. createTask starts a navigator at the given path, or at
 * defaultStorageRoot when the path is null, and gives it to a grid adapter with sort settings
 * loaded from the named preference. All of this is wrapped in a FileBrowserBase.
 */
package best.app.forsharing;

import android.content.Context;
import android.os.Environment;

import best.app.forsharing.files.FileGridAdapter;
import best.app.forsharing.files.ViewFile;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsNavigator;
import it.medieval.obex.filesystem.LocalFileProvider;

public final class TaskFactory {
  /*****************************************************************************************************************************
   *
   * Build a simple task based on FileBrowserBase
   *
   ****************************************************************************************************************************/
  public static final FileBrowserBase createTask(Context ctx, ViewFile view, String sortOrderSetting, String defaultPath, String filter) {
    if (defaultPath == null) { defaultPath = defaultStorageRoot(); }
    
    final FsNavigator navigator = new FsNavigator(LocalFileProvider.getInstance(), new FilePath(defaultPath));
    final FileGridAdapter fileAdapter = new FileGridAdapter(ctx, navigator, view, filter);
    fileAdapter.setSortSettings(SortOrder.load(ctx, sortOrderSetting));
    
    return new FileBrowserBase(ctx, view, fileAdapter, navigator, filter);
  }
  
  public static final String defaultStorageRoot() {
    String root;
    
    try {
      // If the storage state cannot be read, the code assumes mounted storage.
      root = Environment.getExternalStorageState();
    } catch (final Throwable ignored) { root = Environment.MEDIA_MOUNTED; }
    
    // Mounted or read-only external storage is used as the root. Any other state falls back to the
    // system root directory.
    if (Environment.MEDIA_MOUNTED.equals(root) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(root)) {
      root = Environment.getExternalStorageDirectory().getAbsolutePath();
    } else {
      root = Environment.getRootDirectory().getAbsolutePath();
    }
    
    return root;
  }
}
