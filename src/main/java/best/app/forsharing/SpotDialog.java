/*
 * Shows a promotional dialog with an HTML message, a button that opens a store listing, and a
 * checkbox whose state is saved as the flag that stops showIfNeeded from showing it again. The
 * checkbox starts from the saved flag and is written back when either button is pressed.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import best.app.forsharing.cache.FileUtils;

public final class SpotDialog implements DialogInterface.OnClickListener {
	private final Context context;
	private final View view;
	private final CheckBox dontShowCheck;

	private SpotDialog(Context context) {
		TextView textView;
		LayoutInflater inflater;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.spot_dialog, null);
		this.context = context;
		dontShowCheck = (CheckBox) view.findViewById(R.id.dialog_spot_id_check);
		dontShowCheck.setChecked(Prefs.isSpotMessage());
		textView = (TextView) view.findViewById(R.id.dialog_spot_id_text);
		// The message resource is HTML with a %%URL%% placeholder replaced by a package id;
		// LinkMovementMethod makes its links clickable.
		textView.setText(Html.fromHtml(context.getResources().getString(R.string.dialog_spot_message).replace("%%URL%%", "com.weather.updatealltime")));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static final void show(Context context) {
		// Any failure while building or showing the dialog is swallowed, so callers never see an
		// exception from here.
		try {
			AlertDialog.Builder builder;
			SpotDialog spot;

			spot = new SpotDialog(context);
			builder = new AlertDialog.Builder(context);
			builder.setNegativeButton(R.string.common_continue, spot);
			builder.setPositiveButton(R.string.common_market, spot);
			builder.setTitle(R.string.dialog_spot_title);
			builder.setIcon(R.drawable.icon_purchase);
			builder.setView(spot.view);
			builder.show();
		} catch(Throwable th) {
		}
	}

	public static final void showIfNeeded(Context context) {
		try {
			if (!Prefs.isSpotMessage()) show(context);
		} catch(Throwable th) {
		}
	}

	/**
	 * Both buttons save the checkbox; a cancel without a button press does not reach here, so the
	 * flag is left as it was. The positive button opens the store page through an ACTION_VIEW
	 * market URI.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		Prefs.setSpotMessage(dontShowCheck.isChecked());
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.files.document.veryscanner"));
				FileUtils.startActivitySafe(context, marketIntent);
			} catch(Throwable th) {
			}
		}
	}
}
