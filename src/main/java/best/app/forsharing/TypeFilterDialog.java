/*
 * Offers a checkbox per file category plus a folder entry, and reports the chosen set to a
 * TypeSelectListener. The static TYPES table drives everything: the constructor builds one
 * checkbox per row tagged with its category, and the dialog buttons read those tags back, treating
 * the null-tagged folder row as the separate other flag. labelFor and summarize reuse the same
 * table to turn categories into display text.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class TypeFilterDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener {
	public interface TypeSelectListener {
		void onTypesSelected(int requestType, List<FileIcons.FileCategory> fileTypes, boolean other);
	}

	/**
	 * Row order sets both the checkbox order and the order of names in summarize; the folder row
	 * carries a null category.
	 */
	private static final TypeEntry[] TYPES;
	private final TypeSelectListener listener;
	private final CheckBox[] checkBoxes;
	private final View view;
	private final Button selectAllButton, selectNoneButton, selectInvertButton;
	private final int requestCode;

	static {
		TYPES = new TypeEntry[] {
			new TypeEntry(R.string.type_full_folder, R.string.type_short_folder, null),
			new TypeEntry(R.string.type_full_image, R.string.type_short_image, FileIcons.FileCategory.IMAGE),
			new TypeEntry(R.string.type_full_audio, R.string.type_short_audio, FileIcons.FileCategory.AUDIO),
			new TypeEntry(R.string.type_full_video, R.string.type_short_video, FileIcons.FileCategory.VIDEO),
			new TypeEntry(R.string.type_full_archive, R.string.type_short_archive, FileIcons.FileCategory.ARCHIVE),
			new TypeEntry(R.string.type_full_document, R.string.type_short_document, FileIcons.FileCategory.DOC),
			new TypeEntry(R.string.type_full_application, R.string.type_short_application, FileIcons.FileCategory.APP),
			new TypeEntry(R.string.type_full_font, R.string.type_short_font, FileIcons.FileCategory.FONT),
			new TypeEntry(R.string.type_full_theme, R.string.type_short_theme, FileIcons.FileCategory.THEME),
			new TypeEntry(R.string.type_full_database, R.string.type_short_database, FileIcons.FileCategory.DATABASE),
			new TypeEntry(R.string.type_full_vcard, R.string.type_short_vcard, FileIcons.FileCategory.VCARD),
			new TypeEntry(R.string.type_full_unknown, R.string.type_short_unknown, FileIcons.FileCategory.UNKNOWN),
		};
	}

	private TypeFilterDialog(Context context, List<FileIcons.FileCategory> fileTypes, boolean other, TypeSelectListener listener, int requestCode) {
		this.listener = listener;
		this.requestCode = requestCode;
		this.view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.type_dialog, null);
		LinearLayout innerLayout = (LinearLayout) view.findViewById(R.id.dialog_type_id_layout);
		this.selectAllButton = (Button) view.findViewById(R.id.dialog_type_id_select_all);
		this.selectNoneButton = (Button) view.findViewById(R.id.dialog_type_id_select_none);
		this.selectInvertButton = (Button) view.findViewById(R.id.dialog_type_id_select_invert);
		selectAllButton.setOnClickListener(this);
		selectNoneButton.setOnClickListener(this);
		selectInvertButton.setOnClickListener(this);
		this.checkBoxes = new CheckBox[TYPES.length];
		int index = 0;
		for(TypeEntry entry : TYPES) {
			checkBoxes[index] = new CheckBox(context);
			checkBoxes[index].setTextAppearance(context, R.style.TextSearchDialogCheck);
			checkBoxes[index].setText(entry.fullLabel);
			checkBoxes[index].setTag(entry.fileType);
			innerLayout.addView(checkBoxes[index], ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			++index;
		}
		// Category rows are checked when fileTypes contains them, and a null list leaves them all
		// unchecked; the folder row follows other.
		for(CheckBox checkBox : checkBoxes) {
			FileIcons.FileCategory entryType = (FileIcons.FileCategory) checkBox.getTag();
			if (entryType != null) checkBox.setChecked((fileTypes != null) && fileTypes.contains(entryType));
			else checkBox.setChecked(other);
		}
	}

	/**
	 * Returns the short label of the first row with this category, first letter upper-cased; null
	 * or a category absent from the table falls back to the unknown short label, which is not
	 * upper-cased.
	 */
	public static final String labelFor(FileIcons.FileCategory fileClass) {
		for(TypeEntry entry : TYPES) if ((entry.fileType != null) && (entry.fileType == fileClass)) {
			String result = ResourceHelper.getString(entry.shortLabel);
			if ((result != null) && (result.length() > 0)) result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
			return result;
		}
		return ResourceHelper.getString(R.string.type_short_unknown);
	}

	/**
	 * Joins short labels with ", " in table order, taking the folder row when other is true; for
	 * selected [AUDIO, IMAGE] with other true it lists folder, image, audio, upper-casing only the
	 * first letter of the whole text. An empty result becomes the undefined string.
	 */
	public static final String summarize(List<FileIcons.FileCategory> selected, boolean other) {
		StringBuilder text = new StringBuilder();

		for(TypeEntry entry : TYPES) if (((entry.fileType != null) && (selected != null) && selected.contains(entry.fileType)) || ((entry.fileType == null) && other)) {
			if (text.length() > 0) text.append(", ");
			text.append(ResourceHelper.getString(entry.shortLabel));
		}
		if (text.length() > 0) text.setCharAt(0, Character.toUpperCase(text.charAt(0))); else text.append(ResourceHelper.getString(R.string.common_undefined));
		return text.toString();
	}

	public static final void show(Context context, int titleRes, List<FileIcons.FileCategory> fileTypes, boolean other, TypeSelectListener listener, int requestCode) {
		TypeFilterDialog dialog = new TypeFilterDialog(context, fileTypes, other, listener, requestCode);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(R.string.common_cancel, dialog);
		builder.setNeutralButton(R.string.common_reset, dialog);
		builder.setPositiveButton(R.string.common_ok, dialog);
		builder.setOnCancelListener(dialog);
		builder.setIcon(R.drawable.icon_type);
		builder.setView(dialog.view);
		builder.setTitle(titleRes);
		builder.show();
	}

	/**
	 * Clears the list and puts the five default categories in it; a null list is left alone. The
	 * false result serves as the other flag for the Reset button.
	 */
	public static final boolean fillDefaults(List<FileIcons.FileCategory> fileTypes) {
		if (fileTypes != null) {
			fileTypes.clear();
			fileTypes.add(FileIcons.FileCategory.IMAGE);
			fileTypes.add(FileIcons.FileCategory.AUDIO);
			fileTypes.add(FileIcons.FileCategory.VIDEO);
			fileTypes.add(FileIcons.FileCategory.ARCHIVE);
			fileTypes.add(FileIcons.FileCategory.DOC);
		}
		return false;
	}

	/**
	 * Cancelling is reported like the Cancel button: a null list and false.
	 */
	public final void onCancel(DialogInterface dialog) {
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	public final void onClick(DialogInterface dialog, int which) {
		if (listener != null) switch(which) {
			case DialogInterface.BUTTON_NEGATIVE: {
				listener.onTypesSelected(requestCode, null, false);
				break;
			}
			// Builds a new list from checked boxes; the null-tagged folder box sets other instead
			// of adding to the list, so the list holds only categories.
			case DialogInterface.BUTTON_POSITIVE: {
				boolean other = false;
				ArrayList<FileIcons.FileCategory> list = new ArrayList<FileIcons.FileCategory>();
				for(CheckBox typeBox : checkBoxes) if (typeBox.isChecked()) {
					FileIcons.FileCategory fileType = (FileIcons.FileCategory) typeBox.getTag();
					if (fileType == null) other = true; else list.add(fileType);
				}
				listener.onTypesSelected(requestCode, list, other);
				break;
			}
			case DialogInterface.BUTTON_NEUTRAL: {
				ArrayList<FileIcons.FileCategory> list = new ArrayList<FileIcons.FileCategory>();
				boolean result = fillDefaults(list);
				listener.onTypesSelected(requestCode, list, result);
				break;
			}
		}
	}

	/**
	 * Select all, none and invert change only the checkboxes; nothing reaches the listener until a
	 * dialog button is pressed.
	 */
	public final void onClick(View clicked) {
		if (clicked == selectAllButton) for(CheckBox checkBox : checkBoxes) checkBox.setChecked(true);
		if (clicked == selectNoneButton) for(CheckBox checkBox : checkBoxes) checkBox.setChecked(false);
		if (clicked == selectInvertButton) for(CheckBox checkBox : checkBoxes) checkBox.setChecked(!checkBox.isChecked());
	}

	/**
	 * One table row: the full label for the checkbox, the short label for summaries, and its
	 * category, or null for the folder row.
	 */
	private static final class TypeEntry {
		public final int fullLabel, shortLabel;
		public final FileIcons.FileCategory fileType;

		public TypeEntry(int fullLabel, int shortLabel, FileIcons.FileCategory fileType) {
			this.fullLabel = fullLabel;
			this.shortLabel = shortLabel;
			this.fileType = fileType;
		}
	}
}
