/*
 * Shows one Bluetooth pairing dialog per device and forwards the user's answer to that device.
 * show picks a layout and a subclass from the pairing method and builds an AlertDialog with the
 * subclass as button and cancel listener. It then registers the dialog in a static table keyed by
 * device and lets the subclass attach to the shown dialog. Any button or cancel removes the table
 * entry; OK calls the subclass's confirm, while other outcomes only query the device. cancelDialog
 * closes a pending dialog for a device.
 */
package best.app.forsharing.pairing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import best.app.forsharing.DeviceCompat;
import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.WakeLockManager;
import best.app.forsharing.devices.DeviceIcons;

import it.medieval.bluetooth.BluetoothDevice;
import it.medieval.bluetooth.DeviceClass;

import java.util.Hashtable;

public abstract class PairingDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /**
     * An entry for a device blocks a second show for that device until a button or cancel removes
     * it.
     */
    private static final Hashtable < BluetoothDevice, AlertDialog > dialogs = new Hashtable < BluetoothDevice, AlertDialog >();

    protected final BluetoothDevice device;

    protected PairingDialog(final BluetoothDevice device, final String name, final View layout, final int timeout) {
        super();

        // Saving relevant information
        this.device = device;
    }

    /**
     * Must agree with createDialog on method values, because each subclass constructor looks up
     * its own views in this layout. Method 2 gets the confirmation layout and any other value gets
     * the PIN layout.
     */
    private static final int layoutFor(final int method) {
        switch (method) {
            // Passkey confirmation
            case 2:
                return R.layout.pairing_passkey_confirmation;
            default:
                return R.layout.pairing_pin;
        }
    }

    private static final PairingDialog createDialog(final int method, final BluetoothDevice device, final String name, final View layout, final int timeout) {
        switch (method) {
            // Passkey confirmation
            case 2:
                return new ConfirmPairingDialog(device, name, layout, timeout);
            default:
                return new PinPairingDialog(device, name, layout, timeout);
        }
    }

    public static final void show(final Context context, final BluetoothDevice device, final int method, final int timeout) {

        // Checking parameters and dialog showing
        if ((context != null) && (device != null) && (!isShowing(device))) {

            // Getting device information
            String name;
            DeviceClass cod;

            try {
                final String remote = device.readRemoteName(true);
                // Falls back to the cached name when the remote read yields null, and to the
                // localized unknown label when either call throws.
                name = (remote != null) ? remote : device.getName();
            }
            catch (final Throwable t) {
                name = ResourceHelper.getString(R.string.common_unknown);
            }
            // If the class cannot be read, a fixed fallback class is used so the icon lookup still
            // gets a value.
            try {
                cod = device.getDeviceClass(true);
            }
            catch (final Throwable t) {
                // Fallback device class
                cod = new DeviceClass(-16777216);
            }

            // Creating view associated with the dialog
            final View layout = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutFor(method), null);
            final PairingDialog auth = createDialog(method, device, name, layout, timeout);

            // Creating and showing pairing dialog
            try {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setIcon(DeviceIcons.iconFor(cod));
                builder.setNegativeButton(R.string.common_cancel, auth);
                builder.setPositiveButton(R.string.common_ok, auth);
                builder.setOnCancelListener(auth);
                builder.setTitle(name);
                builder.setView(layout);

                final AlertDialog dialog = builder.create();

                // Registered before show, so isShowing already sees this dialog. attach runs after
                // show because the positive button view only exists once the dialog has been
                // shown.
                PairingDialog.registerDialog(device, dialog);
                dialog.show();
                auth.attach(dialog);
            }
            catch (final Throwable t) {
            }

            // Temporary wakelock for showing dialog
            WakeLockManager.init(context);
            // The brief wake lock is taken even if building the dialog failed.
            WakeLockManager.acquireBriefly();
        }
    }

    private static final void registerDialog(final BluetoothDevice device, final AlertDialog dialog) {
        dialogs.put(device, dialog);
    }

    /**
     * Returns whether a dialog was registered for the device. Calling cancel fires onCancel, which
     * removes the entry.
     */
    public static final boolean cancelDialog(final BluetoothDevice device) {
        final AlertDialog dialog = findDialog(device);
        if (dialog != null) {
            try {
                dialog.cancel();
            }
            catch (final Throwable t) {
            }
        }
        return (dialog != null);
    }

    private static final boolean isShowing(final BluetoothDevice device) {
        return (findDialog(device) != null);
    }

    private static final AlertDialog findDialog(final BluetoothDevice device) {
        return dialogs.get(device);
    }

    private static final AlertDialog removeDialog(final BluetoothDevice device) {
        return dialogs.remove(device);
    }

    protected abstract void confirm() throws Throwable;

    protected abstract void attach(final Dialog dialog);

    /**
     * Implementing OnCancelListener interface.
     *
     * @param dialog
     *        The dialog which is canceled by user.
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // The entry is removed first, so a new show for this device is allowed even if the device
        // calls below throw.
        removeDialog(device);

        try {
            // Acts only on pre-Eclair devices or when the bond state reads 2; any exception from
            // the device is swallowed.
            if (DeviceCompat.isBeforeEclair() || (device.getBondState() == 2)) {
                device.isConnected();
                device.isAuthenticated();
            }
        }
        catch (final Throwable t) {
        }
    }

    /**
     * Implementing OnClickListener interface.
     *
     * @param dialog
     *        The dialog whose button was pressed.
     * @param button
     *        Code of pressed button (e.g. BUTTON_POSITIVE, BUTTON_NEGATIVE).
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int button) {
        removeDialog(device);

        try {
            if (DeviceCompat.isBeforeEclair() || (device.getBondState() == 2)) {

                // User pressed BUTTON_POSITIVE
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    confirm();
                }

                // User pressed BUTTON_NEGATIVE or something else
                else {
                    device.isAuthenticated();
                }
            }
        }
        catch (final Throwable t) {
        }
    }
}
