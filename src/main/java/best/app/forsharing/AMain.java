/*
 * Runs the main screen: a ViewFile list driven by a FileBrowserBase panel, where each menu command
 * starts an ActionWorkerTask registered in tasks under a request code. Commands that need input
 * store their Action in pending, open a dialog, and run once the dialog calls onResult. A file off
 * local storage is copied to the temporary folder under a fresh request code and viewed when
 * onProgress reports that code ended; a stream goes through a LocalHttpServer2 created on first
 * use. Browsing a device swaps panel for a remote one and parks the local panel in localPanel
 * until DISCONNECT ends.
 */
package best.app.forsharing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import best.app.forsharing.devices.DeviceListAdapter;
import best.app.forsharing.devices.DeviceStore;
import best.app.forsharing.files.ViewFile;
import best.app.forsharing.http.LocalHttpServer2;
import best.app.forsharing.manager.RemoteManager;
import best.app.forsharing.thumbnails.DisplayConfig;
import best.app.forsharing.thumbnails.ThumbnailManager;

import it.medieval.a.transfer.ArchiveBuilder;
import it.medieval.a.transfer.ArchiveVerifier;
import it.medieval.a.transfer.ChecksumTask;
import it.medieval.a.transfer.ConflictListener;
import it.medieval.a.transfer.ConflictPrompt;
import it.medieval.a.transfer.FileTransfer;
import it.medieval.a.transfer.MirrorTask;
import it.medieval.a.transfer.TreeCopier;
import it.medieval.bluetooth.BluetoothAdapter;
import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.BluetoothLibrary;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.bluetooth.SdpService;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.obex.client.FolderBrowserClient;
import it.medieval.obex.client.FolderManagerClient;
import it.medieval.obex.client.ObexClient;
import it.medieval.obex.filesystem.FileEntry;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The launcher: one file panel, its commands in the options menu, each run by an
 * ActionWorkerTask. The intent extra "start_dir" names the first folder shown.
 */
