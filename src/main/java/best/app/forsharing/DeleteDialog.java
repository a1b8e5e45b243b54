package best.app.forsharing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import it.medieval.a.transfer.TransferSpec;

/**
 * Dialog di stato dell'eliminazione che mostra il percorso e il file correnti.
 */
public final class DeleteDialog extends NotifyingDialog {
//************************************* OBJECT MEMBERS & CONSTS ****************************************

	// Controlli...
	private final TextView pathView;
	private final TextView fileView;

//****************************************** CONSTRUCTORS **********************************************

	/**
	 * Crea il dialog con il listener dato.
	 *
	 * @param ctx
	 * @param cancellable
	 */
	public DeleteDialog(final Context ctx, final DialogInterface.OnClickListener cancellable) {

		// Crea il classico notifying dialog...
		super(ctx, cancellable);

		// Prepara il resto...
		final View v = this.inflateView(R.layout.delete_dialog);

		this.builder.setTitle(R.string.worker_delete_status);
		this.builder.setIcon(R.drawable.menu_cancel);

		this.pathView = (TextView) v.findViewById(R.id.dialog_delete_id_path);
		this.fileView = (TextView) v.findViewById(R.id.dialog_delete_id_file);
	}

//*************************************** OBJECT METHODS ***********************************************

	/**
	 * Aggiorna il dialog con le informazioni specificate.
	 *
	 * @param id
	 */
	@Override
	public final void update(final TransferSpec id) {

		// Updates arriving after the dialog is dismissed are ignored.
		if (!this.isDismissed()) {

			// Aggiorna il percorso...
			this.pathView.setText(id.fromDir != null ? id.fromDir.toString() : "");

			// Aggiorna informazioni filename...
			if ((id.fromName != null) && (!id.fromName.equals("")))
				this.fileView.setText(id.fromName.toString());
			else
				this.fileView.setText(R.string.transfer_init);
		}
	}
}
