/*
 * Builds an AlertDialog in which the user picks up to two sort columns, each cycling through
 * unselected, ascending and descending, plus a checkbox passed on as the mixed flag. The
 * constructor seeds column states and two ordered selection slots from a SortOrder;
 * showWithOptions builds and shows the dialog, then calls setDialog so the title can be written.
 * Each column click edits the slots and redraws the title and labels from them, and the dialog
 * buttons report the outcome to the SortListener with the caller's request code.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import best.app.forsharing.cache.FileUtils;

public final class SortDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {
	public interface SortListener {
		public abstract void onSortSelected(int requestType, SortOrder settings);
	}

	/* Sort state of a column; any value above STATE_DESC wraps back to unselected */
	private static final int STATE_NONE = 0;
	private static final int STATE_ASC = 1;
	private static final int STATE_DESC = 2;

	/**
	 * columns holds one row per SortField; selectedColumns holds up to two picked rows, slot 0
	 * being the primary key, kept packed toward index 0 with nulls after.
	 */
	private final SortColumn[] columns, selectedColumns;
	private final SortListener listener;
	private final int requestCode;
	private AlertDialog dialog;
	private final View view;
	private final CheckBox idCheckBox;

	private SortDialog(Context context, boolean showIdCheck, SortOrder settings, SortListener listener, int requestCode) {
		LayoutInflater inflater;
		int buttons, index;

		this.listener = listener;
		this.requestCode = requestCode;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = inflater.inflate(R.layout.sort_dialog, null);
		this.idCheckBox = (CheckBox) view.findViewById(R.id.dialog_sort_id_check);
		if (!showIdCheck) idCheckBox.setVisibility(View.GONE);
		buttons = SortOrder.SortField.values().length;
		columns = new SortColumn[buttons];
		columns[0] = new SortColumn(SortOrder.SortField.Type, R.string.sort_col_type, (TextView) view.findViewById(R.id.dialog_sort_id_num_type), (ImageButton) view.findViewById(R.id.dialog_sort_id_btn_type), (TextView) view.findViewById(R.id.dialog_sort_id_txt_type));
		columns[1] = new SortColumn(SortOrder.SortField.Name, R.string.sort_col_name, (TextView) view.findViewById(R.id.dialog_sort_id_num_name), (ImageButton) view.findViewById(R.id.dialog_sort_id_btn_name), (TextView) view.findViewById(R.id.dialog_sort_id_txt_name));
		columns[2] = new SortColumn(SortOrder.SortField.Size, R.string.sort_col_size, (TextView) view.findViewById(R.id.dialog_sort_id_num_size), (ImageButton) view.findViewById(R.id.dialog_sort_id_btn_size), (TextView) view.findViewById(R.id.dialog_sort_id_txt_size));
		columns[3] = new SortColumn(SortOrder.SortField.Date, R.string.sort_col_date, (TextView) view.findViewById(R.id.dialog_sort_id_num_date), (ImageButton) view.findViewById(R.id.dialog_sort_id_btn_date), (TextView) view.findViewById(R.id.dialog_sort_id_txt_date));
		columns[4] = new SortColumn(SortOrder.SortField.Ext, R.string.sort_col_ext, (TextView) view.findViewById(R.id.dialog_sort_id_num_ext), (ImageButton) view.findViewById(R.id.dialog_sort_id_btn_ext), (TextView) view.findViewById(R.id.dialog_sort_id_txt_ext));
		this.selectedColumns = new SortColumn[2];
		// A null settings is replaced by the default order before the checkbox and column states
		// are read from it.
		if (settings == null) settings = SortOrder.defaultOrder();
		idCheckBox.setChecked(settings.isMixed());
		// The three views of each row carry that row as their tag and share this object as
		// listener, so a click on any of them reaches onClick(View) with the same row.
		for(SortColumn column : columns) {
			column.numberText.setTag(column);
			column.sortButton.setTag(column);
			column.sortText.setTag(column);
			column.numberText.setOnClickListener(this);
			column.sortButton.setOnClickListener(this);
			column.sortText.setOnClickListener(this);
		}
		index = 0;
		// Entries whose field has no row are skipped; entries past the second still set their
		// row's state but get no slot, so they show an arrow without a position number.
		for(SortOrder.SortEntry entry : settings.getEntries()) {
			SortColumn column = findColumn(entry.field);
			if (column != null) {
				column.state = entry.ascending ? STATE_ASC : STATE_DESC;
				if (index < selectedColumns.length) selectedColumns[index++] = column;
			}
		}
		refreshLabels();
	}

	/**
	 * Counts leading slots holding a row with a non-NONE state, stopping at the first gap; with
	 * slots [Name ASC, null] the result is 1.
	 */
	private final int countSelected() {
		int index;

		for(index = 0; index < selectedColumns.length; ++index) {
			SortColumn current = selectedColumns[index];
			if (current == null || current.state == STATE_NONE) break;
		}
		return index;
	}

	private final int indexOfSelected(SortColumn column) {
		for(int index = 0; index < selectedColumns.length; ++index) if (selectedColumns[index] == column) return index;
		return -1;
	}

	private final SortColumn findColumn(SortOrder.SortField field) {
		for(SortColumn column : columns) if ((column != null) && (column.column == field)) return column;
		return null;
	}

	/**
	 * Clears the state of the row at index, shifts later slots down one place and puts with in the
	 * last slot. With slots [Type, Name], removeSelectionAt(0, Date) gives [Name, Date] and Type
	 * reverts to unselected.
	 */
	private final void removeSelectionAt(int index, SortColumn with) {
		selectedColumns[index].state = STATE_NONE;
		while(index < selectedColumns.length - 1) {
			selectedColumns[index] = selectedColumns[index + 1];
			++index;
		}
		selectedColumns[selectedColumns.length - 1] = with;
	}

	/**
	 * updateTitle does nothing while dialog is null, so the title is only written once this runs.
	 */
	private final void setDialog(AlertDialog dialog) {
		synchronized(this) {
			this.dialog = dialog;
		}
		updateTitle();
	}

	public static final void show(Context context, SortOrder settings, SortListener listener, int requestCode) {
		showWithOptions(context, true, false, settings, listener, requestCode);
	}

	public static final void showWithOptions(Context context, boolean showIdCheck, boolean isSelector, SortOrder settings, SortListener listener, int requestCode) {
		AlertDialog.Builder builder;
		SortDialog dialog;
		int buttonText;

		dialog = new SortDialog(context, showIdCheck, settings, listener, requestCode);
		// The positive button uses the common_ok label in selector mode and common_sort otherwise;
		// show passes isSelector false and showIdCheck true.
		buttonText = isSelector ? R.string.common_ok : R.string.common_sort;
		builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(R.string.common_cancel, dialog);
		builder.setNeutralButton(R.string.common_reset, dialog);
		builder.setPositiveButton(buttonText, dialog);
		builder.setOnCancelListener(dialog);
		builder.setIcon(R.drawable.icon_sort);
		// Sets a title at build time; updateTitle replaces it with the real text once setDialog
		// runs.
		builder.setTitle(FileUtils.defaultSpaces());
		builder.setView(dialog.view);
		AlertDialog alert = builder.create();
		alert.show();
		dialog.setDialog(alert);
	}

	private static final boolean isValidSortState(int state) {
		return (state == STATE_NONE) || (state == STATE_ASC) || (state == STATE_DESC);
	}

	/**
	 * Redraws each row's icon and writes its 1-based slot number, or an empty string when the row
	 * has no slot or is unselected.
	 */
	private final void refreshLabels() {
		for(SortColumn column : columns) {
			if (column == null) continue;
			updateIcon(column);
			int selection = indexOfSelected(column);
			column.numberText.setText((selection != -1) && (column.state != STATE_NONE) ? Integer.toString(selection + 1) : "");
		}
	}

	private static final void updateIcon(SortColumn column) {
		if (column != null) {
			switch(column.state) {
				case STATE_NONE: {
					column.sortButton.setImageResource(R.drawable.sort_none);
					break;
				}
				case STATE_ASC: {
					column.sortButton.setImageResource(R.drawable.sort_asc);
					break;
				}
				case STATE_DESC: {
					column.sortButton.setImageResource(R.drawable.sort_desc);
					break;
				}
				default: {
					column.sortButton.setImageDrawable(null);
					break;
				}
			}
		}
	}

	/**
	 * Picks a title template by the count of selected rows and fills in each row's label in lower
	 * case with its direction string; with [Name DESC] the one-row template gets the Name label
	 * and the descending string.
	 */
	private final void updateTitle() {
		String title, ascStr;
		int selected;

		selected = countSelected();
		switch(selected) {
			case 0: {
				title = ResourceHelper.getString(R.string.sort_title_0);
				break;
			}
			case 1: {
				ascStr = ResourceHelper.getString(selectedColumns[0].state == STATE_ASC ? R.string.sort_dir_asc : R.string.sort_dir_desc);
				title = String.format(ResourceHelper.getString(R.string.sort_title_1), ResourceHelper.getString(selectedColumns[0].labelRes).toLowerCase(), ascStr);
				break;
			}
			case 2: {
				ascStr = ResourceHelper.getString(selectedColumns[0].state == STATE_ASC ? R.string.sort_dir_asc : R.string.sort_dir_desc);
				String ascStr2 = ResourceHelper.getString(selectedColumns[1].state == STATE_ASC ? R.string.sort_dir_asc : R.string.sort_dir_desc);
				title = String.format(ResourceHelper.getString(R.string.sort_title_2), ResourceHelper.getString(selectedColumns[0].labelRes).toLowerCase(), ascStr, ResourceHelper.getString(selectedColumns[1].labelRes).toLowerCase(), ascStr2);
				break;
			}
			default: {
				title = null;
				break;
			}
		}
		synchronized(this) {
			if (dialog != null) dialog.setTitle(title);
		}
	}

	/**
	 * Cancelling is reported like the Cancel button, so the listener gets null settings.
	 */
	public final void onCancel(DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	/**
	 * Does nothing without a listener. Cancel reports null, Reset reports the default order, and
	 * the positive button builds a SortOrder from the slots plus the checkbox as the mixed flag.
	 */
	public final void onClick(DialogInterface dialog, int which) {
		SortOrder settings;
		int index;

		if (listener != null) {
			switch(which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					listener.onSortSelected(requestCode, null);
					break;
				}
				case DialogInterface.BUTTON_POSITIVE: {
					index = 0;
					// The array length matches countSelected because slots stay packed, so the
					// loop fills it exactly; with [Size ASC, Date DESC] it gets two entries in
					// that order.
					SortOrder.SortEntry[] entries = new SortOrder.SortEntry[countSelected()];
					for(SortColumn column : selectedColumns) if ((column != null) && (column.state != STATE_NONE)) entries[index++] = new SortOrder.SortEntry(column.column, column.state == STATE_ASC);
					settings = new SortOrder(entries, idCheckBox.isChecked());
					listener.onSortSelected(requestCode, settings);
					break;
				}
				case DialogInterface.BUTTON_NEUTRAL: {
					listener.onSortSelected(requestCode, SortOrder.defaultOrder());
					break;
				}
			}
		}
	}

	/**
	 * Moves the clicked row one step through its cycle. An unselected row becomes ascending and
	 * takes the first empty slot, or with both slots full evicts slot 0 and joins at the end. A
	 * selected row steps from ascending to descending; one more click pre-increments its state to
	 * 3, which fails isValidSortState, so removeSelectionAt resets it to NONE and shifts later
	 * slots up.
	 */
	public final void onClick(View view) {
		if (view != null) {
			SortColumn column = (SortColumn) view.getTag();
			if (column != null) {
				int selection = indexOfSelected(column);
				if (selection == -1) {
					column.state = STATE_ASC;
					selection = indexOfSelected(null);
					if (selection != -1) selectedColumns[selection] = column; else removeSelectionAt(0, column);
				} else if (!isValidSortState(++selectedColumns[selection].state)) {
					removeSelectionAt(selection, null);
				}
				updateTitle();
				refreshLabels();
			}
		}
	}

	/**
	 * One row of the dialog: the field it sorts, its label resource, its three views and its
	 * current state, one of the STATE constants.
	 */
	private final class SortColumn {
		public final SortOrder.SortField column;
		public final int labelRes;
		public final TextView numberText, sortText;
		public final ImageButton sortButton;
		public int state;

		public SortColumn(SortOrder.SortField column, int label, TextView numberText, ImageButton sortButton, TextView sortText) {
			this.column = column;
			this.labelRes = label;
			this.numberText = numberText;
			this.sortButton = sortButton;
			this.sortText = sortText;
		}
	}
}
