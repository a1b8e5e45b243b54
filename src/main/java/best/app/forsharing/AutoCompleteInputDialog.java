/*
 * Shows a text-input dialog whose field suggests MIME types as the user types, and reports the
 * entered text to an InputBoxDialog listener. The suggestion list comes from MimeTypeMap's private
 * extension map, read by reflection, with a wildcard form added for each top-level type. The
 * constructor attaches the adapter before show() sets the initial text and builds the dialog. One
 * instance handles both buttons and cancellation. OK passes the field's text on, and Cancel or
 * Back notifies the listener only if it is cancelable.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AutoCompleteInputDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
  private final AutoCompleteTextView autoCompleteView;
  private final InputBoxDialog.InputResultListener resultListener;
  
  @SuppressWarnings("unchecked")
  private AutoCompleteInputDialog(AutoCompleteTextView v, InputBoxDialog.InputResultListener l) {
    this.autoCompleteView = v;
    this.resultListener = l;
    
    /* Gather list of valid MIME types */
    String[] validMimeTypes = null;
    try {
      final Class<?> bmtm = Class.forName("android.webkit.MimeTypeMap");
      final Field etm = bmtm.getDeclaredField("mExtensionToMimeTypeMap");
      etm.setAccessible(true);
      final HashMap<String, String> bet = (HashMap<String, String>)etm.get(MimeTypeMap.getSingleton());
      // Many extensions map to the same type, so the values are collected into a set to drop
      // duplicates.
      final HashSet<String> valid = new HashSet<String>(bet.values());
      addWildcardTypes(valid);
      validMimeTypes = valid.toArray(new String[0]);
      // Sorted so the dropdown lists types alphabetically.
      Arrays.sort(validMimeTypes);
    } catch (final Throwable ignored) { }
    
    if (validMimeTypes != null) {
      final ArrayAdapter<String> adapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_dropdown_item_1line, validMimeTypes);
      // A threshold of 1 opens suggestions after the first typed character.
      v.setAdapter(adapter); v.setThreshold(1);
    }
  }
  
  /**
   * Callers must pass a value that is an Integer, taken as a string resource id, or a CharSequence
   * or null. Any other type fails the cast at the else branch before the dialog exists.
   */
  public static final void show(Context context, int title, int icon, int prompt, Object value, InputBoxDialog.InputResultListener listener) {
    final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View mainView = inflater.inflate(R.layout.inputbox_auto, null);
    final AutoCompleteTextView editView = (AutoCompleteTextView)mainView.findViewById(R.id.inputbox_id_value);
    final AutoCompleteInputDialog aciDialog = new AutoCompleteInputDialog(editView, listener);
    
    if (value instanceof Integer) {
      editView.setText(((Integer)value).intValue());
    } else {
      editView.setText((CharSequence)value);
    }
    final TextView promptSummary = (TextView)mainView.findViewById(R.id.inputbox_id_prompt);
    promptSummary.setText(prompt);
    // Selecting the whole prefilled text lets the first keystroke replace it.
    editView.selectAll();
    
    // If building or showing the dialog throws, nothing appears and the listener is never called.
    try {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setNegativeButton(R.string.common_cancel, aciDialog);
      builder.setPositiveButton(R.string.common_ok, aciDialog);
      builder.setOnCancelListener(aciDialog);
      builder.setTitle(title);
      builder.setIcon(icon);
      builder.setView(mainView);
      builder.show();
    } catch (final Throwable ignored) { }
  }
  
  /**
   * Cancelling with Back or a touch outside is handled like the negative button, so cancelable
   * listeners hear about it.
   */
  @Override public final void onCancel(DialogInterface dialog) {
    onClick(dialog, DialogInterface.BUTTON2);
  }
  
  @Override public final void onClick(DialogInterface dialog, int which) {
    // BUTTON1 and BUTTON2 are the legacy constants equal to the positive and negative buttons.
    if (which == DialogInterface.BUTTON1) {
      if (this.resultListener != null && this.autoCompleteView != null) {
        this.resultListener.onResult(this.autoCompleteView.getText().toString());
      }
    }
    if (which == DialogInterface.BUTTON2) {
      if (this.resultListener instanceof InputBoxDialog.CancelableInputListener) {
        ((InputBoxDialog.CancelableInputListener)this.resultListener).onInputCancelled();
      }
    }
  }
  
  private static final void addWildcardTypes(HashSet<String> mediaTypes) {
    final String[] mediaTypesAll = new HashSet<String>(mediaTypes).toArray(new String[0]);
    String mediaType; int slash;
    
    for (String item : mediaTypesAll) {
      slash = item.indexOf('/');
      // Entries with no slash get no wildcard.
      if (slash != -1) {
        mediaType = item.substring(0, slash + 1) + "*";
        mediaTypes.add(mediaType);
      }
    }
    mediaTypes.add("*/*");
  }
}