public final class AMain extends BaseActivity implements StatusListener, ConflictListener, SearchDialog.SearchCallback, SortDialog.SortListener,
      InputBoxDialog.InputResultListener, AdapterView.OnItemClickListener, ArchiveDialog.ArchiveListener, ExpandableListView.OnChildClickListener {
   /**
    * When present, this extra also overrides the remembered last folder and becomes home, the
    * target of the Home command.
    */
   public static final String EXTRA_START_DIR = "start_dir";
   /** Preference names: the sort order of the local panel and of a device's panel, and whether hidden entries are shown. */
   static final String SORT_ID = "sort_main", REMOTE_SORT_ID = "sort_remote", HIDDEN_ID = "show_hidden";
   /** The folder shown when the app closed, opened at the next start when "fsys_llast" is set. */
   private static final String LAST_ID = "last_path";
   /**
    * ClipboardState slot shared by Copy, Cut and Paste.
    */
   private static final int CLIP_ID = 0;

   /**
    * Panel every command acts on: the local one normally, a device's while one is browsed; swapped
    * in onChildClick and back in onProgress.
    */
   FileBrowserBase panel;
   /**
    * Local list view; kept while a device is shown so DISCONNECT can put it back as the content
    * view.
    */
   private ViewFile fileView;
   /**
    * Start folder: the intent extra if given, else the default storage root.
    */
   private String home;
   /**
    * Action waiting for a dialog's string answer; onResult clears it before acting so one answer
    * runs it at most once.
    */
   private Action pending;
   /**
    * Tasks by request code; each access locks the map. Plain run(action, data) calls all use code
    * 0, so a new one replaces the previous under that key.
    */
   private final HashMap<Integer, ActionWorkerTask> tasks = new HashMap<Integer, ActionWorkerTask>();
   /** Files copied to the temporary folder, viewed when their TEMPORARY request ends. */
   private final HashMap<Integer, Intent> viewWhenDone = new HashMap<Integer, Intent>();
   /**
    * Starts at 1, so codes given to temporary copies and streams never collide with code 0.
    */
   private int nextRequest = 1;
   /**
    * Created by the first stream, stopped in onDestroy.
    */
   private LocalHttpServer2 httpServer;
   /**
    * Archive picked for Extract, kept while the folder chooser is open and read back in onResult.
    */
   private FsEntry archiveEntry;
   /** While a device is browsed: its views, and the local panel to come back to. */
   private RemoteManager remote;
   /**
    * Non-null only while a device is browsed; sorting, Copy to, Disconnect and the saved last
    * folder all test it to tell the two modes apart.
    */
   private FileBrowserBase localPanel;
   /**
    * Chosen when the device list opens; read when a device is tapped to pick PBAP or OBEX FTP.
    */
   private boolean phonebook;

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ResourceHelper.init(this);
      Prefs.init(this);
      Bookmarks.init(this);
      RecentChangesDialog.initialize(this);
      DisplayConfig.setDisplayMetrics(getResources().getDisplayMetrics());
      MediaScannerHelper.connect(this);

      // Window features must be requested before setContentView; the spinner is toggled later by
      // onResult(int, String, boolean).
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      fileView = new ViewFile(this);
      // Same key that onDestroy saves under.
      fileView.restoreState("pref_main");
      fileView.setOnItemClickListener(this);
      setContentView(fileView);

      home = getIntent().getStringExtra(EXTRA_START_DIR);
      if (home == null)
         home = TaskFactory.defaultStorageRoot();
      // Opens at home when the extra was given or "fsys_llast" is off; otherwise at the folder
      // saved under LAST_ID by the last onDestroy.
      panel = TaskFactory.createTask(this, fileView, SORT_ID, getIntent().hasExtra(EXTRA_START_DIR) || !Prefs.isFsysLast() ? home : Prefs.getStringOrDefault(LAST_ID), HIDDEN_ID);
      // The first REFRESH fills the empty listing.
      run(Action.REFRESH, null);
      RecentChangesDialog.showIfNeeded(this, false);
      // Copies left by TEMPORARY in an earlier run.
      CleanupManager.startCleanup(ASend.getTempDir().getPath());
   }

   @Override
   protected void onDestroy() {
      MediaScannerHelper.disconnect();
      panel.helper.stopTask();
      ThumbnailManager.removeManager(panel.adapter);
      fileView.saveState("pref_main");
      // Saves the local panel's folder even while a device is shown, so a device's path is not
      // what the next start reopens.
      Prefs.saveString(LAST_ID, (localPanel != null ? localPanel : panel).location.getPathCopy().toString());
      if (httpServer != null)
         httpServer.stop();
      BluetoothLibrary.release(this);
      // Trims the thumbnail cache to the size set in the preferences.
      CleanupManager.startTimedCleanup(ThumbnailManager.cacheDirPath, Prefs.getCacheSize());
      super.onDestroy();
   }

   /**
    * Untracked commands run under request code 0.
    */
   private final void run(final Action action, final Object data) {
      run(action, data, 0);
   }

   /**
    * The task binds to the panel current now, so a later panel swap does not redirect it.
    * Registering before execute means isRequestRunning sees it at once.
    */
   private final void run(final Action action, final Object data, final int requestCode) {
      final ActionWorkerTask task = new ActionWorkerTask(this, panel, action, data, this, requestCode, null);
      synchronized (tasks) {
         tasks.put(Integer.valueOf(requestCode), task);
      }
      // STREAMING blocks until its stream is read, so tasks do not queue behind one another.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
   }

   /**
    * False once onProgress has removed the code, or when it was never registered.
    */
   public final boolean isRequestRunning(final int requestCode) {
      synchronized (tasks) {
         final ActionWorkerTask task = tasks.get(Integer.valueOf(requestCode));
         return task != null && task.isRunning();
      }
   }

   /**
    * Called with a code and slot, it registers STREAMING under that code via run on the UI thread.
    */
   public final void startRequest(final int requestCode, final StreamSlot slot) {
      // Comes on the HTTP server's thread; the task shows its dialog on the UI thread.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            AMain.this.run(Action.STREAMING, slot, requestCode);
         }
      });
   }

   /**
    * Extension lower-cased before lookup; any extension MimeTypeMap doesn't know yields
    * application/octet-stream.
    */
   private static final String mimeOf(final FsEntry entry) {
      final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(entry.getFileName().getExtension(true).toLowerCase());
      return mime != null ? mime : "application/octet-stream";
   }

   /**
    * Tries the extension first, then the MIME type; null means not an archive, which open, Extract
    * and Test rely on.
    */
   private static final ArchiveType archiveType(final FsEntry entry) {
      final ArchiveType type = ArchiveProvider.typeForExtension(entry.getFileName().getExtension(true));
      return type != null ? type : ArchiveProvider.typeForMime(mimeOf(entry));
   }

   /**
    * With no app able to handle the intent, an error dialog is shown instead of the exception
    * escaping.
    */
   private final void view(final Intent intent) {
      try {
         startActivity(intent);
      } catch (final ActivityNotFoundException e) {
         MessageBox.showDialog(this, getTitle().toString(), e.getMessage(), R.drawable.mbox_error);
      }
   }

   /**
    * A tapped file: one off local storage (an archive in an archive too) is copied to the temporary folder, then viewed;
    * a local archive opens as a folder, and any other local file is viewed where it is.
    */
   private final void open(final FsEntry entry) {
      // getSelf is the entry on its own source, as for a search result; paths and sources below
      // come from it.
      final FsEntry self = entry.getSelf();
      final ArchiveType type = archiveType(entry);
      if (self.getSource() != LocalFileProvider.getInstance()) {
         // Named by ThumbnailManager.keyOf, so the same entry always maps to the same file in the
         // temporary folder.
         final File copy = new File(ASend.getTempDir(), ThumbnailManager.keyOf(self));
         // FileTransfer takes a folder of entries, so the single file is wrapped in a one-entry
         // folder at its own path.
         final FsFolder one = new FsFolder(self.getSource(), self.copyPath());
         one.add(self);
         // A fresh code ties the end of this copy to the intent stored below; onProgress looks it
         // up by that code.
         final int code = nextRequest++;
         viewWhenDone.put(Integer.valueOf(code), new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(copy), mimeOf(entry)));
         run(Action.TEMPORARY, new FileTransfer(this, one, LocalFileProvider.getInstance(), new FilePath(copy.getParent()), copy.getName(), false), code);
      } else if (type != null) {
         run(Action.O_ARCHIVE, new Object[] { entry, type });
      } else {
         // A local non-archive is viewed in place: its folder path joined with its file name.
         view(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(self.copyPath().toString(), self.getFileName().toString())), mimeOf(entry)));
      }
   }

   /** Hands the entry to another app through the local HTTP server, which reads it when asked. */
   private final void stream(final FsEntry entry) {
      // A failed start leaves httpServer null, so the next stream tries again.
      try {
         if (httpServer == null)
            httpServer = new LocalHttpServer2(this);
      } catch (final IOException e) {
         MessageBox.showDialog(this, entry.getName(), e.toString(), R.drawable.mbox_error);
         return;
      }
      final String mime = mimeOf(entry);
      // The viewer gets an HTTP URI for the entry rather than a file path.
      final Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(LocalHttpServer2.uriFor(entry.getSelf()), mime);
      // The slot takes a fresh code distinct from 0 and is registered before the viewer starts, so
      // the server already knows the entry when it is asked.
      httpServer.registerStream(new StreamSlot(nextRequest++, mime, entry.getSelf(), null, false, intent, null));
      view(intent);
   }

   /** Lists the known devices; picking one connects to its folders (OBEX FTP) or phonebook (PBAP). */
   private final void browse(final boolean pbap) {
      // Any failure loading the library or the known devices shows an error and leaves the screen
      // unchanged.
      try {
         BluetoothLibrary.initialize(this);
         final BluetoothAdapter adapter = BluetoothLibrary.getAdapter();
         DeviceStore.load(this, adapter);
         DeviceStore.populateCache(adapter);
      } catch (final Exception e) {
         MessageBox.showDialog(this, getTitle().toString(), e.getMessage(), R.drawable.mbox_error);
         return;
      }
      phonebook = pbap;
      // A new RemoteManager per browse; the device list replaces fileView, which stays intact for
      // the return.
      remote = new RemoteManager(this);
      remote.deviceList.setAdapter(new DeviceListAdapter(this));
      remote.deviceList.setOnChildClickListener(this);
      setContentView(remote);
   }

   @Override
   public final boolean onChildClick(final ExpandableListView parent, final View v, final int group, final int child, final long id) {
      // Group and child index the device store as filled by browse.
      final BluetoothDevice device = DeviceStore.getInstance().getDevice(group, child);
      final ObexClient client = phonebook ? new FolderBrowserClient() : new FolderManagerClient();
      // Copied so the thread uses the mode of this click even if phonebook changes meanwhile.
      final boolean pbap = phonebook;
      // Opening the socket and connecting block, so they run off the UI thread; both outcomes hop
      // back to it.
      new Thread() {
         @Override
         public void run() {
            try {
               final ClientSocket socket = BluetoothLibrary.getAdapter().openSocket(device, pbap ? SdpService.PHONEBOOK_ACCESS_UUID : SdpService.OBEX_FILE_TRANSFER_UUID);
               socket.connect();
               client.connect(socket);
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     // The local panel is parked first so DISCONNECT can restore it; commands now
                     // act on the device.
                     localPanel = panel;
                     panel = WorkerFactory.create(AMain.this, remote.fileView, client, REMOTE_SORT_ID);
                     remote.fileView.setOnItemClickListener(AMain.this);
                     remote.setDisplayedChild(2);
                     // Runs on the new remote panel, filling it with the device's listing.
                     AMain.this.run(Action.REFRESH, null);
                  }
               });
            } catch (final Throwable t) {
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     MessageBox.showDialog(AMain.this, getTitle().toString(), t.getMessage(), R.drawable.mbox_error);
                  }
               });
            }
         }
      }.start();
      return true;
   }

   /** The one checked entry a command acts on, or null (with a hint) when none or several are. */
   private final FsEntry checkedEntry() {
      // resolveLocation gathers the checked entries into a folder; only exactly one passes. With
      // none or two checked, a toast is shown and null returned.
      final FsFolder selection = panel.resolveLocation();
      if (selection.getChildren().size() == 1)
         return selection.getChildren().get(0);
      MessageBox.showToast(this, R.string.app_name, R.string.amain_select_one, 1, R.drawable.mbox_warn);
      return null;
   }

   @Override
   public final void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
      // Rows carry their FsEntry as tag: folders are entered, files opened, untagged rows ignored.
      final FsEntry entry = (FsEntry) v.getTag();
      if (entry != null && entry.isDirectory())
         run(Action.ENTER, entry);
      else if (entry != null)
         open(entry);
   }

   @Override
   public void onBackPressed() {
      // At the root Back leaves the activity; elsewhere BACK goes up one level. The Up command
      // calls this too, so Up at the root also closes the screen.
      if (panel.location.isAtRoot())
         super.onBackPressed();
      else
         run(Action.BACK, null);
   }

   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      // Two menu resources, then the three send commands added in code.
      getMenuInflater().inflate(R.menu.amain, menu);
      getMenuInflater().inflate(R.menu.amain_more, menu);
      menu.add(0, R.id.amain_send, 0, R.string.common_send);
      menu.add(0, R.id.amain_send_contacts, 0, R.string.amain_send_contacts);
      menu.add(0, R.id.amain_send_apps, 0, R.string.amain_send_apps);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem item) {
      final FsEntry entry;
      final int id = item.getItemId();
      if (id == R.id.amain_refresh) {
         run(Action.REFRESH, null);
      } else if (id == R.id.amain_home) {
         // Home switches the panel back to local storage before HOME navigates to home; Bookmarks
         // in onResult and Go to do the same with their own source.
         panel.location.navigateTo(LocalFileProvider.getInstance());
         run(Action.HOME, home);
      } else if (id == R.id.amain_up) {
         onBackPressed();
      } else if (id == R.id.amain_bookmarks) {
         // The chosen bookmark's path arrives in onResult(String).
         pending = Action.BOOKMARK;
         Bookmarks.showMenu(this, this);
      } else if (id == R.id.amain_bookmark_add) {
         // Bookmarks the folder shown.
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
            // The dialog is seeded with the entry, but onResult reads the checked entry again when
            // the new name comes back.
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
         // Deletes every checked entry.
         run(Action.DELETE, new MirrorTask(panel.resolveLocation()));
      } else if (id == R.id.amain_info) {
         if ((entry = checkedEntry()) != null)
            run(Action.INFO, new ChecksumTask(entry));
      } else if (id == R.id.amain_copy) {
         // Copy and Cut only record the checked entries and a mode; nothing moves until Paste.
         ClipboardState.putWithMode(CLIP_ID, panel.resolveLocation(), ClipboardState.ClipMode.COPY);
      } else if (id == R.id.amain_cut) {
         ClipboardState.putWithMode(CLIP_ID, panel.resolveLocation(), ClipboardState.ClipMode.MOVE);
      } else if (id == R.id.amain_paste) {
         if (ClipboardState.contains(CLIP_ID)) {
            // Pastes into the panel's current source and folder; the mode decides copy or move.
            final boolean move = ClipboardState.getMode(CLIP_ID) == ClipboardState.ClipMode.MOVE;
            run(Action.PASTE, new FileTransfer(this, ClipboardState.get(CLIP_ID), panel.location.getCurrent(), panel.location.getPathCopy(), move));
            // Moved entries are gone from where the clipboard points.
            if (move)
               ClipboardState.remove(CLIP_ID);
         }
      } else if (id == R.id.amain_copy_to) {
         pending = Action.TRANSFER;
         // The chooser is local: from a device's panel it opens on the local panel's folder.
         FileChooserDialog.show(this, R.string.amain_copy_to, R.drawable.icon_transfer, LocalFileProvider.getInstance(), (localPanel != null ? localPanel : panel).location.getPathCopy(), HIDDEN_ID, true, this);
      } else if (id == R.id.amain_search) {
         SearchDialog.show(this, true, R.string.amain_search, this, 0);
      } else if (id == R.id.amain_extract) {
         // Needs exactly one checked entry that is an archive; the chooser opens on the folder
         // shown.
         if ((entry = checkedEntry()) != null && archiveType(entry) != null) {
            archiveEntry = entry;
            pending = Action.E_ARCHIVE;
            FileChooserDialog.show(this, R.string.amain_extract, R.drawable.file_archive, LocalFileProvider.getInstance(), panel.location.getPathCopy(), HIDDEN_ID, true, this);
         }
      } else if (id == R.id.amain_pack_zip || id == R.id.amain_pack_tar || id == R.id.amain_pack_gzip) {
         // Archive type by menu id: zip, tar, else gzip.
         final ArchiveType type = id == R.id.amain_pack_zip ? ArchiveType.Zip : id == R.id.amain_pack_tar ? ArchiveType.Tar : ArchiveType.GZip;
         // A gzip holds one file.
         entry = type == ArchiveType.GZip ? checkedEntry() : null;
         // Gzip with one checked folder is refused with a toast; with none or several checked,
         // checkedEntry has already warned and entry is null, so nothing opens. Zip and tar skip
         // the check and pack all checked entries.
         if (entry != null && entry.isDirectory())
            MessageBox.showToast(this, R.string.app_name, R.string.amain_gzip_one_file, 1, R.drawable.mbox_warn);
         else if (type != ArchiveType.GZip || entry != null)
            ArchiveDialog.show(this, this, type, new File(panel.location.getPathCopy().toString()).getName(), 0, panel.resolveLocation());
      } else if (id == R.id.amain_test) {
         if ((entry = checkedEntry()) != null && archiveType(entry) != null) {
            try {
               // Building the provider can throw, e.g. on a damaged archive; that is shown as a
               // dialog and no task starts.
               run(Action.T_ARCHIVE, new ArchiveVerifier(new ArchiveProvider(entry, archiveType(entry))));
            } catch (final Exception e) {
               MessageBox.showDialog(this, entry.getName(), e.toString(), R.drawable.mbox_error);
            }
         }
      } else if (id == R.id.amain_stream) {
         if ((entry = checkedEntry()) != null)
            stream(entry);
      } else if (id == R.id.amain_remote_folders || id == R.id.amain_remote_phonebook) {
         browse(id == R.id.amain_remote_phonebook);
      } else if (id == R.id.amain_disconnect) {
         // Only meaningful while a device is browsed.
         if (localPanel != null)
            run(Action.DISCONNECT, null);
      } else if (id == R.id.amain_send) {
         // With nothing checked the send screen finds nothing to send and says so.
         final FsFolder checked = panel.resolveLocation();
         // An empty selection is stored as null in slot 12816; onActivityResult clears the slot
         // before a picker's choice is sent.
         ClipboardState.put(12816, checked.isEmpty() ? null : checked);
         startActivity(new Intent(this, ASend.class));
      } else if (id == R.id.amain_send_contacts) {
         // Request codes 1 and 2 tell the pickers apart in onActivityResult.
         startActivityForResult(new Intent(this, AContactPicker2.class), 1);
      } else if (id == R.id.amain_send_apps) {
         startActivityForResult(new Intent(this, AAppPicker.class), 2);
      } else {
         // Unhandled ids go to the superclass and skip the redraw below.
         return super.onOptionsItemSelected(item);
      }
      // Checks show at once; commands that change the listing redraw it when they end.
      panel.adapter.notifyDataSetChanged();
      return true;
   }

   @Override
   public final void onResult(final String result) {
      // Taken and cleared first, so a cancelled dialog also drops the action.
      final Action action = pending;
      pending = null;
      if (result == null || action == null)
         return;
      switch (action) {
         // A bookmark is a local path, so the panel's source is reset before BOOKMARK runs with
         // it; CREATEPATH runs with the typed name.
         case BOOKMARK:
            panel.location.navigateTo(LocalFileProvider.getInstance());
            // falls through
         case CREATEPATH:
            run(action, result);
            break;
         case RENAME:
            // None or several checked now means no rename, with a toast.
            final FsEntry entry = checkedEntry();
            if (entry != null)
               run(Action.RENAME, new Object[] { entry, result });
            break;
         case TRANSFER:
            // Copies the checked entries into the chosen local folder.
            run(Action.TRANSFER, new FileTransfer(this, panel.resolveLocation(), LocalFileProvider.getInstance(), new FilePath(result), false));
            break;
         case E_ARCHIVE:
            // The listing is the archive's, set once it is open; the panel reloads when the target is the folder shown.
            run(Action.E_ARCHIVE, new Object[] { archiveEntry, archiveType(archiveEntry), new FileTransfer(this, null, LocalFileProvider.getInstance(), new FilePath(result), false),
                  Boolean.valueOf(result.equals(panel.location.getPathCopy().toString())) });
            break;
         default:
            break;
      }
   }

   /** The settings of a new archive of the entries checked when ArchiveDialog opened (null on cancel). */
   @Override
   public final void onResult(final ConnectionInfo result, final int code, final Object obj) {
      // obj is the folder of checked entries passed to ArchiveDialog.show; the archive is written
      // to the folder currently shown.
      if (result != null)
         run(Action.N_ARCHIVE, new ArchiveBuilder((FsFolder) obj, result, panel.location.getCurrent(), panel.location.getPathCopy()));
   }

   /** A picker's choice goes to the send screen: contacts as its extras, applications as files. */
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      // A cancelled picker changes nothing, not even the clipboard slot.
      if (resultCode != RESULT_OK)
         return;
      // Clears any selection left by Send, so a contacts result reaches ASend only as extras.
      ClipboardState.remove(12816);
      if (requestCode == 2) {
         // Application packages become local file entries, one per path, in a folder with no path
         // of its own.
         final FsFolder apps = new FsFolder(LocalFileProvider.getInstance(), null);
         for (final String path : data.getStringArrayExtra("it.medieval.applications.EXTRA_APP_PATHS"))
            apps.add(new FileEntry(LocalFileProvider.getInstance(), apps, new FilePath(new File(path).getParent()), new File(path).getName(), new File(path)));
         ClipboardState.put(12816, apps);
      }
      // Both pickers' extras are forwarded as they came.
      startActivity(new Intent(this, ASend.class).putExtras(data));
   }

   @Override
   public final void onSortSelected(final int requestType, final SortOrder settings) {
      if (settings != null) {
         // A device's panel keeps its order under the name it was created with.
         SortOrder.save(this, localPanel != null ? REMOTE_SORT_ID : SORT_ID, settings);
         // SORT reorders the panel in use after the order is saved.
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

   /**
    * Title shows the label; the boolean toggles the title-bar spinner.
    */
   @Override
   public final void onResult(final int oid, final String label, final boolean prefixById) {
      setTitle(label);
      setProgressBarIndeterminateVisibility(prefixById);
   }

   /** An action has ended. */
   @Override
   public final void onProgress(final int oid, final Action data) {
      // Removed first, so isRequestRunning reports false from here on.
      synchronized (tasks) {
         tasks.remove(Integer.valueOf(oid));
      }
      // The intent is removed whatever happens, and viewed only if the copy exists as a regular
      // file, so a failed or cancelled copy opens nothing.
      final Intent intent = viewWhenDone.remove(Integer.valueOf(oid));
      if (intent != null && new File(intent.getData().getPath()).isFile())
         view(intent);
      // Undoes onChildClick: drops the remote panel's thumbnail manager, restores the local panel
      // and view.
      if (data == Action.DISCONNECT) {
         ThumbnailManager.removeManager(panel.adapter);
         panel = localPanel;
         localPanel = null;
         remote = null;
         setContentView(fileView);
      }
   }
}
