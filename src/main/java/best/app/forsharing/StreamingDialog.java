/*
 * Shows a streaming-status dialog with a fixed layout, title and icon. update ignores every
 * transfer spec, so its content never changes after creation.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.DialogInterface;

import it.medieval.a.transfer.TransferSpec;

/**
 * Dialog for streaming progress.
 */
public final class StreamingDialog extends NotifyingDialog {

	public StreamingDialog(final Context context, final DialogInterface.OnClickListener command) {
		super(context, command);
		// Views.
		inflateView(R.layout.streaming_dialog);
		// Dialog.
		builder.setTitle(R.string.worker_streaming_status);
		builder.setIcon(R.drawable.icon_streaming);
	}

	@Override
	public final void update(final TransferSpec spec) {}
}
