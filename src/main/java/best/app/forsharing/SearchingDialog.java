/*
 * Progress dialog for a search, built on NotifyingDialog with its default id and notification, so
 * it never posts one. update copies two counts, an archive name and a current folder or status
 * text from a TransferSpec into four text views.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import it.medieval.a.transfer.TransferSpec;

public final class SearchingDialog extends NotifyingDialog {
    private final TextView archiveView;
    private final TextView currentView;
    private final TextView foundView;
    private final TextView processedView;

    public SearchingDialog(Context context, DialogInterface.OnClickListener listener) {
        super(context, listener);
        View view = inflateView(R.layout.searching_dialog);
        this.builder.setTitle(R.string.worker_search_status);
        this.builder.setIcon(R.drawable.menu_find);
        this.foundView = (TextView) view.findViewById(R.id.dialog_searching_id_found);
        this.processedView = (TextView) view.findViewById(R.id.dialog_searching_id_processed);
        this.archiveView = (TextView) view.findViewById(R.id.dialog_searching_id_archive);
        this.currentView = (TextView) view.findViewById(R.id.dialog_searching_id_current);
    }

    @Override
    public final void update(TransferSpec spec) {
        // Skips updates before the first show and after dismissal, since isDismissed is true
        // whenever no dialog exists.
        if (!isDismissed()) {
            // Zero or negative counts display as 0.
            this.foundView.setText(spec.fromSize > 0 ? Long.toString(spec.fromSize) : "0");
            this.processedView.setText(spec.toSize > 0 ? Long.toString(spec.toSize) : "0");
            this.archiveView.setText(spec.fromName.toString());
            // A non-null label replaces the folder path with the archive status text.
            if (spec.label == null) {
                this.currentView.setText(spec.fromDir.toString());
            } else {
                this.currentView.setText(R.string.worker_archive_status);
            }
        }
    }
}
