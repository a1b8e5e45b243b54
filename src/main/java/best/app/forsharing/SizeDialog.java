/*
 * Lets the user pick a byte size on a logarithmic slider, optionally limited by a minimum or
 * maximum, and reports it through SizeCallback under the caller's request id. Inputs are clamped
 * to 0..2 GiB, the slider maps to sizes through sliderToSize, and OK is enabled only while the
 * size is undefined or within the bounds. OK reports the size, Reset reports 0, and Cancel or
 * dismissal reports -1.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import best.app.forsharing.cache.FileUtils;

public final class SizeDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
                                                                                 SeekBar.OnSeekBarChangeListener {

    public interface SizeCallback {

        public void onSizeChanged(int id, long value);
    }

    final private View         view;
    final private SeekBar      seekBar;
    final private TextView     valueText;

    final private SizeCallback    callback;
    final private int             requestId;

    /**
     * Chosen size in bytes; 0 means undefined.
     */
    private long value;
    /**
     * Positive button, found only after the dialog is shown; null until then.
     */
    private Button okButton;

    /**
     * 0 means no limit in that direction.
     */
    final private long maxBound;
    final private long minBound;

    private SizeDialog(Context context, long value, long minBound, long maxBound,
                                                                     SizeCallback callback, int requestId) {

        super();

        // Everything is clamped to 0..0x80000000 (2 GiB), the slider's top end; a caller's -1 for
        // unset becomes 0.
        if (minBound < 0) {

            minBound = 0;
        }
        if (minBound > 0x80000000L) {

            minBound = 0x80000000L;
        }

        if (maxBound < 0) {

            maxBound = 0;
        }
        if (maxBound > 0x80000000L) {

            maxBound = 0x80000000L;
        }

        if (value < 0) {

            value = 0;
        }
        if (value > 0x80000000L) {

            value = 0x80000000L;
        }

        this.value = value;
        this.minBound = minBound;
        this.maxBound = maxBound;

        this.callback = callback;
        this.requestId = requestId;

        this.view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                                                    inflate(R.layout.size_dialog, null);

        this.seekBar = (SeekBar)view.findViewById(R.id.dialog_size_id_seek);

        this.valueText = (TextView)view.findViewById(R.id.dialog_size_id_text);

        seekBar.setMax(3000);
        // Initial progress comes from value, but value stays exact because onProgressChanged
        // ignores non-user changes.
        seekBar.setProgress((int)sizeToSlider(value));

        // The secondary progress marks one bound on the track, preferring minBound when both are
        // set.
        if (this.minBound > 0) {

            seekBar.setSecondaryProgress((int)sizeToSlider(this.minBound));
        }
        else if (this.maxBound > 0) {

            seekBar.setSecondaryProgress((int)sizeToSlider(this.maxBound));
        }

        seekBar.setOnSeekBarChangeListener(this);

        updateText();
    }

    /**
     * Finds the positive button (button1) in the shown dialog and applies the current enable
     * state; synchronized together with updateOkButton.
     */
    private synchronized void bindOkButton(Dialog dlg) {

        try {

            if (null != dlg) {

                okButton = (Button)dlg.findViewById(android.R.id.button1);
                updateOkButton();
            }
        }
        catch (Throwable th) {
        }
    }

    // Slider positions 0..3000 map logarithmically onto sizes up to 2 GiB
    private static final long sliderToSize(long slider) {

        long size;

        if (slider > 0) {

            if (slider >= 3000) {

                size = 0x80000000L;
            }
            else {

                // Computes 2 GiB × e^(14·(slider/3000 − 1)): slider 1500 gives e^−7 × 2 GiB, about
                // 1.96 million bytes, and slider 1 about 1,790 bytes.
                double dval = (double)slider / 3000.0f;

                dval -= 1.0f;
                dval *= 14;
                dval = Math.exp(dval);
                dval *= 0x80000000L;

                size = (long)dval;
            }
        }
        else {

            size = 0;
        }

        return size;
    }

    /**
     * Inverse of sliderToSize, truncated: about 1.96 million bytes maps back to about 1500; 2 GiB
     * and above give 3000, and 0 gives 0.
     */
    private static final long sizeToSlider(long size) {

        long slider;

        if (size > 0) {

            slider = (size >= 0x80000000L) ? 3000 : (long)((1 + Math.log((double)size / (double)0x80000000L) / 14) * 3000);
        }
        else {

            slider = 0;
        }

        return slider;
    }

    /**
     * Below 1024 bytes only the byte form is shown; from 1024 up the FileUtils size is followed by
     * the byte form in parentheses.
     */
    public static final String formatSize(long size) {

        String txt = (size >= 1024) ?
                         FileUtils.formatSize(size) + " (" + FileUtils.formatBytes(size) + ")" :
                             FileUtils.formatBytes(size);

        return txt;
    }

    private final void updateText() {

        if (value > 0) {

            valueText.setText(formatSize(value));
        }
        else {

            valueText.setText(R.string.common_undefined);
        }
    }

    /**
     * Enabled when the size is undefined, or when it satisfies every bound that is set. Example:
     * minBound 1,048,576 with value 500,000 disables OK.
     */
    private synchronized void updateOkButton() {

        if (null != okButton) {

            boolean enable = (value <= 0) || (
                ((minBound <= 0) || (value >= minBound)) &&
                     ((maxBound <= 0) || (value <= maxBound)));

            okButton.setEnabled(enable);
        }
    }

    public static final void show(Context context, int title, long value,
                                 long minBound, long maxBound, SizeCallback callback, int requestId) {

        SizeDialog dlg = new SizeDialog(context, value, minBound, maxBound, callback, requestId);

        AlertDialog.Builder dlgb = new AlertDialog.Builder(context);

        dlgb.setNegativeButton(R.string.common_cancel, dlg);
        dlgb.setNeutralButton(R.string.common_reset, dlg);
        dlgb.setPositiveButton(R.string.common_ok, dlg);
        dlgb.setOnCancelListener(dlg);
        dlgb.setIcon(R.drawable.icon_size);
        dlgb.setTitle(title);
        dlgb.setView(dlg.view);

        // Created and shown before bindOkButton, since the button is looked up in the shown
        // dialog.
        AlertDialog dlgx = dlgb.create();
        dlgx.show();
        dlg.bindOkButton(dlgx);
    }

    @Override
    public final void onCancel(DialogInterface dlg) {

        onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public final void onClick(DialogInterface dlg, int button) {

        if (null != callback) {

            switch (button) {

                case DialogInterface.BUTTON_POSITIVE: {

                    callback.onSizeChanged(requestId, value);
                    break;
                }

                case DialogInterface.BUTTON_NEUTRAL: {

                    callback.onSizeChanged(requestId, 0);
                    break;
                }

                // Any other button code is reported like Cancel.
                case DialogInterface.BUTTON_NEGATIVE:
                default: {

                    callback.onSizeChanged(requestId, -1);
                    break;
                }
            }
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags change value; programmatic progress changes leave it alone.
        if (fromUser) {

            value = sliderToSize(progress);
            updateText();
            updateOkButton();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }
}
