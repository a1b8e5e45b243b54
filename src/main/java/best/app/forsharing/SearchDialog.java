/*
 * Shows a search-criteria dialog covering text, an optional archive flag, file categories, a size
 * range and a date range, and on Find hands a FileFilter to the caller. Each criterion row opens a
 * sub-dialog (TypeFilterDialog, SizeDialog, DateDialog) with this object as listener, and the
 * request id passed in tells the result callbacks which field to update. The busy flag allows one
 * sub-dialog at a time until its result arrives. Criteria persist in SharedPreferences named per
 * dialog id: they are read in the constructor, written on Find and erased on Reset. In the size
 * fields -1 means unset; in the date fields 0 means unset.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SearchDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
                                                        View.OnClickListener, DateDialog.DateSelectionListener,
                                                            SizeDialog.SizeCallback, TypeFilterDialog.TypeSelectListener {

    /**
     * Receives a filter built from the current criteria on Find, or null on Reset or Cancel; id is
     * the value given to show().
     */
    public interface SearchCallback {

        public void onSearch(int id, FileFilter filter);
    }

    /**
     * Part of the preference store name, so callers using different ids keep separate saved
     * searches.
     */
    private final int  dialogId;
    /**
     * When false the archive checkbox is hidden and the filter's archive flag is always false.
     */
    private final boolean   showArchive;

    /**
     * Set when a sub-dialog is opened and cleared by its result callback; while set, taps on the
     * rows are ignored.
     */
    private final AtomicBoolean busy;

    /**
     * Selected categories; kept as one list whose contents are replaced on each selection.
     */
    final private ArrayList<FileIcons.FileCategory> fileTypes;

    private boolean         includeFolders;

    /**
     * Byte limits, -1 when unset: greaterSize is the minimum and lowerSize the maximum, each
     * passed as the opposite bound to the other row's SizeDialog.
     */
    private long            lowerSize;
    private long            greaterSize;

    /**
     * Date limits, 0 when unset, cross-passed to the date pickers the same way as the sizes.
     */
    private long            newerDate;
    private long            olderDate;

    final private View      view;
    final private Context context;

    final private EditText      searchText;
    final private CheckBox      archiveCheck;

    final private ImageButton   typeButton;
    final private ImageButton   greaterButton;
    final private ImageButton   lowerButton;
    final private ImageButton   newerButton;
    final private ImageButton   olderButton;

    final private TextView      typeTitle;
    final private TextView      greaterTitle;
    final private TextView      lowerTitle;
    final private TextView      newerTitle;
    final private TextView      olderTitle;

    final private TextView      typeValue;
    final private TextView      greaterValue;
    final private TextView      lowerValue;
    final private TextView      newerValue;
    final private TextView      olderValue;

    final private SearchCallback   callback;

    private SearchDialog(Context context, boolean showArchive, SearchCallback callback, int id) {

        super();

        this.context = context;
        this.showArchive = showArchive;
        this.callback = callback;
        this.dialogId = id;

        busy = new AtomicBoolean();

        fileTypes = new ArrayList<FileIcons.FileCategory>();

        view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                                                    inflate(R.layout.search_dialog, null);

        searchText = (EditText)view.findViewById(R.id.dialog_search_id_search_value);
        archiveCheck = (CheckBox)view.findViewById(R.id.dialog_search_id_chk_archive);

        typeButton = (ImageButton)view.findViewById(R.id.dialog_search_id_type_button);
        greaterButton = (ImageButton)view.findViewById(R.id.dialog_search_id_greater_button);
        lowerButton = (ImageButton)view.findViewById(R.id.dialog_search_id_lower_button);
        newerButton = (ImageButton)view.findViewById(R.id.dialog_search_id_newer_button);
        olderButton = (ImageButton)view.findViewById(R.id.dialog_search_id_older_button);

        typeTitle = (TextView)view.findViewById(R.id.dialog_search_id_type_title);
        greaterTitle = (TextView)view.findViewById(R.id.dialog_search_id_greater_title);
        lowerTitle = (TextView)view.findViewById(R.id.dialog_search_id_lower_title);
        newerTitle = (TextView)view.findViewById(R.id.dialog_search_id_newer_title);
        olderTitle = (TextView)view.findViewById(R.id.dialog_search_id_older_title);

        typeValue = (TextView)view.findViewById(R.id.dialog_search_id_type_value);
        greaterValue = (TextView)view.findViewById(R.id.dialog_search_id_greater_value);
        lowerValue = (TextView)view.findViewById(R.id.dialog_search_id_lower_value);
        newerValue = (TextView)view.findViewById(R.id.dialog_search_id_newer_value);
        olderValue = (TextView)view.findViewById(R.id.dialog_search_id_older_value);

        // Must run after the views are looked up, since loading fills the search text and archive
        // check. With nothing stored, sizes become unset and types get TypeFilterDialog defaults,
        // while dates keep their field default of 0.
        if (!loadPreferences()) {

            greaterSize = -1L;
            lowerSize = -1L;

            includeFolders = TypeFilterDialog.fillDefaults(fileTypes);
        }

        typeButton.setOnClickListener(this);
        greaterButton.setOnClickListener(this);
        lowerButton.setOnClickListener(this);
        newerButton.setOnClickListener(this);
        olderButton.setOnClickListener(this);

        typeTitle.setOnClickListener(this);
        greaterTitle.setOnClickListener(this);
        lowerTitle.setOnClickListener(this);
        newerTitle.setOnClickListener(this);
        olderTitle.setOnClickListener(this);

        typeValue.setOnClickListener(this);
        greaterValue.setOnClickListener(this);
        lowerValue.setOnClickListener(this);
        newerValue.setOnClickListener(this);
        olderValue.setOnClickListener(this);

        // Fill the value labels from the loaded or default state.
        setTypeValue(typeValue, fileTypes, includeFolders);

        setSizeValue(greaterValue, greaterSize);
        setSizeValue(lowerValue, lowerSize);
        setDateValue(newerValue, newerDate);
        setDateValue(olderValue, olderDate);

        if (!showArchive) {

            archiveCheck.setVisibility(View.GONE);
        }
    }

    /**
     * A positive size is shown formatted in the valued style; 0 or -1 shows the undefined text in
     * the nulled style.
     */
    private static final void setSizeValue(TextView text, long size) {

        if (size > 0) {

            text.setTextAppearance(text.getContext(), R.style.TextSearchDialogValued);
            text.setText(SizeDialog.formatSize(size));
        }
        else {

            text.setTextAppearance(text.getContext(), R.style.TextSearchDialogNulled);
            text.setText(ResourceHelper.getString(R.string.common_undefined));
        }
    }

    /**
     * Nulled style only when no category and no folders are selected; the summary text is shown
     * either way.
     */
    private static final void setTypeValue(TextView text, List<FileIcons.FileCategory> types, boolean includeFolders) {

        if (types.isEmpty() && (!includeFolders)) {

            text.setTextAppearance(text.getContext(), R.style.TextSearchDialogNulled);
        }
        else {

            text.setTextAppearance(text.getContext(), R.style.TextSearchDialogValued);
        }

        text.setText(TypeFilterDialog.summarize(types, includeFolders));
    }

    /**
     * Any non-zero date counts as set, including negative values.
     */
    private static final void setDateValue(TextView text, long date) {

        if (date != 0) {

            text.setTextAppearance(text.getContext(), R.style.TextSearchDialogValued);
            text.setText(DateDialog.formatDateWithDelta(date));
        }
        else {

            text.setTextAppearance(text.getContext(), R.style.TextSearchDialogNulled);
            text.setText(ResourceHelper.getString(R.string.common_undefined));
        }
    }

    /**
     * One instance listens to all three buttons and to cancellation; title is a string resource
     * id.
     */
    public static final void show(Context context, boolean showArchive, int title, SearchCallback callback, int id) {

        SearchDialog dlg = new SearchDialog(context, showArchive, callback, id);

        AlertDialog.Builder dlgb = new AlertDialog.Builder(context);

        dlgb.setNegativeButton(R.string.common_cancel, dlg);
        dlgb.setNeutralButton(R.string.common_reset, dlg);
        dlgb.setPositiveButton(R.string.common_find, dlg);
        dlgb.setOnCancelListener(dlg);
        dlgb.setIcon(R.drawable.menu_find);
        dlgb.setTitle(title);
        dlgb.setView(dlg.view);

        dlgb.show();
    }

    /**
     * A negative date leaves the field unchanged; 0 and above are stored, 0 showing as undefined.
     * busy is cleared in every case, even for an unknown request id.
     */
    @Override
    public final  void onDateSelected(int request, long date) {

        if (date >= 0) {

            switch (request) {

                // Request id used for the newer-date row in onClick(View).
                case 0x0CCC: {

                    setDateValue(newerValue, date);
                    newerDate = date;
                    break;
                }

                // Request id used for the older-date row in onClick(View).
                case 0x0DDD: {

                    setDateValue(olderValue, date);
                    olderDate = date;
                    break;
                }
            }
        }

        busy.set(false);
    }

    /**
     * A null list leaves the selection unchanged; requestId is not checked because the type row is
     * the only caller of TypeFilterDialog here.
     */
    @Override
    public final void onTypesSelected(int requestId, List<FileIcons.FileCategory> types, boolean includeFolders) {

        if (null != types) {

            setTypeValue(typeValue, types, includeFolders);

            // Copies into the existing list instead of keeping a reference to the caller's list.
            fileTypes.clear();
            fileTypes.addAll(types);
            this.includeFolders = includeFolders;
        }

        busy.set(false);
    }

    /**
     * Returns true when a saved search exists, meaning a version number or the dataok marker is
     * stored. Categories are read from keys file0, file1, and so on up to the first missing index,
     * so the indices must stay contiguous.
     */
    public final boolean loadPreferences() {

        boolean loaded = false;

        SharedPreferences prefs = context.
                                         getSharedPreferences("db_find_parm_" + Integer.toString(dialogId), Context.MODE_PRIVATE);

        int version = prefs.getInt("version", 0);

        // version reads as 0 when the key is absent; such data is accepted only if dataok is set.
        if ((version != 0) || prefs.getBoolean("dataok", false)) {

            fileTypes.clear();
            int i = 0;

            for (;;) {

                String key = "file" + Integer.toString(i);

                if (!prefs.contains(key)) {

                    break;
                }

                int value = prefs.getInt(key, 0);

                // Version 0 stored the category codes shifted by 0x10000
                if (version == 0) {

                    // Example: stored 0x10003 becomes 3, while stored 5 goes negative and is
                    // replaced by 0x90000.
                    value -= 0x10000;

                    if (value < 0) {

                        value = 0x90000;
                    }
                }

                fileTypes.add(FileIcons.FileCategory.fromCode(value));
                ++i;
            }

            // Defaults match the unset conventions: empty text, no archive, sizes -1, dates 0.
            searchText.setText(prefs.getString("text", ""));
            archiveCheck.setChecked(prefs.getBoolean("arch", false));

            includeFolders = prefs.getBoolean("folder", false);

            greaterSize = prefs.getLong("greater", -1);
            lowerSize = prefs.getLong("lower", -1);

            newerDate = prefs.getLong("newer", 0);
            olderDate = prefs.getLong("older", 0);

            loaded = true;
        }

        return loaded;
    }

    /**
     * Clears first so file keys beyond the current count are removed; otherwise loadPreferences
     * would read stale categories after the list shrinks. Writing version 2 means the next load
     * skips the shift, and commit() writes synchronously.
     */
    public final void savePreferences() {

        SharedPreferences prefs = context.
                                         getSharedPreferences("db_find_parm_" + Integer.toString(dialogId), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();

        int i = 0;

        for (FileIcons.FileCategory val: fileTypes) {

            String key = "file" + Integer.toString(i);
            int value = FileIcons.FileCategory.getCode(val);

            editor.putInt(key, value);
            ++i;
        }

        editor.putString("text", searchText.getText().toString());
        editor.putBoolean("arch", archiveCheck.isChecked());

        editor.putBoolean("folder", includeFolders);

        editor.putLong("greater", greaterSize);
        editor.putLong("lower", lowerSize);

        editor.putLong("newer", newerDate);
        editor.putLong("older", olderDate);

        editor.putInt("version", 2);
        editor.commit();
    }

    /**
     * Size -1, sent by SizeDialog on Cancel, is ignored; 0, sent on Reset or OK at the slider's
     * bottom, is stored as -1 so unset is always -1 in the model. Example: Reset on the greater
     * row sets greaterSize to -1 and shows undefined. busy is cleared in every case.
     */
    @Override
    public final void onSizeChanged(int id, long size) {

        if (size >= 0) {

            switch (id) {

                // Request id used for the greater-size row.
                case 0x0AAA: {

                    greaterSize = (size > 0) ? size : -1;
                    setSizeValue(greaterValue, size);
                    break;
                }

                // Request id used for the lower-size row.
                case 0x0BBB: {

                    lowerSize = (size > 0) ? size : -1;
                    setSizeValue(lowerValue, size);
                    break;
                }
            }
        }

        busy.set(false);
    }

    /**
     * Removes the whole store, so the next dialog with this id starts from defaults.
     */
    public final void clearPreferences() {

        SharedPreferences prefs = context.
                                         getSharedPreferences("db_find_parm_" + Integer.toString(dialogId), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * Dismissal is reported the same way as Cancel.
     */
    @Override
    public final void onCancel(DialogInterface dlg) {

        onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public final void onClick(DialogInterface dlg, int button) {

        if (null != callback) {

            switch (button) {

                case DialogInterface.BUTTON_POSITIVE: {

                    // Criteria are saved only on Find; Cancel leaves the previously saved search
                    // in place.
                    savePreferences();
                    callback.onSearch(dialogId, new FileFilter(searchText.getText().toString(),
                                                              showArchive ? archiveCheck.isChecked() : false,
                                                              fileTypes,
                                                              includeFolders,
                                                              greaterSize, lowerSize,
                                                              newerDate, olderDate));
                    break;
                }

                case DialogInterface.BUTTON_NEUTRAL: {

                    // Reset forgets the stored criteria and reports no filter, like Cancel.
                    clearPreferences();
                    callback.onSearch(dialogId, null);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE: {

                    callback.onSearch(dialogId, null);
                    break;
                }
            }
        }
    }

    /**
     * The button, title and value of a row all open the same sub-dialog. getAndSet claims busy
     * atomically, so a second tap before the result arrives does nothing. The greater picker gets
     * lowerSize as its maximum and the lower picker gets greaterSize as its minimum, and
     * SizeDialog disables OK outside those bounds, so the range cannot be inverted.
     */
    @Override
    public final void onClick(View view) {

        if (!busy.getAndSet(true)) {

            if ((view == typeButton) || (view == typeTitle) || (view == typeValue)) {

                TypeFilterDialog.show(view.getContext(), R.string.search_type, fileTypes, includeFolders, this, 0);
            }
            else if ((view == greaterButton) || (view == greaterTitle) || (view == greaterValue)) {

                SizeDialog.show(view.getContext(), R.string.search_greater, greaterSize, 0, lowerSize, this, 0x0AAA);
            }
            else if ((view == lowerButton) || (view == lowerTitle) || (view == lowerValue)) {

                SizeDialog.show(view.getContext(), R.string.search_lower, lowerSize, greaterSize, 0, this, 0x0BBB);
            }
            else if ((view == newerButton) || (view == newerTitle) || (view == newerValue)) {

                // Dates are cross-wired the same way: the newer picker is passed olderDate and the
                // older picker newerDate.
                DateDialog.show(view.getContext(), R.string.search_newer, newerDate, 0, olderDate, this, 0x0CCC);
            }
            else if ((view == olderButton) || (view == olderTitle) || (view == olderValue)) {

                DateDialog.show(view.getContext(), R.string.search_older, olderDate, newerDate, 0, this, 0x0DDD);
            }
        }
    }
}
