/*
 * Shows transfer progress both in a dialog view and in an ongoing status-bar notification. The
 * constructor inflates the dialog layout and builds one Notification whose custom RemoteViews and
 * launcher intent are fixed once. update refreshes the dialog widgets, and onProgress writes the
 * same values into remoteViews. buildNotification always hands back that single Notification, with
 * this instance's hashCode as its id.
 */
package best.app.forsharing;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import best.app.forsharing.bluetooth_servers.MexNotifyActivity;
import best.app.forsharing.cache.FileUtils;
import it.medieval.a.transfer.TransferSpec;

public final class TransferNotificationDialog extends NotifyingDialog {
   private final TextView pathText;
   private final TextView fileText;
   private final TextView dataText;
   private final ProgressBar progressBar;

   private final RemoteViews remoteViews;
   private final Notification notification;

   /**
    * upload selects the upload rather than the download status-bar icon.
    */
   public TransferNotificationDialog(Context context, DialogInterface.OnClickListener listener, boolean upload) {
      super(context, listener);

      final View view = inflateView(R.layout.transfer_dialog);

      builder.setTitle(R.string.worker_transfer_status);
      builder.setIcon(R.drawable.icon_transfer);

      pathText = (TextView) view.findViewById(R.id.dialog_transfer_id_path);
      fileText = (TextView) view.findViewById(R.id.dialog_transfer_id_file);
      dataText = (TextView) view.findViewById(R.id.dialog_transfer_id_data);
      progressBar = (ProgressBar) view.findViewById(R.id.dialog_transfer_id_pro);

      // Tapping the notification starts AMain as a launcher would, in a new task, or brings an
      // existing task forward.
      final Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setComponent(new ComponentName(context, AMain.class));
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

      remoteViews = new RemoteViews(context.getPackageName(), chooseLayout());
      // Built on a notification channel, without which SDK 26+ drops the notification.
      notification = MexNotifyActivity.newBuilder(context).setSmallIcon(upload ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download).setTicker(ResourceHelper
            .getString(R.string.worker_transfer_status)).setWhen(System.currentTimeMillis()).build();
      // Ongoing, and cannot be cleared by the user while the transfer runs.
      notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
      notification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      notification.contentView = remoteViews;

      // For uploads, the layout's icon is replaced; any failure to set it is ignored.
      if (upload) {
         try {
            remoteViews.setImageViewResource(R.id.nop_transfer_id_icon, android.R.drawable.stat_sys_upload);
         } catch (final Throwable t) {
         }
      }
   }

   // Picks the notification layout matching the status bar implementation found on the device
   private static final int chooseLayout() {
      try {
         if (Class.forName("com.android.server.status.AnimatedImageView") != null)
            return R.layout.nop_transfer_lvl0;
      } catch (final Throwable t) {
      }

      try {
         if (Class.forName("com.android.systemui.statusbar.AnimatedImageView") != null)
            return R.layout.nop_transfer_lvl9;
      } catch (final Throwable t) {
      }

      return R.layout.nop_transfer_none;
   }

   @Override
   public final void update(final TransferSpec spec) {
      if (isDismissed() == false) {
         pathText.setText(spec.fromDir != null ? spec.fromDir.toString() : "");
         fileText.setText(spec.fromName != null ? spec.fromName.toString() : "");

         if (spec.toSize == Long.MIN_VALUE) {
            progressBar.setMax(0);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            dataText.setText(R.string.transfer_init);
         } else if (spec.toSize > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax((int) spec.toSize);
            progressBar.setProgress((int) spec.fromSize);

            if ((spec.fromSize == 0) && (spec.toSize == 1))
               dataText.setText("");
            else
               dataText.setText(FileUtils.formatSize(spec.fromSize) + " / " + FileUtils.formatSize(spec.toSize));
         } else {
            progressBar.setMax(0);
            progressBar.setProgress(0);
            progressBar.setIndeterminate(true);
            dataText.setText(FileUtils.formatSize(spec.fromSize));
         }
      }
   }

   @Override
   protected final int getNotificationId() {
      return hashCode();
   }

   @Override
   protected final void onProgress(final TransferSpec spec) {
      try {
         remoteViews.setTextViewText(R.id.nop_transfer_id_file, spec.fromName != null ? spec.fromName.toString() : "");

         if (spec.toSize > 0) {
            remoteViews.setProgressBar(R.id.nop_transfer_id_progress, (int) spec.toSize, (int) spec.fromSize, false);
            remoteViews.setTextViewText(R.id.nop_transfer_id_percent, Integer.toString((int) (spec.fromSize / (double) spec.toSize * 100.0f)) + "%");
         } else {
            remoteViews.setProgressBar(R.id.nop_transfer_id_progress, 0, 0, true);
            remoteViews.setTextViewText(R.id.nop_transfer_id_percent, "");
         }
      } catch (final Throwable t) {
      }
   }

   @Override
   protected final Notification buildNotification() {
      return notification;
   }
}
