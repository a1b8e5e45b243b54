/*
 * Shows a single-line text-input dialog and reports the result through InputResultListener, or
 * onInputCancelled for cancelable listeners. show() inflates the view, sets the initial value and
 * selection, and builds the dialog with one instance handling the buttons, cancel, dismiss and the
 * Enter key. When the value is an FsEntry, a neutral button returns the value's string with a
 * leading dot added or removed, and the selection skips the extension. The soft keyboard is
 * requested by a handler message sent after the dialog is shown, and hidden on any dismissal.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.medieval.fs.core.FileName;
import it.medieval.fs.core.FsEntry;

public final class InputBoxDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener, View.OnKeyListener {
  public static interface InputResultListener {
    public void onResult(String result);
  }
  
  public static interface CancelableInputListener extends InputResultListener {
    public void onInputCancelled();
  }
  
  private final EditText editText;
  private final InputResultListener listener;
  private final InputMethodManager inputMethod;
  /**
   * Set only for FsEntry values. While null, the neutral-button branch does nothing.
   */
  private String originalText;
  /**
   * Assigned in show() so that onKey can dismiss the dialog. It stays null if building failed
   * first, which the try in onKey absorbs.
   */
  private AlertDialog dialog;
  
  /**
   * Sending the request as a message delays showSoftInput to a later looper pass, after show() has
   * returned. The code checked here must match the one used in show().
   */
  private static final class ShowKeyboardHandler extends Handler {
    @Override public final void handleMessage(Message msg) {
      if (msg.what == 987700) {
        ((InputBoxDialog)msg.obj).showKeyboard();
      }
    }
  }
  
  private final void showKeyboard() {
    if (this.inputMethod != null) {
      this.inputMethod.showSoftInput(this.editText, 0);
    }
  }
  
  private final void hideKeyboard() {
    if (this.inputMethod != null) {
      this.inputMethod.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
    }
  }
  
  private InputBoxDialog(Context context, EditText v, InputResultListener l) {
    this.editText = v;
    this.listener = l;
    this.editText.setOnKeyListener(this);
    this.inputMethod = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
  }
  
  @Override public final boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean retval = false;
    
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Enter on key-down acts as OK and closes the dialog. Returning true consumes the key so the
      // field does not handle it itself.
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
        onClick(null, DialogInterface.BUTTON1);
        try { dialog.dismiss(); } catch (final Throwable ignored) { }
        retval = true;
      }
    }
    
    return retval;
  }
  
  @Override public final void onClick(DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON1) {
      if (this.listener != null && this.editText != null) {
        this.listener.onResult(this.editText.getText().toString());
      }
    }
    if (which == DialogInterface.BUTTON2) {
      if (this.listener instanceof CancelableInputListener) {
        ((CancelableInputListener)this.listener).onInputCancelled();
      }
    }
    // The neutral button returns the toggled original text, not the edited field. Every leading
    // dot is stripped, e.g. "..notes" becomes "notes", and text with no leading dot gets one, e.g.
    // "notes" becomes ".notes".
    if (which == DialogInterface.BUTTON3) {
      if (this.listener != null && this.originalText != null) {
        String tv;
        
        if (this.originalText.startsWith(".")) {
          int c = 0; while (c < this.originalText.length() && this.originalText.charAt(c) == '.') { c++; }
          tv = this.originalText.substring(c);
        } else {
          tv = "." + this.originalText;
        }
        
        this.listener.onResult(tv);
      }
    }
  }
  
  @Override public final void onCancel(DialogInterface dialog) {
    onClick(dialog, DialogInterface.BUTTON2);
  }
  
  /**
   * Runs on every close path (OK, Cancel, Back or Enter), so the keyboard never outlives the
   * dialog.
   */
  @Override public final void onDismiss(DialogInterface dialog) {
    hideKeyboard();
  }
  
  public static final void show(Context context, int title, int icon, int prompt, Object value, InputResultListener listener) {
    show(context, title, icon, prompt, value, false, listener);
  }
  
  public static final void show(Context context, int title, int icon, int prompt, Object value, boolean pwd, InputResultListener listener) {
    final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View mainView = inflater.inflate(R.layout.inputbox, null);
    final EditText editView = (EditText)mainView.findViewById(R.id.inputbox_id_value);
    final InputBoxDialog iba = new InputBoxDialog(context, editView, listener);
    
    // An Integer is taken as a string resource id. Any other value is shown as its toString()
    // form.
    if (value instanceof Integer) {
      editView.setText(((Integer)value).intValue());
    } else {
      editView.setText(value != null ? value.toString() : null);
    }
    
    final TextView promptSummary = (TextView)mainView.findViewById(R.id.inputbox_id_prompt);
    promptSummary.setText(prompt);
    
    if (pwd) {
      editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    
    boolean hasNeutralButton = value instanceof FsEntry;
    
    if (hasNeutralButton) {
      final FsEntry entry = (FsEntry)value;
      if (entry.isFile()) {
        final FileName fn = entry.getFileName();
        final String fnc = fn.getExtension(false);
        final String fna = fn.toString();
        final int fncl = fnc.length();
        final int fnal = fna.length();
        // Selects everything except the extension, e.g. a 9-character name with a 3-character
        // extension selects the first 6 characters.
        final int fnnl = fnal - fncl;
        editView.setSelection(0, fnnl);
      } else {
        editView.selectAll();
      }
    } else {
      editView.selectAll();
    }
    
    try {
      final AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setNegativeButton(R.string.common_cancel, iba);
      builder.setPositiveButton(R.string.common_ok, iba);
      builder.setOnCancelListener(iba);
      builder.setTitle(title);
      builder.setIcon(icon);
      builder.setView(mainView);
      
      if (hasNeutralButton) {
        iba.originalText = value != null ? value.toString() : "";
        // The label reads unhide when the text already starts with a dot, and hide otherwise.
        builder.setNeutralButton(iba.originalText.startsWith(".") ? R.string.common_unhide : R.string.common_hide, iba);
      }
      
      // create() is used instead of show() so the dismiss listener can be attached to the dialog
      // itself.
      iba.dialog = builder.create();
      iba.dialog.setOnDismissListener(iba);
      
      final ShowKeyboardHandler skh = new ShowKeyboardHandler();
      final Message showKbMessage = skh.obtainMessage(987700, iba);
      iba.dialog.show();
      // A copy of the prepared message goes to the handler only after the dialog is showing.
      Message.obtain(showKbMessage).sendToTarget();
    } catch (final Throwable ignored) { }
  }
}
