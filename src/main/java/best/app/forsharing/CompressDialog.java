/*
 * Shows a compression job's progress in a dialog built on NotifyingDialog. The constructor
 * inflates the layout and keeps its path, file and size text views and its progress bar. Each
 * update call copies the fields of a TransferSpec into those views. A non-null label marks the
 * finished state. A positive toSize gives a determinate bar; otherwise the bar spins.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import best.app.forsharing.cache.FileUtils;

import it.medieval.a.transfer.TransferSpec;

public class CompressDialog extends NotifyingDialog
{

	private final TextView pathView;
	private final TextView fileView;
	private final TextView dataView;
	private final ProgressBar progressBar;

	public CompressDialog(final Context ctx, final DialogInterface.OnClickListener listener)
	{
		super(ctx, listener);

		final View view = this.inflateView(R.layout.compress_dialog);
		this.builder.setTitle(R.string.worker_compress_status);
		this.builder.setIcon(R.drawable.icon_compress);

		this.pathView = (TextView) view.findViewById(R.id.dialog_compress_id_path);
		this.fileView = (TextView) view.findViewById(R.id.dialog_compress_id_file);
		this.dataView = (TextView) view.findViewById(R.id.dialog_compress_id_data);
		this.progressBar = (ProgressBar) view.findViewById(R.id.dialog_compress_id_pro);
	}

	@Override
	public final void update(final TransferSpec spec)
	{
		// Specs that arrive after the dialog is dismissed are dropped, so callers can keep sending
		// updates without checking its state.
		if (this.isDismissed() == false)
		{
			if (spec.label == null)
			{
				this.pathView.setText(spec.fromDir != null ? spec.fromDir.toString() : "");
				this.fileView.setText(spec.fromName != null ? spec.fromName.toString() : "");
			}
			else
			{
				this.pathView.setText(R.string.compress_end);
				this.fileView.setText("");
			}

			if (spec.toSize > 0)
			{
				this.progressBar.setIndeterminate(false);
				// The bar takes int values, so both long sizes are cast and must fit in an int to
				// draw as intended.
				this.progressBar.setMax((int) spec.toSize);
				this.progressBar.setProgress((int) spec.fromSize);

				// A 0-of-1 spec blanks the size text instead of printing a zero-size total.
				if (spec.fromSize == 0 && spec.toSize == 1)
					this.dataView.setText("");
				else
					this.dataView.setText(FileUtils.formatSize(spec.fromSize) + " / " + FileUtils.formatSize(spec.toSize));
			}
			else
			{
				// With no known total, the size text shows only the bytes done so far, or nothing
				// once a label is set.
				this.progressBar.setMax(0);
				this.progressBar.setProgress(0);
				this.progressBar.setIndeterminate(true);
				this.dataView.setText(spec.label == null ? FileUtils.formatSize(spec.fromSize) : "");
			}
		}
	}

}
