package best.app.forsharing;

import it.medieval.bluetooth.BluetoothUtils;
import it.medieval.bluetooth.ClientSocket;
import it.medieval.obex.client.ObexClient;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread che si occupa di connettere un {@link ClientSocket}, eventualmente tramite un
 * {@link ObexClient}, e di riportare il risultato dell'operazione nei flag di stato.
 *
 */
public final class SharingThread extends Thread {
//****************************************** STATIC METHODS ********************************************

	/**
	 * Riempie il vettore risultato con gli oggetti del template che hanno un canale valido e non
	 * ripetuto, e completa fino a 30 oggetti con canali casuali non ancora utilizzati, scelti
	 * tra 1 e 30.
	 *
	 * @param uuid
	 *            UUID usato per i nuovi oggetti.
	 * @param result
	 *            Vettore al quale vengono aggiunti i TransferItems.
	 * @param template
	 *            Vettore di TransferItems esistenti, può essere null.
	 */
	public static final void fillRandomIds(final UUID uuid, final Vector<TransferItem> result,
	final Vector<TransferItem> template) {
		// Appends exactly 30 items to result, which is never cleared first. Template items are
		// reused only if their channel is in 1..30 and not already taken. Free channels are then
		// drawn at random until the count reaches 30.
		int mask, i, k;
		Integer num;
		Random rnd;
		ArrayList<Integer> ids;

		// Reset...
		ids = new ArrayList<Integer>();

		for (i = 1; i <= 30; i++)
			ids.add(i);

		k = 30;

		// Riutilizza i canali esistenti...
		if (template != null) {
			for (i = 0; i < template.size(); i++) {
				mask = template.get(i).state;

				// Verifica la validità del canale...
				if (BluetoothUtils.isValidChannel(mask)) {

					// Verifica se non è stato già utilizzato...
					if (ids.remove(new Integer(mask))) {
						result.add(template.get(i));
						k--;
					}
				}
			}
		}

		// Crea una lista di canali casuali...
		rnd = new Random();

		for (; k > 0; k--) {
			// The remainder lies between -(size-1) and size-1, so its absolute value is always a
			// valid index. ids still holds at least k entries, so size is never zero here. With 3
			// channels reused, 27 draws follow, each shrinking ids by one.
			num = ids.remove(Math.abs(rnd.nextInt() % ids.size()));
			result.add(new TransferItem(uuid, num, false));
		}
	}

//************************************* INSTANCE VARIABLES & CONSTS ************************************

	// Socket da connettere...
	private final ClientSocket socket;

	// ObexClient da eseguire sul thread corrente...
	private final ObexClient client;

	// Stati del thread corrente...
	public final AtomicBoolean succeeded; // Vero se la connessione ha avuto successo
	public final AtomicBoolean finished; // Falso se il thread è durante la connessione
	public final AtomicReference<Throwable> failure; // Impostata al termine della connessione,
														// se non è null il thread è fallito...

//******************************************** CONSTRUCTORS ********************************************

	/**
	 * Crea un oggetto SharingThread, il quale rappresenta un thread che, una volta fatto partire,
	 * si occupa unicamente di provare a connettere un socket specificato, e restituire il
	 * successo o il fallimento di tale operazione utilizzando i flag "succeeded", "finished" e
	 * "failure".
	 *
	 * @param clientSocket
	 * @param obexClient
	 *            Nullo o non eseguito il connect().
	 */
	public SharingThread(final ClientSocket clientSocket, final ObexClient obexClient) {

		// Inizializza la classe...
		super();
		this.socket = clientSocket;
		this.client = obexClient;
		this.succeeded = new AtomicBoolean();
		this.finished = new AtomicBoolean();
		this.failure = new AtomicReference<Throwable>();
	}

//**************************************** BASE CLASS OVERRIDES ****************************************

	/**
	 * Connette il socket, esegue le inizializzazioni dell'ObexClient associato se specificato,
	 * e infine setta le variabili di stato.
	 */
	@Override
	public final void run() {
		Throwable error;

		// With a null socket no flag is touched, so finished stays false, but waiters are still
		// notified below.
		if ((this.socket != null))
			try {
				boolean ok;

				if (this.client != null) {
					this.client.connect(this.socket);
					ok = this.client.isConnected();
				} else
					ok = this.socket.connect();
				this.finished.set(true);
				this.succeeded.set(ok);
				this.failure.set(null);
			} catch (final Throwable localError) {
				// Any Throwable, Errors included, ends the attempt with succeeded false and the
				// cause kept in failure.
				error = localError;
				this.finished.set(true);
				this.succeeded.set(false);
				this.failure.set(error);
			}

		// Notifica i thread in attesa...
		synchronized (this) {
			this.notify();
		}
	}
}
