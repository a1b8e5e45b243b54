package best.app.forsharing.pairing;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import best.app.forsharing.R;

import it.medieval.bluetooth.BluetoothDevice;

/**
 * Dialog for PIN acceptance
 */
final class PinPairingDialog extends PairingDialog implements TextWatcher {

    /**
     * Its watcher enables the OK button once the field is non-empty.
     */
    private final EditText pinField;

    /**
     * Set by attach(). Until then it is null and text changes do not toggle anything.
     */
    private Button confirmButton;

    protected PinPairingDialog(final BluetoothDevice device, final String name, final View layout, final int timeout) {
        super(device, name, layout, timeout);

        // Saving relevant information
        pinField = (EditText)layout.findViewById(R.id.pairing_id_PIN);
        pinField.addTextChangedListener(this);
    }

    /**
     * Confirm pairing with provided PIN.
     */
    @Override
    protected final void confirm() throws Throwable {

        // Sending back the PIN
        final String pin = pinField.getText().toString().trim();
        // Whitespace is trimmed before sending. The button state counts the raw text length, so
        // input of only spaces still enables it.
        device.pairWithPin(pin);
    }

    /**
     * android.R.id.button1 is the positive button. It starts disabled because the field is empty
     * when the dialog opens. This is synchronized with onTextChanged so confirmButton is seen
     * across calls.
     */
    @Override
    protected final synchronized void attach(final Dialog dialog) {
        if (dialog != null) {
            try {
                confirmButton = (Button)dialog.findViewById(android.R.id.button1);
                if (confirmButton != null) confirmButton.setEnabled(false);
            }
            catch (final Throwable t) {
            }
        }
    }

    /**
     * Implementing TextWatcher interface.
     *
     * @param text
     *        The text being changed in editable field.
     */
    @Override
    public final void afterTextChanged(final Editable text) {
    }

    /**
     * Implementing TextWatcher interface.
     *
     * @param text
     *        The text being changed in editable field.
     */
    @Override
    public final void beforeTextChanged(final CharSequence text, final int start, final int after, final int count) {
    }

    /**
     * Implementing TextWatcher interface.
     *
     * @param text
     *        The text being changed in editable field.
     */
    @Override
    public final synchronized void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        // Enabled exactly when the field holds at least one character, counted before trimming.
        if (confirmButton != null) {
            confirmButton.setEnabled(text.length() > 0);
        }
    }
}
