/*
 * Shows test progress on a NotifyingDialog. The constructor inflates the layout and looks up two
 * bars and four labels. Each update splits the source and target sizes of a TransferSpec into two
 * parts and feeds them to those views, doing nothing once the dialog is dismissed.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import best.app.forsharing.cache.FileUtils;

import it.medieval.a.transfer.TransferSpec;

/**
 * Testing dialog.
 */
public final class TestDialog extends NotifyingDialog {

	private final TextView errorLabel;
	private final TextView fileLabel;
	private final TextView dataLabel;
	private final ProgressBar dataBar;
	private final TextView totalLabel;
	private final ProgressBar totalBar;

	public TestDialog(final Context context, final DialogInterface.OnClickListener command) {
		super(context, command);
		// Views.
		final View root = inflateView(R.layout.test_dialog);
		// Dialog.
		builder.setTitle(R.string.worker_test_status);
		builder.setIcon(R.drawable.icon_test);
		errorLabel = (TextView) root.findViewById(R.id.dialog_test_id_lbl_error);
		fileLabel = (TextView) root.findViewById(R.id.dialog_test_id_lbl_file);
		dataLabel = (TextView) root.findViewById(R.id.dialog_test_id_lbl_data);
		dataBar = (ProgressBar) root.findViewById(R.id.dialog_test_id_bar_data);
		totalLabel = (TextView) root.findViewById(R.id.dialog_test_id_lbl_total);
		totalBar = (ProgressBar) root.findViewById(R.id.dialog_test_id_bar_total);
	}

	@Override
	public final void update(final TransferSpec spec) {
		if (!isDismissed()) {
			// Data: high bits above 20, low 20 bits.
			final long d1 = spec.fromSize >>> 20;
			final long b1 = spec.fromSize & (1048576L - 1L);
			final long d2 = spec.toSize >>> 20;
			final long b2 = spec.toSize & (1048576L - 1L);
			dataBar.setMax((int) d2);
			// Progress is capped at the maximum.
			dataBar.setProgress((int) ((d1 <= d2) ? d1 : d2));
			// The total bar, error, file and total labels refresh only while the upper part of
			// fromSize is zero; the data bar and label refresh on every update.
			if (d1 == 0) {
				totalBar.setMax((int) b2);
				totalBar.setProgress((int) ((b1 <= b2) ? b1 : b2));
			}
			// Labels.
			if (d1 == 0) {
				errorLabel.setText(spec.label);
				fileLabel.setText(spec.fromName.toString());
				totalLabel.setText(Long.toString(b1) + " / " + Long.toString(b2));
			}
			dataLabel.setText(FileUtils.formatSize(d1) + " / " + FileUtils.formatSize(d2));
		}
	}
}
