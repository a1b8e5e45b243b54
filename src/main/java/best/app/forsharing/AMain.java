package best.app.forsharing;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import best.app.forsharing.files.ViewFile;
import best.app.forsharing.thumbnails.DisplayConfig;
import best.app.forsharing.thumbnails.ThumbnailManager;

import it.medieval.a.transfer.ChecksumTask;
import it.medieval.a.transfer.ConflictListener;
import it.medieval.a.transfer.ConflictPrompt;
import it.medieval.a.transfer.FileTransfer;
import it.medieval.a.transfer.MirrorTask;
import it.medieval.a.transfer.TreeCopier;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.util.HashMap;

/**
 * The launcher: one file panel, its commands in the options menu, each run by an
 * ActionWorkerTask. The intent extra "start_dir" names the first folder shown.
 */
public final class AMain extends BaseActivity implements StatusListener, ConflictListener, SearchDialog.SearchCallback, SortDialog.SortListener,
      InputBoxDialog.InputResultListener, AdapterView.OnItemClickListener {
   public static final String EXTRA_START_DIR = "start_dir";
   /** Preference names: the panel's sort order and whether hidden entries are shown. */
   static final String SORT_ID = "sort_main", HIDDEN_ID = "show_hidden";
   private static final int CLIP_ID = 0;

   FileBrowserBase panel;
   private ViewFile fileView;
   private String home;
   private Action pending;
   private final HashMap<Integer, ActionWorkerTask> tasks = new HashMap<Integer, ActionWorkerTask>();

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ResourceHelper.init(this);
      Prefs.init(this);
      Bookmarks.init(this);
      RecentChangesDialog.initialize(this);
      DisplayConfig.setDisplayMetrics(getResources().getDisplayMetrics());
      MediaScannerHelper.connect(this);

      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      fileView = new ViewFile(this);
      fileView.restoreState("pref_main");
      fileView.setOnItemClickListener(this);
      setContentView(fileView);

      home = getIntent().getStringExtra(EXTRA_START_DIR);
      if (home == null)
         home = TaskFactory.defaultStorageRoot();
      panel = TaskFactory.createTask(this, fileView, SORT_ID, home, HIDDEN_ID);
      run(Action.REFRESH, null);
      RecentChangesDialog.showIfNeeded(this, false);
   }

   @Override
   protected void onDestroy() {
      MediaScannerHelper.disconnect();
      panel.helper.stopTask();
      ThumbnailManager.removeManager(panel.adapter);
      fileView.saveState("pref_main");
      super.onDestroy();
   }

   private final void run(final Action action, final Object data) {
      run(action, data, 0);
   }

   private final void run(final Action action, final Object data, final int requestCode) {
      final ActionWorkerTask task = new ActionWorkerTask(this, panel, action, data, this, requestCode, null);
      synchronized (tasks) {
         tasks.put(Integer.valueOf(requestCode), task);
      }
      // STREAMING blocks until its stream is read, so tasks do not queue behind one another.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   public final boolean isRequestRunning(final int requestCode) {
      synchronized (tasks) {
         final ActionWorkerTask task = tasks.get(Integer.valueOf(requestCode));
         return task != null && task.isRunning();
      }
   }

   public final void startRequest(final int requestCode, final StreamSlot slot) {
      run(Action.STREAMING, slot, requestCode);
   }

   /** The one checked entry a command acts on, or null (with a hint) when none or several are. */
   private final FsEntry checkedEntry() {
      final FsFolder selection = panel.resolveLocation();
      if (selection.getChildren().size() == 1)
         return selection.getChildren().get(0);
      MessageBox.showToast(this, R.string.app_name, R.string.amain_select_one, 1, R.drawable.mbox_warn);
      return null;
   }

   @Override
   public final void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
      final FsEntry entry = (FsEntry) v.getTag();
      if (entry != null && entry.isDirectory())
         run(Action.ENTER, entry);
   }

   @Override
   public void onBackPressed() {
      if (panel.location.isAtRoot())
         super.onBackPressed();
      else
         run(Action.BACK, null);
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      getMenuInflater().inflate(R.menu.amain, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      final FsEntry entry;
      final int id = item.getItemId();
      if (id == R.id.amain_refresh) {
         run(Action.REFRESH, null);
      } else if (id == R.id.amain_home) {
         panel.location.navigateTo(LocalFileProvider.getInstance());
         run(Action.HOME, home);
      } else if (id == R.id.amain_up) {
         onBackPressed();
      } else if (id == R.id.amain_bookmarks) {
         pending = Action.BOOKMARK;
         Bookmarks.showMenu(this, this);
      } else if (id == R.id.amain_bookmark_add) {
         Bookmarks.add2(panel.location.getPathCopy().toString());
      } else if (id == R.id.amain_goto) {
         if ((entry = checkedEntry()) != null) {
            // A search lists wrappers: the entry itself is opened on its own source.
            panel.location.navigateTo(entry.getSelf().getSource());
            run(Action.GOTO, entry.getSelf());
         }
      } else if (id == R.id.amain_createf) {
         pending = Action.CREATEPATH;
         InputBoxDialog.show(this, R.string.dialog_createf_title, R.drawable.icon_createf, R.string.dialog_createf_prompt, R.string.dialog_createf_value, this);
      } else if (id == R.id.amain_rename) {
         if ((entry = checkedEntry()) != null) {
            pending = Action.RENAME;
            InputBoxDialog.show(this, R.string.amain_rename, R.drawable.icon_rename, R.string.dialog_rename_prompt, entry, this);
         }
      } else if (id == R.id.amain_sort) {
         SortDialog.show(this, panel.adapter.getSortSettings(), this, 0);
      } else if (id == R.id.amain_select_all) {
         panel.adapter.checkAll();
      } else if (id == R.id.amain_select_none) {
         panel.adapter.uncheckAll();
      } else if (id == R.id.amain_select_invert) {
         panel.adapter.toggleAll();
      } else if (id == R.id.amain_delete) {
         run(Action.DELETE, new MirrorTask(panel.resolveLocation()));
      } else if (id == R.id.amain_info) {
         if ((entry = checkedEntry()) != null)
            run(Action.INFO, new ChecksumTask(entry));
      } else if (id == R.id.amain_copy) {
         ClipboardState.putWithMode(CLIP_ID, panel.resolveLocation(), ClipboardState.ClipMode.COPY);
      } else if (id == R.id.amain_cut) {
         ClipboardState.putWithMode(CLIP_ID, panel.resolveLocation(), ClipboardState.ClipMode.MOVE);
      } else if (id == R.id.amain_paste) {
         if (ClipboardState.contains(CLIP_ID)) {
            final boolean move = ClipboardState.getMode(CLIP_ID) == ClipboardState.ClipMode.MOVE;
            run(Action.PASTE, new FileTransfer(this, ClipboardState.get(CLIP_ID), panel.location.getCurrent(), panel.location.getPathCopy(), move));
            // Moved entries are gone from where the clipboard points.
            if (move)
               ClipboardState.remove(CLIP_ID);
         }
      } else if (id == R.id.amain_copy_to) {
         pending = Action.TRANSFER;
         FileChooserDialog.show(this, R.string.amain_copy_to, R.drawable.icon_transfer, LocalFileProvider.getInstance(), panel.location.getPathCopy(), HIDDEN_ID, true, this);
      } else if (id == R.id.amain_search) {
         SearchDialog.show(this, true, R.string.amain_search, this, 0);
      } else {
         return super.onOptionsItemSelected(item);
      }
      // Checks show at once; commands that change the listing redraw it when they end.
      panel.adapter.notifyDataSetChanged();
      return true;
   }

   @Override
   public final void onResult(final String result) {
      final Action action = pending;
      pending = null;
      if (result == null || action == null)
         return;
      switch (action) {
         case BOOKMARK:
            panel.location.navigateTo(LocalFileProvider.getInstance());
            // falls through
         case CREATEPATH:
            run(action, result);
            break;
         case RENAME:
            final FsEntry entry = checkedEntry();
            if (entry != null)
               run(Action.RENAME, new Object[] { entry, result });
            break;
         case TRANSFER:
            run(Action.TRANSFER, new FileTransfer(this, panel.resolveLocation(), LocalFileProvider.getInstance(), new FilePath(result), false));
            break;
         default:
            break;
      }
   }

   @Override
   public final void onSortSelected(final int requestType, final SortOrder settings) {
      if (settings != null) {
         SortOrder.save(this, SORT_ID, settings);
         run(Action.SORT, settings);
      }
   }

   @Override
   public final void onSearch(final int id, final FileFilter filter) {
      if (filter != null)
         run(Action.SEARCH, new TreeCopier(panel.location.getCurrent(), panel.location.getPathCopy(), filter));
   }

   /** Comes on the transfer's thread, which waits for the answer that the dialog gives. */
   @Override
   public final void onConflict(final ConflictPrompt conflictPrompt) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            FileCollisionDialog.show(AMain.this, conflictPrompt);
         }
      });
   }

   @Override
   public final void onResult(final int oid, final String label, final boolean prefixById) {
      setTitle(label);
      setProgressBarIndeterminateVisibility(prefixById);
   }

   /** An action has ended. */
   @Override
   public final void onProgress(final int oid, final Action data) {
      synchronized (tasks) {
         tasks.remove(Integer.valueOf(oid));
      }
   }
}
