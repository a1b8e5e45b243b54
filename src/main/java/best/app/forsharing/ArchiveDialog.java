package best.app.forsharing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.medieval.fs.core.FileName;
import it.medieval.fs.archive.ArchiveType;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog per impostare nome, password e livello di compressione di un nuovo archivio.<br />
 * <br />
 * La password accetta solo caratteri rappresentabili nella codifica Windows-1252.<br />
 * <br />
 *
 */
public final class ArchiveDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
//******************************************* INNER CLASSES ********************************************

	private final class CharFilterWatcher extends EnableWatcher {
	//**************************************** CONSTRUCTORS ********************************************

		/**
		 * Crea un watcher che filtra i caratteri non validi e, se richiesto, abilita i controlli
		 * dipendenti.
		 *
		 * @param lockControlSWicth
		 */
		public CharFilterWatcher(final boolean lockControlSWicth) {

			// Crea classe principale...
			super(lockControlSWicth);

			// Crea vettore dei caratteri validi mono-byte (256 valori)...
			final byte[] bb = new byte[256];
			// The allowed set is every char obtained by decoding the 256 single-byte values as
			// Windows-1252. If that charset is unavailable, the platform default is used.
			char[] chrs;
			String s;

			for (int k = 0; k < 256; k++)
				bb[k] = (byte) k;

			try {
				// Se supportato usa Windows-1252 al posto del default...
				s = new String(bb, "Windows-1252");
			} catch (final Throwable error) {
				s = new String(bb);
			}

			// Ottiene il vettore...
			chrs = s.toCharArray();

			for (final char chr : chrs)
				this.allowedChars.add(chr);

			// Sorting is required by the binarySearch in afterTextChanged.
			Collections.sort(this.allowedChars);
		}

	//********************************************* METHODS ************************************************

		/**
		 * Rimuove i caratteri non presenti nell'elenco dei caratteri validi.
		 *
		 * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
		 */
		@Override
		public final void afterTextChanged(final Editable s) {

			// Filtra il testo mono-byte...
			if (!this.filtering) {
				// Deleting from the Editable fires afterTextChanged again on this watcher. The
				// flag makes that nested call return without filtering.
				this.filtering = true;
				// Going backwards keeps the indices of the chars not yet checked valid after a
				// deletion.
				for (int k = s.length() - 1; k >= 0; k--)
					if (Collections.binarySearch(this.allowedChars, s.charAt(k)) < 0)
						s.delete(k, k + 1);
				this.filtering = false;
			}
		}

	//********************************************* VARS ***************************************************

		private boolean filtering;
		private final ArrayList<Character> allowedChars = new ArrayList<Character>();
	}

	private class EnableWatcher implements TextWatcher {
	//**************************************** CONSTRUCTORS ********************************************

		/**
		 * Crea un watcher che, se richiesto, abilita i controlli dipendenti dalla password.
		 *
		 * @param lockControlSWicth
		 */
		public EnableWatcher(final boolean lockControlSWicth) {
			this.enablesControls = lockControlSWicth;
		}

	//********************************************* METHODS ************************************************

		@Override
		public void afterTextChanged(final Editable s) {/**/
		}

		@Override
		public final void beforeTextChanged(final CharSequence s, final int start, final int count,
		final int after) {/**/
		}

		@Override
		public final synchronized void onTextChanged(final CharSequence s, final int start,
		final int before, final int count) {

			/* Se abilitato, modifica l'enable dei controlli compressione e password ripetuta... */
			if (this.enablesControls) {
				// Only the watcher on the first password field toggles the dependent controls.
				final boolean enable = s.length() > 0 ? true : false;

				// Se disabilitato azzera la password 2, necessario se ripristinato...
				if (!enable)
					ArchiveDialog.this.pass2Edit.setText("");

				ArchiveDialog.this.pass2Label.setEnabled(enable);
				ArchiveDialog.this.pass2Edit.setEnabled(enable);
				ArchiveDialog.this.levelLabel.setEnabled(enable);
				ArchiveDialog.this.methodSpinner.setEnabled(enable);
			}

			/* Modifica lo stato del bottone OK alla pressione di un tasto... */
			ArchiveDialog.this.updateOkButton();
		}

	//********************************************* VARS ***************************************************

		private final boolean enablesControls;
	}

//******************************************* INNER VARIABLES ******************************************

	// Controlli...
	private final View contentView;
	private final EditText nameEdit;
	private final TextView pass1Label;
	private final EditText pass1Edit;
	private final TextView pass2Label;
	private final EditText pass2Edit;
	private final TextView levelLabel;
	private final Spinner methodSpinner;
	private final View allLevelView;
	private final SeekBar levelBar;

	// Interfaccia per il ritorno del risultato...
	private final ArchiveListener listener;

	// Tipo di compattatore e riferimenti osservatori...
	private final ArchiveType format;
	private final int requestCode;
	private final Object payload;

	// Bottone inferiore...
	private Button okButton;

