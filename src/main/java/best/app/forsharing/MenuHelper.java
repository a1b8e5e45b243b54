package best.app.forsharing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Classe helper del menu.
 *
 */
public final class MenuHelper {
// *************************************** STATIC VARIABLES ******************************************

	// Costanti...
	private static final String[] styleableNames = new String[] { "IconMenuView_rowHeight",
			"IconMenuView_maxRows", "IconMenuView_maxItemsPerRow", "IconMenuView_maxItems" };
	/**
	 * Paired by position with styleableNames. Each value indexes
	 * ResourceIds.StyleableIds.medIconMenuView.
	 */
	private static final int[] styleableIndices = new int[] { 0, 1, 2, 3 };

	// Cache dei campi letti via reflection dalla classe del menu...
	private static Field itemLayoutResCache = null;
	/**
	 * A field is looked up only while its cache is null. A failed lookup is therefore retried on
	 * the next call, while a found one is reused for every later menu, whatever its class.
	 */
	private static Field layoutResCache = null;
	private static Field callbackCache = null;

	// Variabili di stato per il salvataggio delle impostazioni originali del menu...
	private static int[] savedRowLayout = null;
	/**
	 * Each saved copy has its own lock. A copy is taken on the first override and set back to null
	 * by a successful restore, so the next override saves again.
	 */
	private static final Object rowLock = new Object();
	private static int[] savedItemLayout = null;
	private static final Object itemLock = new Object();
	private static int[] savedStyleables = null;
	private static final Object styleableLock = new Object();

//********************************************* METHODS ************************************************

	/**
	 * Restituisce il campo specificato cercandolo nella classe del menu e nelle sue superclassi.
	 * @param menu Oggetto.
	 * @param name Nome del campo.
	 * @return Campo dell'oggetto menu con il nome specificato.
	 */
	private static final Field findField(final Menu menu, final String name) {

		try {
			Class<?> clazz;
			Field result;

			clazz = menu.getClass();

			// Walks the superclass chain up to, but not including, Object and returns the first
			// declared match. Any failure, such as a null menu, ends with null.
			while (clazz != Object.class)
				try {

					// Legge il campo dalla classe in esame...
					result = clazz.getDeclaredField(name);

					// Processa e restituisce il campo trovato...
					result.setAccessible(true);
					// Needed because the target fields are not public.
					return result;
				} catch (final NoSuchFieldException error) {
					// Va al prossimo...
					clazz = clazz.getSuperclass();
				}
		} catch (final Throwable error2) {
			/**/
		}

		return null;
	}

	/**
	 * Imposta l'header di un menu contestuale.
	 * @param inflate Vero per usare la vista personalizzata dell'header.
	 * @param context Contesto dell'app e risorse.
	 * @param menu Oggetto menu target ContectMenu.
	 * @param title Risorsa stringa del testo da visualizzare.
	 * @param icon Risorsa drawable dell'icona da visualizzare.
	 */
	public static final void setHeader(final boolean inflate, final Context context,
	final ContextMenu menu, final int title, final int icon) {
		MenuHelper.applyHeader(inflate, context, menu, ResourceHelper.getText(title),
				ResourceHelper.getDrawable(icon));
	}

	/**
	 * Imposta l'header di un menu contestuale.
	 * @param inflate Vero per usare la vista personalizzata dell'header.
	 * @param context Contesto dell'app e risorse.
	 * @param menu Oggetto menu target ContectMenu.
	 * @param title Risorsa stringa del testo da visualizzare.
	 * @param icon Icona da visualizzare.
	 */
	public static final void setHeader(final boolean inflate, final Context context,
	final ContextMenu menu, final int title, final Drawable icon) {
		MenuHelper.applyHeader(inflate, context, menu, ResourceHelper.getText(title), icon);
	}

	/**
	 * Imposta l'header di un menu contestuale.
	 * @param inflate Vero per usare la vista personalizzata dell'header.
	 * @param context Contesto dell'app e risorse.
	 * @param menu Oggetto menu target ContectMenu.
	 * @param title Stringa del testo da visualizzare.
	 * @param icon Risorsa drawable dell'icona da visualizzare.
	 */
	public static final void setHeader(final boolean inflate, final Context context,
	final ContextMenu menu, final CharSequence title, final int icon) {
		MenuHelper.applyHeader(inflate, context, menu, title, ResourceHelper.getDrawable(icon));
	}

	/**
	 * Imposta l'header di un menu contestuale.
	 * @param inflate Vero per usare la vista personalizzata dell'header.
	 * @param context Contesto dell'app e risorse.
	 * @param menu Oggetto menu target ContectMenu.
	 * @param title Stringa del testo da visualizzare.
	 * @param icon Icona da visualizzare.
	 */
	public static final void setHeader(final boolean inflate, final Context context,
	final ContextMenu menu, final CharSequence title, final Drawable icon) {
		MenuHelper.applyHeader(inflate, context, menu, title, icon);
	}

