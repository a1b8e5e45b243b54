/*
 * Shows a modal dialog for choosing a fraction between two bounds, displayed as a percentage, with
 * a seek bar and minus/plus buttons. The seek bar's integer progress drives everything: any
 * change, whether from dragging, a tap or a held button, goes through onProgressChanged, which
 * recomputes value and refreshes the label. Holding a button starts a PercentRepeater thread that
 * posts step messages to an UpdateHandler, so the seek bar is only touched on the handler's
 * thread. The repeat ends on release, focus loss, a cancelled touch or the finger leaving the
 * button. OK, Reset and Cancel all report back through PercentCallback.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PercentDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
                                     View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener,
                                                 View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Receives the outcome: OK passes the chosen value with cancel false, Reset passes Float.NaN
     * with cancel false, and Cancel or dismissal passes the current value with cancel true.
     */
    public interface PercentCallback {
        public void apply(float value, boolean cancel);
    }

    // Repeats a +1/-1 step every 40 ms while a button is held down
    private final class PercentRepeater extends Thread {

        /**
         * Cleared by halt() from the UI side and polled by run(); atomic so the worker thread sees
         * the change without extra locking.
         */
        private final AtomicBoolean running;
        /**
         * True for the plus button and false for minus; selects the message code sent to the
         * handler.
         */
        private final boolean increment;

        public PercentRepeater(boolean increment) {

            this.increment = increment;
            this.running = new AtomicBoolean(true);
        }

        /**
         * Only asks the loop to stop: if this lands between the flag check and the post, one more
         * step can still be posted.
         */
        public final void halt() {

            running.set(false);
        }

        @Override
        public final void run() {

            while (running.get()) {

                try {

                    // Posts instead of touching the seek bar, because this runs on the repeater
                    // thread; at one step per 40 ms a hold moves about 25 steps per second, which
                    // is 2.5 percentage points with the 0.001 step set in the constructor.
                    handler.postDelta(increment);
                    Thread.sleep(40);
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Carries step requests from repeater threads to the thread the dialog was built on, where the
     * seek bar can be changed.
     */
    private final class UpdateHandler extends Handler {

        /**
         * Message.obtain takes a pooled message already targeted at this handler; what holds the
         * step code, and obj is not read by handleMessage.
         */
        protected final void postStep(int step, Object param) {

            Message m = Message.obtain(this);

            m.what = step;
            m.obj = param;

            sendMessage(m);
        }

        protected final void postDelta(boolean sign) {

            // Code 1 moves the bar up one position and code 2 moves it down one.
            postStep(sign ? 1 : 2, null);
        }

        @Override
        public final void handleMessage(Message msg) {

            // incrementProgressBy clamps at 0 and max and, on a real change, triggers
            // onProgressChanged, which updates value and the label.
            switch (msg.what) {

                case 1: {

                    seekBar.incrementProgressBy(1);
                    break;
                }

                case 2: {

                    seekBar.incrementProgressBy(-1);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Bounds of value; the seek bar spans exactly this range.
     */
    final private float         minValue;
    final private float         maxValue;

    /**
     * Change in value per seek-bar position.
     */
    final private float         stepSize;
    /**
     * Current choice; after any bar movement it equals minValue + progress * stepSize.
     */
    private float               value;

    final private PercentCallback  callback;

    final private UpdateHandler handler;
    final private View             view;
    final private SeekBar          seekBar;
    final private TextView         valueText;
    final private ImageButton      plusButton;
    final private ImageButton      minusButton;

    /**
     * Active repeat thread per button: index 0 for minus, 1 for plus, null when none is running.
     */
    final private PercentRepeater[] repeaters;

    /**
     * The value is a fraction: 0.255 is multiplied to 25.5 and shown as "25.5%", with one decimal
     * and the default locale's separator.
     */
    private final void updateText() {

        valueText.setText(String.format("%3.1f%%", value * 100));
    }

    private PercentDialog(Context context, float minValue, float maxValue, float value,
                                                                          PercentCallback callback) {

        super();

        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;

        // Clamps the starting value into [minValue, maxValue] so the initial progress falls on the
        // bar.
        if (this.value > maxValue) {

            this.value = maxValue;
        }

        if (this.value < minValue) {

            this.value = minValue;
        }

        this.callback = callback;

        repeaters = new PercentRepeater[2];

        // Created here, so it binds to the looper of the thread building the dialog; repeater
        // messages are delivered there.
        this.handler = new UpdateHandler();
        this.view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                                                     inflate(R.layout.percentage_dialog, null);

        this.seekBar = (SeekBar)view.findViewById(R.id.dialog_perc_id_seek);
        this.valueText = (TextView)view.findViewById(R.id.dialog_perc_id_txt_perc);
        this.plusButton = (ImageButton)view.findViewById(R.id.dialog_perc_id_btn_plus);
        this.minusButton = (ImageButton)view.findViewById(R.id.dialog_perc_id_btn_minus);

        // Each button gets click (single step), long-click (start repeat), touch and focus (stop
        // repeat) listeners.
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);

        plusButton.setOnLongClickListener(this);
        minusButton.setOnLongClickListener(this);

        plusButton.setOnTouchListener(this);
        minusButton.setOnTouchListener(this);

        plusButton.setOnFocusChangeListener(this);
        minusButton.setOnFocusChangeListener(this);

        // The bar gets 1000 positions per unit of range: with min 0 and max 1, steps is 1000 and
        // stepSize 0.001, so one position is 0.1 percent; for any non-zero range stepSize works
        // out to 0.001.
        float range = maxValue - minValue;
        float steps = 100 * range * 10;

        this.stepSize = range / steps;

        seekBar.setMax((int)steps);
        // Example: value 0.25 with min 0 gives progress 250; the cast truncates any remainder
        // smaller than one step.
        seekBar.setProgress((int)((this.value - minValue) / stepSize));
        // Because the listener is attached only after setProgress, the initial value is kept as
        // given instead of being recomputed from the truncated progress.
        seekBar.setOnSeekBarChangeListener(this);

        updateText();
    }

    /**
     * One instance listens to all three buttons and to cancellation; title is a string resource
     * id.
     */
    public static final void show(Context context, int title, float minValue, float maxValue,
                                                               float value, PercentCallback callback) {

        PercentDialog dlg = new PercentDialog(context, minValue, maxValue, value, callback);

        AlertDialog.Builder dlgb = new AlertDialog.Builder(context);

        dlgb.setNegativeButton(R.string.common_cancel, dlg);
        dlgb.setNeutralButton(R.string.common_reset, dlg);
        dlgb.setPositiveButton(R.string.common_ok, dlg);

        dlgb.setOnCancelListener(dlg);
        dlgb.setIcon(R.drawable.icon_percent);
        dlgb.setTitle(title);
        dlgb.setView(dlg.view);

        dlgb.show();
    }

    /**
     * Starts a worker for one direction; the caller stores it in repeaters so later events can
     * halt it.
     */
    public final PercentRepeater startRepeat(boolean increment) {

        PercentRepeater repeater = new PercentRepeater(increment);

        repeater.start();

        return repeater;
    }

    /**
     * Back key or an outside touch is reported the same way as Cancel.
     */
    @Override
    public final void onCancel(DialogInterface dlg) {

        onClick(dlg, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * With a null callback the dialog closes without reporting anything.
     */
    @Override
    public final void onClick(DialogInterface dlg, int button) {

        if (null != callback) {

            switch (button) {

                case DialogInterface.BUTTON_POSITIVE: {

                    callback.apply(value, false);
                    break;
                }

                case DialogInterface.BUTTON_NEUTRAL: {

                    callback.apply(Float.NaN, false);
                    break;
                }

                case DialogInterface.BUTTON_NEGATIVE: {

                    callback.apply(value, true);
                    break;
                }
            }
        }
    }

    /**
     * A plain tap steps once. After a long press has started a repeat, the release still arrives
     * as a click because onLongClick returns false, and that click stops the repeat instead of
     * adding a step.
     */
    @Override
    public final void onClick(View view) {

        int state;

        if (view == minusButton) {

            state = 0;
        }
        else if (view == plusButton) {

            state = 1;
        }
        else {

            return;
        }

        if (null == repeaters[state]) {

            seekBar.incrementProgressBy((state == 0) ? -1 : 1);
        }
        else {

            repeaters[state].halt();
            repeaters[state] = null;
        }
    }

    /**
     * Losing focus during a hold stops the repeat for that button.
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {

        int state;

        if (view == minusButton) {

            state = 0;
        }
        else if (view == plusButton) {

            state = 1;
        }
        else {

            return;
        }

        if (!hasFocus) {

            if (null != repeaters[state]) {

                repeaters[state].halt();
                repeaters[state] = null;
            }
        }
    }

    /**
     * Starts a repeat only if this button has none running; returning false keeps the click on
     * release, which ends the repeat.
     */
    @Override
    public final boolean onLongClick(View view) {

        int state;

        if (view == minusButton) {

            state = 0;
        }
        else if (view == plusButton) {

            state = 1;
        }
        else {

            return false;
        }

        if (null == repeaters[state]) {

            repeaters[state] = startRepeat(state != 0);
        }

        return false;
    }

    /**
     * Runs for user and programmatic changes alike, so button steps update value too. Example:
     * progress 333 with min 0 gives 0.333 and the text "33.3%".
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        value = minValue + progress * stepSize;
        updateText();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Stops a running repeat when the touch is cancelled or the finger moves outside the button,
     * using coordinates relative to the button; always returns false so click and long-click
     * detection still run.
     */
    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        int state;

        if (view == minusButton) {

            state = 0;
        }
        else if (view == plusButton) {

            state = 1;
        }
        else {

            return false;
        }

        if (null != repeaters[state]) {

            try {

                int x = (int)event.getX();
                int y = (int)event.getY();

                if ((event.getAction() == MotionEvent.ACTION_CANCEL) ||
                        ((event.getAction() == MotionEvent.ACTION_MOVE) && (
                             x < 0 || x > view.getWidth() ||
                             y < 0 || y > view.getHeight()))) {

                    repeaters[state].halt();
                    repeaters[state] = null;
                }
            }
            catch (Throwable th) {
            }
        }

        return false;
    }
}