//********************************************* METHODS ************************************************

	/**
	 * Converte la posizione selezionata nello spinner nel codice di metodo.
	 *
	 * @param level
	 *            Posizione selezionata nello spinner.
	 * @return Codice di metodo: 3, 2, 1 per le posizioni 1, 2, 3, altrimenti 0.
	 */
	private static final int mapLevel(final int level) {

		// Positions 1, 2 and 3 map to 3, 2 and 1. Position 0 and anything else map to 0.
		switch (level) {

			case 3:
				return 0x01;

			case 2:
				return 0x02;

			case 1:
				return 0x03;

			default:
				return 0x00;
		}
	}

	/**
	 * Aggiorna lo stato del bottono OK in base agli inputs Filename, Password e Ripetizione. Il
	 * bottone è abilitato se il nome non è vuoto e la password è vuota oppure lunga almeno 5
	 * caratteri e uguale alla ripetizione.
	 */
	private synchronized final void updateOkButton() {

		// okButton stays null until attachDialog runs. Watcher events fired while the dialog is
		// being built, such as setting the default name, do nothing.
		if (this.okButton != null) {
			final String n = this.nameEdit.getText().toString();
			final String p1 = this.pass1Edit.getText().toString();
			final String p2 = this.pass2Edit.getText().toString();

			if ((n != null) && (p1 != null) && (p2 != null)) {
				final String nameTxt = n.trim();
				final int count = p1.length();
				// The name must not be blank after trimming. The password must be empty, or at
				// least 5 chars and equal to the repeat. For example "abcd" is rejected even if
				// repeated, while an empty password is accepted whatever the repeat holds.
				final boolean valid =
						(nameTxt.length() > 0)
						&& ((count == 0) || ((count >= 5) && (p1.equals(p2))));

				this.okButton.setEnabled(valid);
			}
		}
	}

	/**
	 * Memorizza un riferimento all'oggetto dialog appena creato necessario per accedere al bottone
	 * di conferma e gestire la validità degli input dell'utente.
	 *
	 * @param dialog
	 *            Oggetto dialog creato con "show()".
	 */
	private synchronized final void attachDialog(final Dialog dialog) {

		if (dialog != null)
			try {
				// button1 is the positive button. It exists only after show(), which is why show()
				// calls this afterwards.
				this.okButton = (Button) dialog.findViewById(android.R.id.button1);
				this.updateOkButton();
			} catch (final Throwable error) {
				/* Ignorato... */
			}
	}

	/**
	 * Mostra il dialog con il titolo e le impostazioni specificate. Richiede un listener al quale
	 * verrà notificato il risultato.
	 *
	 * @param ctx
	 *            Contesto necessario per creare l'oggetto dialog e accedere alle risorse.
	 * @param listener
	 *            Interfaccia che riceve il risultato.
	 * @param archively
	 *            Tipo di compattatore da impostare.
	 * @param def Nome di default proposto all'utente.
	 * @param sequence
	 *            Codice restituito nell'interfaccia.
	 * @param obj
	 *            Oggetto da restituire assieme all'interfaccia con valore originale.
	 */
	public static final void show(final Context ctx, final ArchiveListener listener,
	final ArchiveType archively, final String def, final int sequence, final Object obj) {

		// Crea il dialog...
		final String title =
				String.format(ResourceHelper.getString(R.string.archive_dialog_title), archively.toString());
		final ArchiveDialog self = new ArchiveDialog(ctx, listener, archively, def, sequence, obj);
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		// Imposta dialog...
		builder.setNegativeButton(R.string.common_cancel, self);
		builder.setPositiveButton(R.string.common_ok, self);
		builder.setOnCancelListener(self);
		builder.setIcon(R.drawable.file_archive);
		builder.setTitle(title);
		builder.setView(self.contentView);

		// Mostra il dialog creato...
		final AlertDialog dialog = builder.create();
		dialog.show();
		// Must follow dialog.show(), otherwise the OK button is not found and its state is never
		// updated.
		self.attachDialog(dialog);
	}