	/**
	 * Imposta l'header di un sottomenu contestuale.
	 * @param inflate Vero per usare la vista personalizzata dell'header.
	 * @param context Contesto dell'app e risorse.
	 * @param menu Oggetto menu target SubMenu.
	 * @param title Risorsa stringa del testo da visualizzare.
	 * @param icon Icona da visualizzare.
	 */
	public static final void setHeader(final boolean inflate, final Context context,
	final SubMenu menu, final int title, final Drawable icon) {
		MenuHelper.applyHeader(inflate, context, menu, ResourceHelper.getText(title), icon);
	}

	/**
	 * Imposta l'header del menu contestuale.
	 * @param useXml Se vero viene usato un xml per impostare il contenuto dell'header tramite vista...
	 * @param context Contesto necessario per la vista personalizzata.
	 * @param menu Oggetto menu target generico.
	 * @param title Stringa del testo da visualizzare.
	 * @param icon Icona da visualizzare.
	 */
	private static final void applyHeader(final boolean useXml, final Context context,
	final Object menu, final CharSequence title, final Drawable icon) {

		try {
			if (menu != null) {

				// The custom view is used only when a context is available. Otherwise the plain
				// icon and title are set.
				if (useXml && (context != null)) {
					final LayoutInflater inflater;
					View view;
					ImageView image;
					TextView label;

					// Crea la vista header...
					inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.tiny_menu_header, null);

					// Imposta l'icona...
					image = (ImageView) view.findViewById(R.id.tiny_menu_header_id_icon);

					// Without an icon the image view is hidden rather than left empty.
					if (image != null)
						if (icon != null)
							image.setImageDrawable(icon);
						else
							image.setVisibility(View.GONE);

					// Imposta il titolo...
					label = (TextView) view.findViewById(R.id.tiny_menu_header_id_title);
					if (label != null)
						label.setText(title != null ? title : "");

					// Imposta la vista...
					if (menu instanceof ContextMenu)
						((ContextMenu) menu).setHeaderView(view);

					// Not an else branch: an object that is both a ContextMenu and a SubMenu gets
					// the header view twice.
					if (menu instanceof SubMenu)
						((SubMenu) menu).setHeaderView(view);
				} else {

					// Imposta icona e testo normali...
					if (menu instanceof ContextMenu) {
						((ContextMenu) menu).setHeaderIcon(icon);
						((ContextMenu) menu).setHeaderTitle(title != null ? title : "");
					}
					if (menu instanceof SubMenu) {
						((SubMenu) menu).setHeaderIcon(icon);
						((SubMenu) menu).setHeaderTitle(title != null ? title : "");
					}
				}
			}
		} catch (final Throwable error2) {
			// Ignorato...
		}
	}

	/**
	 * Applica le nuove impostazioni di stile in sostituzione di quelle di default di android. Per
	 * ottenere questo scopo il vettore statico IconMenuView di com.android.internal.R$styleable
	 * viene alterato, al termine dell'utilizzo dei menu è necessario eseguire il ripristino con
	 * {@link #restoreStyleables()}.
	 * @return Vero se è andato tutto a buon fine, in caso contrario viene restituito false
	 *  e i menu verranno visualizzati con le risorse Android.
	 */
	public static final boolean applyStyleableOverrides() {

		synchronized (MenuHelper.styleableLock) {

			try {
				final Class<?> clazz;
				Field field;
				int[] values;

				// Preleva il vettore...
				clazz = Class.forName("com.android.internal.R$styleable");
				field = clazz.getDeclaredField("IconMenuView");
				field.setAccessible(true);
				// Static field, hence the null receiver. The array is modified in place below, not
				// replaced.
				values = (int[]) field.get(null);

				// The original copy is taken only on the first successful call. Repeated calls
				// keep it, so a restore returns to the values from before any override.
				if (values != null) {

					// Crea il vettore di salvataggio...
					if (MenuHelper.savedStyleables == null)
						MenuHelper.savedStyleables = values.clone();

					// Applica le modifiche...
					for (int k = 0; k < MenuHelper.styleableNames.length; k++) {
						int index, value;
						String name;

						name = MenuHelper.styleableNames[k];
						field = clazz.getDeclaredField(name);
						field.setAccessible(true);
						// The named constant gives the position inside the IconMenuView array
						// whose entry is replaced.
						index = field.getInt(null);
						value = MenuHelper.styleableIndices[k];

						// Applica...
						values[index] = ResourceIds.StyleableIds.medIconMenuView[value];
					}

					// OK...
					return true;
				}
			} catch (final Throwable error) {
				// Fallito!
			}
			// Entries written before an exception stay written. savedStyleables still holds the
			// originals, so restoreStyleables can undo them.
			return false;
		}
	}

	/**
	 * Ripristina le impostazioni per il rendering delle righe di default in android. Restituisce
	 * un valore vero se ha successo, se non chiamato o il risultato fallito restituisce falso.
	 * @param menu Oggetto menu in ingresso necessario per trovare la classe target.
	 * @return Vero in caso di successo, falso se fallito.
	 */
	public static final boolean restoreRowLayout(final Menu menu) {

		synchronized (MenuHelper.rowLock) {

			// Without a saved copy there is nothing to restore and false is returned. After
			// success the copy is dropped, so a second restore also returns false.
			if (MenuHelper.savedRowLayout != null)
				try {
					final Field field;

					field = MenuHelper.findLayoutResField(menu);
					if (field != null) {
						final int[] values;

						values = (int[]) field.get(null);

						if (values != null) {

							// Ripristina il valore...
							System.arraycopy(MenuHelper.savedRowLayout, 0, values, 0,
									MenuHelper.savedRowLayout.length);
							MenuHelper.savedRowLayout = null;

							return true;
						}
					}
				} catch (final Throwable error) {
					// Fallito...
				}

			// Fallito!
			return false;
		}
	}

	/**
	 * Imposta i primi tre valori del campo LAYOUT_RES_FOR_TYPE del menu con i valori specificati.
	 * Se un valore è 0 viene ignorato e il valore corrente preservato, se è -1 viene settato il
	 * valore originale precedentemente salvato. Restituisce vero in caso di successo, false se
	 * fallito.
	 * @param menu Oggetto menu in ingresso necessario per ricavare la classe corretta.
	 * @param height Valore per l'indice 0, 0 o -1 per l'originale.
	 * @param rows Valore per l'indice 1, 0 o -1 per l'originale.
	 * @param itens Valore per l'indice 2, 0 o -1 per l'originale.
	 * @return Vero in caso di successo, falso se fallito.
	 */
	public static final boolean overrideRowLayout(final Menu menu, final int height, final int rows,
	final int itens) {

		synchronized (MenuHelper.rowLock) {

			try {
				final Field field;

				field = MenuHelper.findLayoutResField(menu);
				if (field != null) {
					final int[] values;

					values = (int[]) field.get(null);

					if (values != null) {

						// Deve salvare il valore originale?
						if (MenuHelper.savedRowLayout == null)
							MenuHelper.savedRowLayout = values.clone();

						// Applica le impostazioni...
						if (height != 0)
							values[0] = height == -1 ? MenuHelper.savedRowLayout[0] : height;

						if (rows != 0)
							values[1] = rows == -1 ? MenuHelper.savedRowLayout[1] : rows;

						if (itens != 0)
							values[2] = itens == -1 ? MenuHelper.savedRowLayout[2] : itens;

						return true;
					}
				}
			} catch (final Throwable error) {
				// Fallito!
			}

			// Default: fallito!
			return false;
		}
	}

	/**
	 * Ripristina le impostazioni di stile originali del menu. Ha successo solo se le modifiche
	 * sono state precedentemente applicate con il metodo {@link #applyStyleableOverrides()}.
	 * @return Vero se ha avuto successo, viene restituito falso se già ripristinato.
	 */
	public static final boolean restoreStyleables() {

		synchronized (MenuHelper.styleableLock) {

			if (MenuHelper.savedStyleables != null)
				try {
					final Class<?> clazz;
					Field field;
					int[] values;

					// Preleva il vettore e lo ripristina...
					clazz = Class.forName("com.android.internal.R$styleable");
					field = clazz.getDeclaredField("IconMenuView");
					field.setAccessible(true);
					values = (int[]) field.get(null);
					if (values != null) {
						System.arraycopy(MenuHelper.savedStyleables, 0, values, 0,
								MenuHelper.savedStyleables.length);
						MenuHelper.savedStyleables = null;
						return true;
					}
				} catch (final Throwable error) {
					// Fallito...
				}

			// Default: fallito!
			return false;
		}
	}

	/**
	 * Ripristina le impostazioni del layout per il rendering degli item default in android.
	 * Restituisce un valore vero se ha successo, se non chiamato o il risultato fallito
	 * restituisce falso.
	 * @param menu Oggetto menu in ingresso necessario per trovare la classe target.
	 * @return Vero in caso di successo, falso se fallito.
	 */
	public static final boolean restoreItemLayout(final Menu menu) {

		synchronized (MenuHelper.itemLock) {

			if (MenuHelper.savedItemLayout != null)
				try {
					final Field field;

					field = MenuHelper.findItemLayoutResField(menu);
					if (field != null) {
						final int[] values;

						values = (int[]) field.get(null);
						if (values != null) {

							// Ripristino...
							System.arraycopy(MenuHelper.savedItemLayout, 0, values, 0,
									MenuHelper.savedItemLayout.length);
							MenuHelper.savedItemLayout = null;

							return true;
						}
					}
				} catch (final Throwable error) {
					// Fallito...
				}

			// Fallito!
			return false;
		}
	}

	/**
	 * Imposta i primi tre valori del campo ITEM_LAYOUT_RES_FOR_TYPE del menu con i valori
	 * specificati. Se un valore è 0 viene ignorato e preservato, se è -1 viene settato il valore
	 * originale precedentemente salvato. Restituisce vero in caso di successo, false se fallito.
	 * @param menu Oggetto menu in ingresso necessario per ricavare la classe corretta.
	 * @param dim Valore per l'indice 0, 0 o -1 per l'originale.
	 * @param canHyperText Valore per l'indice 1, 0 o -1 per l'originale.
	 * @param padding Valore per l'indice 2, 0 o -1 per l'originale.
	 * @return Vero in caso di successo, falso se fallito.
	 */
	public static final boolean overrideItemLayout(final Menu menu, final int dim, final int canHyperText,
	final int padding) {

		synchronized (MenuHelper.itemLock) {

			try {
				final Field field;

				field = MenuHelper.findItemLayoutResField(menu);
				if (field != null) {
					final int[] values;

					values = (int[]) field.get(null);

					if (values != null) {

						// Salva l'originale?
						if (MenuHelper.savedItemLayout == null)
							MenuHelper.savedItemLayout = values.clone();

						// Applica...
						if (dim != 0)
							values[0] = dim == -1 ? MenuHelper.savedItemLayout[0] : dim;

						if (canHyperText != 0)
							values[1] = canHyperText == -1 ? MenuHelper.savedItemLayout[1] : canHyperText;

						if (padding != 0)
							values[2] = padding == -1 ? MenuHelper.savedItemLayout[2] : padding;

						return true;
					}
				}
			} catch (final Throwable error) {
				// Fallito!
			}

			// Default: fallito!
			return false;
		}
	}

	/**
	 * Notifica un cambio di configurazione all'oggetto contenuto nel campo mCallback del menu,
	 * così che il layout venga aggiornato.
	 * @param menu Oggetto menu sul quale agire.
	 * @return Vero se ha avuto successo, falso se il campo non esiste o in caso di errore.
	 */
	public static final boolean refreshCallback(final Menu menu) {

		try {
			final Field field;
			Window wnd;

			field = MenuHelper.findCallbackField(menu);

			if (field == null)
				return false;

			// An instance field, read from the given menu. A non-Window value or a null one
			// throws, which is caught and returns false.
			wnd = (Window) field.get(menu);
			wnd.onConfigurationChanged(null);
			return true;

		} catch (final Throwable error) {
			// Fallito!
		}

		return false;
	}

	/**
	 * Restituisce il campo LAYOUT_RES_FOR_TYPE dell'oggetto.
	 * @param menu Oggetto menu per il target.
	 */
	private synchronized static final Field findLayoutResField(final Menu menu) {

		// Synchronized on the class monitor, which is separate from the three lock objects
		// guarding the saved arrays.
		if (MenuHelper.layoutResCache == null)
			MenuHelper.layoutResCache = MenuHelper.findField(menu, "LAYOUT_RES_FOR_TYPE");

		return MenuHelper.layoutResCache;
	}

	/**
	 * Restituisce il campo ITEM_LAYOUT_RES_FOR_TYPE dell'oggetto.
	 * @param menu Oggetto menu per il target.
	 */
	private synchronized static final Field findItemLayoutResField(final Menu menu) {

		if (MenuHelper.itemLayoutResCache == null)
			MenuHelper.itemLayoutResCache = MenuHelper.findField(menu, "ITEM_LAYOUT_RES_FOR_TYPE");

		return MenuHelper.itemLayoutResCache;
	}

	/**
	 * Restituisce il campo mCallback dell'oggetto Menu.
	 * @param menu Oggetto target menu necessario alla reflection sul tipo specifico.
	 * @return Campo mCallback.
	 */
	private synchronized static final Field findCallbackField(final Menu menu) {

		if (MenuHelper.callbackCache == null)
			MenuHelper.callbackCache = MenuHelper.findField(menu, "mCallback");

		return MenuHelper.callbackCache;
	}
}
