/*
 * Base for modal progress dialogs that mirror themselves in a status-bar notification. show
 * creates the dialog lazily from the shared builder and posts the notification once;
 * updateNotification lets a subclass refresh it through onProgress while it is posted; dismiss and
 * the negative button both drop the dialog and cancel the notification. Subclasses turn the
 * notification on by overriding getNotificationId and buildNotification, and add content through
 * inflateView before show. Dialog state is guarded by the instance lock, notification state by
 * notificationShown.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.medieval.a.transfer.TransferSpec;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NotifyingDialog implements DialogInterface.OnClickListener {
    /**
     * Subclasses set title, icon and view here before the first show, since the dialog is created
     * from the builder only once per show cycle.
     */
    protected final AlertDialog.Builder builder;
    private final Context context;
    private AlertDialog dialog;
    private final DialogInterface.OnClickListener listener;
    private final NotificationManager notificationManager;
    /**
     * Records whether the notification is posted, and also serves as the lock for every
     * notification call.
     */
    private final AtomicBoolean notificationShown;

    /**
     * Returning null here, or -1 from getNotificationId, turns notifications off for the dialog.
     */
    protected Notification buildNotification() {
        return null;
    }

    protected int getNotificationId() {
        return -1;
    }

    protected void onProgress(TransferSpec transferSpec) {
    }

    public abstract void update(TransferSpec transferSpec);

    public NotifyingDialog(Context context, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.builder = new AlertDialog.Builder(context);
        // Not cancelable, so the back key does not close it; the user closes it through the
        // negative button, which is routed to onClick.
        this.builder.setCancelable(false);
        this.builder.setNegativeButton(R.string.common_cancel, this);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationShown = new AtomicBoolean();
    }

    private final synchronized void clearDialog() {
        this.dialog = null;
    }

    private final void showNotification() {
        synchronized (this.notificationShown) {
            int notificationId = getNotificationId();
            Notification buildNotification = buildNotification();
            // Posts at most once until cancelNotification resets the flag; a failed notify leaves
            // the flag unset so a later show can try again.
            if (notificationId != -1 && buildNotification != null && !this.notificationShown.get()) {
                try {
                    this.notificationManager.notify(notificationId, buildNotification);
                    this.notificationShown.set(true);
                } catch (Throwable unused) {
                }
            }
        }
    }

    private final void cancelNotification() {
        synchronized (this.notificationShown) {
            int notificationId = getNotificationId();
            Notification buildNotification = buildNotification();
            if (notificationId != -1 && buildNotification != null && this.notificationShown.get()) {
                try {
                    this.notificationManager.cancel(notificationId);
                    this.notificationShown.set(false);
                } catch (Throwable unused) {
                }
            }
        }
    }

    protected final View inflateView(int layoutId) {
        // Replaces any view set earlier on the builder, so each subclass inflates one content
        // view.
        View inflate = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, (ViewGroup) null);
        this.builder.setView(inflate);
        return inflate;
    }

    public final synchronized void show() {
        showNotification();
        try {
            // Reuses the same dialog across repeated show calls until dismiss or a button click
            // clears the reference.
            if (this.dialog == null) {
                this.dialog = this.builder.create();
            }
            this.dialog.show();
        } catch (Throwable unused) {
        }
    }

    public final synchronized void dismiss() {
        try {
            this.dialog.dismiss();
        } catch (Throwable unused) {
        } finally {
            // Cleared even when dismiss throws; if show never ran, the null dialog throws here and
            // the error is ignored, and isDismissed still turns true.
            this.dialog = null;
        }
        cancelNotification();
    }

    public final void updateNotification(TransferSpec transferSpec) {
        synchronized (this.notificationShown) {
            // Does nothing before show or after dismiss; the subclass changes its Notification in
            // onProgress, then it is reposted under the same id.
            if (this.notificationShown.get()) {
                onProgress(transferSpec);
                this.notificationManager.notify(getNotificationId(), buildNotification());
            }
        }
    }

    protected final synchronized boolean isDismissed() {
        return this.dialog == null;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // A button click on an AlertDialog closes it by itself, so only the reference is cleared
        // before the caller's listener runs.
        clearDialog();
        cancelNotification();
        DialogInterface.OnClickListener onClickListener = this.listener;
        if (onClickListener != null) {
            onClickListener.onClick(dialogInterface, i);
        }
    }
}