//**************************************** CONSTRUCTORS ********************************************

	/**
	 * Crea il dialog con tutti i comandi, specificandone il listener necessario al ritorno del
	 * risultato, e un identificativo di classe.
	 *
	 * @param act
	 *            Contesto da utilizzare per il dialog.
	 * @param notify
	 *            Interfaccia utilizzata per ritornare il risultato al chiamante.
	 * @param archive
	 * 	Tipo di archivio da creare.
	 * @param def
	 * 	Nome di default proposto all'utente.
	 * @param seq
	 * 	Codice restituito nell'interfaccia.
	 * @param obj
	 * 	Oggetto restituito nell'interfaccia.
	 */
	private ArchiveDialog(final Context act, final ArchiveListener notify, final ArchiveType archive,
	final String def, final int seq, final Object obj) {
		final LayoutInflater inflater;

		// Crea il contenuto del layout di questa maschera...
		inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.contentView = inflater.inflate(R.layout.archive_dialog, null);

		// Memorizza altri parametri importanti...
		this.requestCode = seq;
		this.listener = notify;
		this.payload = obj;
		this.format = archive;

		// Preleva i controlli...
		this.nameEdit = (EditText) this.contentView.findViewById(R.id.dialog_archive_id_txt_name);
		this.pass1Label = (TextView) this.contentView.findViewById(R.id.dialog_archive_id_lbl_pass1);
		this.pass1Edit = (EditText) this.contentView.findViewById(R.id.dialog_archive_id_txt_pass1);
		this.pass2Label = (TextView) this.contentView.findViewById(R.id.dialog_archive_id_lbl_pass2);
		this.pass2Edit = (EditText) this.contentView.findViewById(R.id.dialog_archive_id_txt_pass2);
		this.levelLabel = (TextView) this.contentView.findViewById(R.id.dialog_archive_id_lbl_enlvl);
		this.methodSpinner = (Spinner) this.contentView.findViewById(R.id.dialog_archive_id_cmb_enlvl);
		this.allLevelView = this.contentView.findViewById(R.id.dialog_archive_id_all_level);
		this.levelBar = (SeekBar) this.contentView.findViewById(R.id.dialog_archive_id_bar_level);

		// Disabilitato finché non viene inserita la password...
		this.methodSpinner.setEnabled(false);

		/* Imposta i watchers sugli eventi di modifiche... */
		this.nameEdit.addTextChangedListener(new EnableWatcher(false));
		// true only for the first password: it toggles the dependent controls. The repeat field
		// only filters characters.
		this.pass1Edit.addTextChangedListener(new CharFilterWatcher(true));
		this.pass2Edit.addTextChangedListener(new CharFilterWatcher(false));

		/* Adatta i controlli a seconda del tipo di archivio... */
		this.pass1Edit.setHint(String.format(ResourceHelper.getString(R.string.archive_dialog_pass1_hint),
				Integer.valueOf(5)));
		this.pass2Edit.setHint(String.format(ResourceHelper.getString(R.string.archive_dialog_pass2_hint),
				Integer.valueOf(5)));
		// Cases fall through on purpose. Tar also hides the level view, and Tar and GZip hide the
		// password and method controls. All three then set up the level bar.
		switch (this.format) {

		/* Tar semplice... */
			case Tar:
				this.allLevelView.setVisibility(View.GONE);

				/* GZip ... */
			case GZip:
				this.pass1Label.setVisibility(View.GONE);
				this.pass1Edit.setVisibility(View.GONE);
				this.pass2Label.setVisibility(View.GONE);
				this.pass2Edit.setVisibility(View.GONE);
				this.levelLabel.setVisibility(View.GONE);
				this.methodSpinner.setVisibility(View.GONE);

				/* Zip completo... */
			case Zip:

				// Livello di compressione: massimo 8, default 4...
				this.levelBar.setMax(2 * 4);
				this.levelBar.setProgress(4);
				break;

			default:
				break;
		}

		// Imposta filename di default...
		String filename = def != null ? def : "File";

		switch (this.format) {

		// Aggiunge estensione eventuale al nome...
			case Tar: {
				final FileName fn = new FileName(filename);

				fn.setExtensionWithDot("tar");
				filename = fn.toString();
			}
				break;

			case GZip:
				// The suffix is always appended, so "File" becomes "File.gz". Tar and Zip set
				// their extension through FileName instead.
				filename += ".gz";
				break;

			case Zip: {
				final FileName fn = new FileName(filename);

				fn.setExtensionWithDot("zip");
				filename = fn.toString();
			}
				break;

			default:
				break;
		}

		// Aggiunge nome...
		this.nameEdit.setText(filename);
	}

//*************************************** OBJECT METHODS ***********************************************

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// A cancel is reported like the negative button, with a null result.
		this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		/* Sceglie il tipo di operazione dipendentemente da quello che si sta facendo... */
		if (this.listener != null)
			if (which == DialogInterface.BUTTON_POSITIVE) {

				// Preleva tutti gli input dati dall'utente...
				final String name = this.nameEdit.getText().toString();
				final String pass1 = this.pass1Edit.getText().toString();
				// Progress is shifted by one, so the default progress of 4 gives level 5.
				final int level = this.levelBar.getProgress() + 1;
				final int method = ArchiveDialog.mapLevel(this.methodSpinner.getSelectedItemPosition());

				// Notifica Ok con i dati inseriti (password null se troppo corta)...
				this.listener.onResult(new ConnectionInfo(this.format, name, pass1 == null
						|| pass1.length() >= 5 ? pass1 : null, method, level),
						this.requestCode, this.payload);

			} else
				// Notifica Cancel...
				this.listener.onResult(null, this.requestCode, this.payload);
	}

//******************************************* INNER INTERFACES *****************************************

	/**
	 * Definisce l'interfaccia usata per ritornare il risultato alla classe chiamante.
	 *
	 */
	public interface ArchiveListener {
	//********************************************* METHODS ************************************************

		/**
		 * Riceve il risultato del dialog: i parametri scelti dall'utente, oppure null se
		 * annullato, assieme al codice e all'oggetto passati alla creazione del dialog.
		 *
		 * @param result
		 *            Parametri scelti o null.
		 * @param code
		 * @param obj
		 */
		void onResult(ConnectionInfo result, int code, Object obj);
	}
}
