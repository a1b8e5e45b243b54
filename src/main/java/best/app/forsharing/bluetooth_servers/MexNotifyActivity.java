/*
 * Shows server messages to the user, either as a status-bar notification or as a modal dialog.
 * notifyMessage packs the title, text and icon into an Intent for the given activity class and
 * wraps that Intent in the notification. Tapping the notification launches the activity, and its
 * onCreate reads the same three extras back in showMessageDialog. Subclasses only supply the class
 * to launch, since onCreate is final.
 */
package best.app.forsharing.bluetooth_servers;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import best.app.forsharing.BaseActivity;
import best.app.forsharing.R;
import best.app.forsharing.WakeLockManager;

public abstract class MexNotifyActivity extends BaseActivity {
	
	/**
	 * The notification channel of the servers' messages and prompts.
	 */
	private static final String CHANNEL = "servers";
	
	/**
	 * Returns a notification builder, on the servers' channel where the platform needs one.
	 */
	public static final Notification.Builder newBuilder(final Context context) {
		// Before API 26 the builder takes no channel. From 26 on, the channel is created on every
		// call before it is used, so callers never have to set it up first.
		if (Build.VERSION.SDK_INT < 26)
			return new Notification.Builder(context);
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_HIGH));
		return new Notification.Builder(context, CHANNEL);
	}
	
	public static final void notifyMessage(final Context context, final Class<?> clazz, final int id, final String title, final String mex, final int icon) {
		// The wake lock manager is initialised here because the finally block below acquires it
		// even when posting fails.
		WakeLockManager.init(context);
		final Intent intent = new Intent(context, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", title);
		intent.putExtra("mex", mex);
		intent.putExtra("icon", icon);
		
		// The notification id as request code gives each notification its own PendingIntent.
		// FLAG_UPDATE_CURRENT only refreshes the extras when a message is posted again under
		// the same id.
		final PendingIntent pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notification = newBuilder(context)
				.setContentIntent(pending)
				.setSmallIcon(icon)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(mex)
				.build();
		try {
			try {
				nm.notify(id, notification);
			} catch (final SecurityException exc) {
				// If posting is refused with a SecurityException, the vibrate default is cleared
				// and the same notification is posted once more. A second failure falls to the
				// outer catch.
				notification.defaults &= ~Notification.DEFAULT_VIBRATE;
				nm.notify(id, notification);
			}
		} catch (final Throwable t) {
		} finally {
			WakeLockManager.acquireBriefly();
		}
	}
	
	private final void showMessageDialog(final Intent intent) {
		if (intent != null) {
			try {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(intent.getStringExtra("mex"));
				builder.setTitle(intent.getStringExtra("title"));
				// A missing icon extra gives 0.
				builder.setIcon(intent.getIntExtra("icon", 0));
				// Not cancelable, so the back key cannot dismiss it; only OK closes the dialog and
				// finishes the activity.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.show();
			} catch (final Throwable t) {
			}
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.notifymex);
		showMessageDialog(getIntent());
	}
}
