/*
 * Pairing dialog for the confirmation method: it shows the device name and timeout in a message
 * and, on OK, marks the device authorized.
 */
package best.app.forsharing.pairing;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.BluetoothUtils;

final class ConfirmPairingDialog extends PairingDialog {

    protected ConfirmPairingDialog(final BluetoothDevice device, final String name, final View layout, final int timeout) {
        super(device, name, layout, timeout);

        // Setting confirmation message in dialog TextView
        final TextView message = (TextView)layout.findViewById(R.id.pairing_id_confirmation);
        final String text;
        // The message format is chosen by whether the timeout is valid. Both formats receive the
        // name and timeout, and the result is parsed as HTML.
        if (BluetoothUtils.isValidTimeout(timeout)) {
            text = String.format(ResourceHelper.getString(R.string.pairing_label_confirm_with), name, timeout);
        }
        else {
            text = String.format(ResourceHelper.getString(R.string.pairing_label_confirm_wout), name, timeout);
        }
        message.setText(Html.fromHtml(text));
    }

    /**
     * Confirm pairing.
     */
    @Override
    protected final void confirm() throws Throwable {

        // Accepting the pairing request
        device.setAuthorized(true);
    }

    /**
     * No setup is needed here, so OK stays enabled, unlike the PIN dialog, which disables it until
     * text is entered.
     */
    @Override
    protected final synchronized void attach(final Dialog dialog) {
    }
}
