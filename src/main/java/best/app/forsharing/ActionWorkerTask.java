/*
 * Runs one file-panel action on an AsyncTask background thread and shows its outcome in the UI.
 * onPreExecute posts a status text, saves view history for some actions and opens a progress
 * dialog for the long ones. runAction stops the panels' helper tasks, changes panel.location and
 * reloads panel.adapter, and stores any throwable in error. finishAction then shows errors and
 * toasts, restores selection or history, notifies the adapters and restarts the helpers. For
 * encrypted archives the background thread publishes a null progress to get a password prompt on
 * the UI thread, then waits on this object until onResult or onInputCancelled notifies it.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsFolder;
import it.medieval.fs.archive.ArchiveProvider;
import it.medieval.fs.archive.ArchiveType;
import it.medieval.obex.phonebook.ObexPushProvider;
import it.medieval.a.e.virtual.VirtualFileSystem;
import it.medieval.a.transfer.ArchiveBuilder;
import it.medieval.a.transfer.ArchiveVerifier;
import it.medieval.a.transfer.FileTransfer;
import it.medieval.a.transfer.Task;
import it.medieval.a.transfer.TaskListener;
import it.medieval.a.transfer.TransferSpec;
import it.medieval.a.transfer.TreeCopier;

public final class ActionWorkerTask extends AsyncTask implements DialogInterface.OnClickListener, TaskListener, InputBoxDialog.CancelableInputListener {
   private final Context context;
   private final FileBrowserBase panel;
   private final FileBrowserBase secondaryPanel;
   private final Action action;
   private final Object data;
   private final StatusListener listener;
   private final int requestId;
   /**
    * Set by O_ARCHIVE and E_ARCHIVE. While it is non-null, handleProgress treats a null progress
    * as a password request and holds back dialog updates. If the ArchiveProvider constructor
    * throws, it stays null, and finishAction reads that as a failed open.
    */
   private ArchiveProvider archive;
   /**
    * suspended is set when the password prompt is cancelled and cleared by onResult; cancelled is
    * set when the negative button stops a Task. The background password loops read both.
    */
   private boolean suspended, cancelled;
   /**
    * Progress dialog, created in onPreExecute only for actions with long-running work and null for
    * the rest, so every use checks for null.
    */
   private NotifyingDialog worker;
   /**
    * Cleared at the start of runAction and set by its catch; finishAction shows it in an error
    * dialog.
    */
   private Throwable error;
   /**
    * Written in notifyStatus and read in getResultPath, both under this object's monitor.
    */
   private String resultPath;

   /**
    * The type of data depends on action: String for ENTER, CREATEPATH, BOOKMARK and HOME; FsEntry
    * for GOTO; Object[] for RENAME, O_ARCHIVE and E_ARCHIVE; SortOrder for SORT; StreamSlot for
    * STREAMING; a Task for the rest. secondaryPanel may be null.
    */
   public ActionWorkerTask(final Context context, final FileBrowserBase panel, final Action action, final Object data, final StatusListener listener,
         final int requestId, final FileBrowserBase secondaryPanel) {
      this.context = context;
      this.panel = panel;
      this.action = action;
      this.data = data;
      this.listener = listener;
      this.requestId = requestId;
      this.secondaryPanel = secondaryPanel;

      WakeLockManager.init(context);
   }

   /**
    * Passes the resource text as notifyStatus's path, so the listener receives this text instead
    * of the panel's location.
    */
   private final void showStatus(final int res, final boolean indeterminate) {
      notifyStatus(ResourceHelper.getString(res), indeterminate);
   }

   /**
    * True for every action except SEND and DISCONNECT; decides whether the helpers get pending
    * items and are restarted after the action.
    */
   private static final boolean keepsConnection(final Action action) {
      return action != Action.SEND && action != Action.DISCONNECT;
   }

   /**
    * Every action except SEND stops the helper tasks of both panels before it runs.
    */
   private static final boolean requiresRefresh(final Action action) {
      return action != Action.SEND;
   }

   /**
    * Called before ENTER, O_ARCHIVE and SEARCH move the view, so that BACK or a failure can
    * restore the previous scroll and selection.
    */
   private final void pushHistory() {
      panel.history.push(panel.fileView.saveState());
   }

   /**
    * With no saved state, falls back to selecting the first row.
    */
   private final void popHistory() {
      if (panel.history.isEmpty())
         panel.fileView.setPreciseSelection(0);
      else
         panel.fileView.restoreState(panel.popState());
   }

   private final void selectByName(final String name) {
      if (name != null) {
         // positionOf returns -1 when the name is not listed; the selection then stays as it was.
         final int pos = panel.adapter.positionOf(name);

         if (pos != -1)
            panel.fileView.setPreciseSelection(pos);
      }
   }

   /**
    * Used by GOTO, BOOKMARK and HOME, which drop the back history; with an entry, that entry's
    * name is selected in the new listing.
    */
   private final void applyLocation(final FsEntry entry) {
      panel.history.clear();

      if (entry != null)
         selectByName(entry.getName());
   }

   /**
    * The flag is true while the action runs and false once it finishes. A null path reports the
    * panel's display path; for example, finishAction's notifyStatus(null, false) clears resultPath
    * and sends the current location with false.
    */
   private final void notifyStatus(final String path, final boolean status) {
      synchronized (this) {
         resultPath = path;
      }

      if (listener != null && panel != null)
         listener.onResult(requestId, resultPath != null ? resultPath : panel.location.getDisplayPath(), status);
   }

   /**
    * Dismisses the progress dialog only when cancelled is not set; any exception from dismiss is
    * swallowed.
    */
   private final void stopWorker() {
      if (cancelled == false) {
         try {
            worker.dismiss();
         } catch (final Throwable t) {
         }
      }
   }

   /**
    * Runs on the background thread and always returns null; failures are reported only through
    * error. The finally block releases the wake hold on every path, including the early return in
    * the catch.
    */
   protected final Void runAction(final Object... params) {
      error = null;

      try {
         FsFolder listing;

         try {
            WakeLockManager.acquireHold();

            // A failure while stopping a helper does not abort the action.
            if (requiresRefresh(action)) {
               try {
                  panel.helper.stopTask();

                  if (secondaryPanel != null)
                     secondaryPanel.helper.stopTask();
               } catch (final Throwable t) {
                  // continue
               }
            }

            switch (action) {
               case STREAMING:
                  // If the slot opens, this blocks until the stream is done.
                  if (((StreamSlot) data).open())
                     ((StreamSlot) data).waitForStream();
                  break;
               case DISCONNECT:
                  panel.location.close();
                  break;
               case REFRESH:
                  panel.location.reloadChildren();
                  panel.adapter.reloadAll();
                  break;
               case ENTER:
                  panel.location.enter(data.toString());
                  panel.adapter.reloadAll();
                  break;
               case BACK:
                  panel.location.goUp();
                  panel.adapter.reloadAll();
                  break;
               case GOTO:
                  panel.location.open(((FsEntry) data).copyPath().getPath());
                  panel.adapter.reloadAll();
                  break;
               case BOOKMARK:
               case HOME:
                  panel.location.open((String) data);
                  panel.adapter.reloadAll();
                  break;
               case CREATEPATH:
                  // Creates the folder in the current filesystem, then reloads only the item with
                  // the new name, so finishAction can select it.
                  panel.location.getCurrent().createFolder(panel.location.getPathCopy(), (String) data);
                  panel.location.reloadChildren();
                  panel.adapter.reloadItems((String) data);
                  break;
               case RENAME:
                  // opt[0] is the entry to rename and opt[1] is its new name.
                  final Object[] opt = (Object[]) data;
                  final FsEntry entry = (FsEntry) opt[0];
                  panel.location.getCurrent().rename(entry.copyPath(), entry.getName(), (String) opt[1]); // new name
                  panel.location.reloadChildren();
                  panel.adapter.reloadItems((String) opt[1]);
                  break;
               case SORT:
                  panel.adapter.setSortSettings((SortOrder) data);
                  panel.adapter.reloadAll();
                  break;
               case O_ARCHIVE:
                  final Object[] data1 = (Object[]) data;
                  // data1[0] is the archive file and data1[1] its type; pushing the provider makes
                  // the panel list the archive's contents.
                  archive = new ArchiveProvider((FsEntry) data1[0], (ArchiveType) data1[1]);
                  panel.location.push(archive, null);
                  panel.location.reloadChildren();
                  panel.adapter.reloadAll();

                  // ask for the password until it is accepted or the prompt is cancelled
                  if (archive.isEncrypted()) {
                     // Each pass publishes a null progress, which handleProgress turns into a
                     // password prompt, then waits. onResult wakes it with an encoding set and
                     // suspended false; onInputCancelled wakes it with suspended true. The loop
                     // ends on a cancelled prompt or an accepted password.
                     while (true) {
                        synchronized (this) {
                           publishProgress(new TransferSpec[] { (TransferSpec) null });
                           wait();
                        }

                        if (suspended || archive.canExtract(archive.getEncoding()))
                           break;
                     }
                  }

                  // After a cancelled prompt the encoding is cleared, but the archive stays pushed
                  // on the location.
                  if (suspended)
                     archive.setEncoding(null);
                  break;
               case N_ARCHIVE:
                  ((ArchiveBuilder) data).start(this);
                  panel.location.reloadChildren();
                  // The builder's snapshot name is reloaded here and selected again in
                  // finishAction.
                  panel.adapter.reloadItems(((ArchiveBuilder) data).snapshot());
                  break;
               case T_ARCHIVE:
               case TEMPORARY:
               case TRANSFER:
               case INFO:
                  ((Task) data).start(this);
                  break;
               case E_ARCHIVE:
                  // extract[0] is the archive entry, extract[1] its type, extract[2] the
                  // FileTransfer, and extract[3] a Boolean saying whether to reload the panel.
                  final Object[] extract = (Object[]) data;
                  archive = new ArchiveProvider((FsEntry) extract[0], (ArchiveType) extract[1]);

                  if (archive.isEncrypted()) {
                     while (true) {
                        synchronized (this) {
                           publishProgress(new TransferSpec[] { (TransferSpec) null });
                           wait();
                        }

                        if (suspended || cancelled || archive.canExtract(archive.getEncoding()))
                           break;
                     }
                  }

                  // Skipped after a cancelled prompt or cancel button. archive is nulled before
                  // the transfer starts, so handleProgress passes the transfer's progress on to
                  // the dialog.
                  if (!suspended && !cancelled) {
                     listing = archive.listFolder((FilePath) null);
                     archive = null;
                     ((FileTransfer) extract[2]).setListing(listing);
                     ((FileTransfer) extract[2]).start(this);

                     if (((Boolean) extract[3])) {
                        panel.location.reloadChildren();
                        panel.adapter.reloadAll();
                     }
                  }
                  break;
               case PASTE:
               case DELETE:
                  ((Task) data).start(this);
                  panel.location.reloadChildren();
                  panel.adapter.reloadAll();
                  break;
               case SEND:
                  ((Task) data).start(this);
                  ((ObexPushProvider) params[0]).close();
                  break;
               case SEARCH:
                  ((Task) data).start(this);
                  // Results are pushed as a virtual filesystem only when non-empty; for an empty
                  // or null result, finishAction pops the state saved in onPreExecute.
                  listing = ((TreeCopier) data).snapshot();

                  if (listing != null && listing.isEmpty() == false) {
                     panel.location.push(new VirtualFileSystem(listing), null);
                     panel.location.reloadChildren();
                     panel.adapter.reloadAll();
                  }
                  break;
               default:
                  break;
            }

            // After any action that did not throw, the other panel is reloaded as well.
            if (secondaryPanel != null) {
               secondaryPanel.location.reloadChildren();
               secondaryPanel.adapter.reloadAll();
            }
         } catch (final Throwable t) {
            error = t;
            return null;
         }

         // Pending items go only to helpers whose view mode is enabled; finishAction restarts
         // those helpers.
         if (keepsConnection(action)) {
            try {
               if (panel.fileView.isCurrentModeEnabled())
                  panel.helper.setItems(panel.adapter.getPendingItems());

               if (secondaryPanel != null && secondaryPanel.fileView.isCurrentModeEnabled())
                  secondaryPanel.helper.setItems(secondaryPanel.adapter.getPendingItems());
            } catch (final Throwable t) {
               // ignore
            }
         }

         return null;
      } finally {
         WakeLockManager.releaseHold();
      }
   }

   @Override
   protected final void onPreExecute() {
      super.onPreExecute();

      switch (action) {
         case STREAMING:
            showStatus(R.string.worker_streaming_status, true);
            worker = new StreamingDialog(context, this);
            worker.show();
            break;
         case DISCONNECT:
            showStatus(R.string.worker_disconnect_status, true);
            break;
         case REFRESH:
            showStatus(R.string.worker_refresh_status, true);
            break;
         case ENTER:
            showStatus(R.string.worker_enter_status, true);
            pushHistory();
            break;
         case BACK:
            showStatus(R.string.worker_leave_status, true);
            break;
         case GOTO:
            showStatus(R.string.worker_goto_status, true);
            break;
         case BOOKMARK:
         case HOME:
            showStatus(R.string.worker_enter_status, true);
            break;
         case CREATEPATH:
            showStatus(R.string.worker_createpath_status, true);
            break;
         case RENAME:
            showStatus(R.string.worker_rename_status, true);
            break;
         case SORT:
            showStatus(R.string.worker_sort_status, true);
            break;
         case O_ARCHIVE:
            showStatus(R.string.worker_archive_status, true);
            pushHistory();
            break;
         case N_ARCHIVE:
            showStatus(R.string.worker_compress_status, true);
            worker = new CompressDialog(context, this);
            worker.show();
            break;
         case T_ARCHIVE:
            showStatus(R.string.worker_test_status, true);
            worker = new TestDialog(context, this);
            worker.show();
            break;
         case DELETE:
            showStatus(R.string.worker_delete_status, true);
            worker = new DeleteDialog(context, this);
            worker.show();
            break;
         case SEARCH:
            showStatus(R.string.worker_search_status, true);
            pushHistory();
            worker = new SearchingDialog(context, this);
            worker.show();
            break;
         case E_ARCHIVE:
         case TEMPORARY:
         case PASTE:
         case TRANSFER:
            // These set the transfer status text and then share SEND's dialog; SEND posts no
            // status text.
            showStatus(R.string.worker_transfer_status, true);
            // falls through
         case SEND:
            // The upload flag is true only when data is a FileTransfer whose snapshot returns
            // true. E_ARCHIVE passes an Object[], so it always shows the download icon.
            worker = new TransferNotificationDialog(context, this, data instanceof FileTransfer ? ((FileTransfer) data).snapshot() : false);
            worker.show();
            break;
         case INFO:
            showStatus(R.string.worker_info_status, true);
            worker = new FileInfoDialog(context, this, (Task) data);
            worker.show();
            break;
         default:
            break;
      }
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      if (which == DialogInterface.BUTTON_NEGATIVE && data != null) {
         if (data instanceof Task) {
            ((Task) data).stop();
            cancelled = true;
         } else if (data instanceof StreamSlot) {
            ((StreamSlot) data).close();
         } else if (data instanceof Object[]) {
            for (final Object o : ((Object[]) data)) {
               if (o instanceof Task) {
                  ((Task) o).stop();
                  cancelled = true;
                  break;
               }
            }
         }
      }
   }

   /**
    * Runs on the UI thread. The error dialog's title is resultPath, which still holds the status
    * text from onPreExecute. A plain Exception shows only its message; other throwables show
    * toString, which includes the class name.
    */
   protected final void finishAction(final Void result) {
      if (error != null && panel != null)
         MessageBox.showDialog(panel.context, resultPath, error.getClass() == Exception.class ? error.getMessage() : error.toString(), R.drawable.mbox_error);

      final boolean enableSmart = Prefs.isSmartExpandEnabled();

      switch (action) {
         case SEARCH:
            stopWorker();

            final FsFolder folder = ((TreeCopier) data).snapshot();
            // A null or empty result counts as errors. The state is then popped and the break
            // skips the ENTER handling; otherwise control falls through to it.
            final boolean errors = folder == null || folder.isEmpty();

            // cancelled takes precedence
            if (cancelled == false) {
               if (errors)
                  MessageBox.showToast(context, R.string.worker_search_title_no, R.string.worker_search_message_no, 1, R.drawable.mbox_warn);
               else if (enableSmart)
                  MessageBox.showToast(context, R.string.worker_search_title_ok, R.string.worker_search_message_ok, 1, R.drawable.mbox_info);
            } else {
               MessageBox.showToast(context, R.string.worker_search_title_ko, R.string.worker_search_message_ko, 1, R.drawable.mbox_warn);
            }

            if (errors) {
               panel.popState();
               break;
            }
            // falls through
         case ENTER:
            // On failure, ENTER pops the state that onPreExecute pushed.
            if (error == null) {
               panel.adapter.notifyDataSetChanged();
               panel.fileView.setPreciseSelection(0);
            } else {
               panel.popState();
            }
            break;
         case BACK:
            panel.adapter.notifyDataSetChanged();
            popHistory();
            break;
         case GOTO:
            panel.adapter.notifyDataSetChanged();
            applyLocation((FsEntry) data);
            break;
         case BOOKMARK:
         case HOME:
            panel.adapter.notifyDataSetChanged();
            panel.fileView.setPreciseSelection(0);
            applyLocation(null);
            break;
         case CREATEPATH:
            panel.adapter.notifyDataSetChanged();
            selectByName((String) data);
            break;
         case RENAME:
            panel.adapter.notifyDataSetChanged();
            selectByName((String) ((Object[]) data)[1]);
            break;
         case SORT:
         case REFRESH:
            panel.adapter.notifyDataSetChanged();
            break;
         case O_ARCHIVE:
            // See if opening archive has failed
            if (archive != null) {
               // The archive's description is shown in a dialog unless it is null or equals one
               // fixed string.
               if (archive.getDescription() != null && "Sample Works\nhttp://www.sampleworks.example".equals(archive.getDescription()) == false)
                  MessageBox.showDialog(context, ResourceHelper.getString(R.string.archive_comm_title), archive.getDescription(), R.drawable.mbox_info);

               panel.adapter.notifyDataSetChanged();
               panel.fileView.setPreciseSelection(0);
            } else {
               panel.popState();
            }
            break;
         case N_ARCHIVE:
            stopWorker();

            if (cancelled)
               MessageBox.showToast(context, R.string.worker_compress_title_ko, R.string.worker_compress_message_ko, 1, R.drawable.mbox_warn);
            else if (enableSmart)
               MessageBox.showToast(context, R.string.worker_compress_title_ok, R.string.worker_compress_message_ok, 1, R.drawable.mbox_info);

            panel.adapter.notifyDataSetChanged();
            selectByName(((ArchiveBuilder) data).snapshot());
            break;
         case T_ARCHIVE:
            stopWorker();
            // A null snapshot means the test found no error; otherwise the returned text is shown
            // as the error message. The title depends on cancelled.
            final String T_ARCHIVE_RES = ((ArchiveVerifier) data).snapshot();

            if (cancelled) {
               if (T_ARCHIVE_RES == null)
                  MessageBox.showDialog(context, R.string.dialog_test_aborted, R.string.dialog_test_noerror, R.drawable.mbox_warn);
               else
                  MessageBox.showDialog(context, ResourceHelper.getString(R.string.dialog_test_aborted), T_ARCHIVE_RES, R.drawable.mbox_error);
            } else {
               if (T_ARCHIVE_RES == null)
                  MessageBox.showDialog(context, R.string.dialog_test_completed, R.string.dialog_test_noerror, R.drawable.mbox_info);
               else
                  MessageBox.showDialog(context, ResourceHelper.getString(R.string.dialog_test_completed), T_ARCHIVE_RES, R.drawable.mbox_error);
            }
            break;
         case E_ARCHIVE:
            stopWorker();

            // A cancelled password prompt gives the same warning as the cancel button.
            if (cancelled || suspended)
               MessageBox.showToast(context, R.string.worker_transfer_title, R.string.worker_transfer_message, 1, R.drawable.mbox_warn);
            else if (enableSmart)
               MessageBox.showToast(context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, 1, R.drawable.mbox_info);

            // The listing is notified only when extract[3] asked for the reload in runAction.
            if (((Boolean) ((Object[]) data)[3]))
               panel.adapter.notifyDataSetChanged();
            break;
         case DELETE:
            stopWorker();

            if (cancelled)
               MessageBox.showToast(context, R.string.worker_delete_title, R.string.worker_delete_message, 1, R.drawable.mbox_warn);
            else if (enableSmart)
               MessageBox.showToast(context, R.string.worker_delete_title_ok, R.string.worker_delete_message_ok, 1, R.drawable.mbox_info);

            panel.adapter.notifyDataSetChanged();
            break;
         case PASTE:
            stopWorker();

            if (cancelled)
               MessageBox.showToast(context, R.string.worker_transfer_title, R.string.worker_transfer_message, 1, R.drawable.mbox_warn);
            else if (enableSmart)
               MessageBox.showToast(context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, 1, R.drawable.mbox_info);

            panel.adapter.notifyDataSetChanged();
            break;
         case TEMPORARY:
            stopWorker();
            break;
         case TRANSFER:
         case SEND:
            stopWorker();

            if (cancelled)
               MessageBox.showToast(context, R.string.worker_transfer_title, R.string.worker_transfer_message, 1, R.drawable.mbox_warn);
            else if (enableSmart)
               MessageBox.showToast(context, R.string.worker_transfer_title_ok, R.string.worker_transfer_message_ok, 1, R.drawable.mbox_info);
            break;
         case STREAMING:
            stopWorker();
            break;
         default:
            break;
      }

      // always refresh the other panel
      if (secondaryPanel != null)
         secondaryPanel.adapter.notifyDataSetChanged();

      if (listener != null)
         listener.onProgress(requestId, action);

      // Restarts the helpers stopped in runAction, using the current cache preference.
      if (keepsConnection(action)) {
         try {
            if (panel.fileView.isCurrentModeEnabled())
               panel.helper.startTask(context, Prefs.isCacheEnabled());

            if (secondaryPanel != null && secondaryPanel.fileView.isCurrentModeEnabled())
               secondaryPanel.helper.startTask(context, Prefs.isCacheEnabled());
         } catch (final Throwable t) {
            // ignore
         }
      }

      // Clears resultPath and reports the panel's display path with false.
      notifyStatus(null, false);
      super.onPostExecute(result);
   }

   /**
    * A null progress while archive is set opens the password prompt, with this object as its
    * listener. A non-null progress reaches the dialog only after archive has been cleared.
    */
   protected final void handleProgress(TransferSpec... progress) {
      // a null progress asks for the archive password
      if (progress[0] == null && archive != null)
         InputBoxDialog.show(context, R.string.archive_pass_title, R.drawable.file_archive, R.string.archive_pass_prompt, null, true, this);

      if (progress[0] != null && archive == null && worker != null)
         worker.update(progress[0]);
   }

   @Override
   protected Object doInBackground(final Object[] params) {
      return runAction(params);
   }

   @Override
   protected void onPostExecute(final Object result) {
      finishAction((Void) result);
   }

   @Override
   protected void onProgressUpdate(final Object[] progress) {
      handleProgress((TransferSpec[]) progress);
   }

   @Override
   public final void onSummary(final TransferSpec spec) {
      if (worker != null)
         worker.updateNotification(spec);
   }

   @Override
   public final void onInputCancelled() {
      synchronized (this) {
         suspended = true;
         synchronized (this) {
            notify();
         }
      }
   }

   @Override
   public final void onProgress(final TransferSpec spec) {
      this.publishProgress(new TransferSpec[] { spec });
   }

   @Override
   public final void onResult(final String output) {
      // Only reached from the prompt shown while archive is set. The encoding is stored before
      // notify, so the loop tests canExtract with it.
      archive.setEncoding(output);
      // Clearing suspended lets the woken loop test canExtract instead of exiting.
      suspended = false;

      synchronized (this) {
         notify();
      }
   }

   /**
    * True only while the status is RUNNING; false when PENDING or FINISHED.
    */
   public final boolean isRunning() {
      return this.getStatus() == Status.RUNNING;
   }

   /**
    * Synchronized to match the write in notifyStatus, which can run on either thread.
    */
   public final synchronized String getResultPath() {
      return resultPath;
   }
}
