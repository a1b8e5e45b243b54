/*
 * Shows a date-picking AlertDialog whose OK button is enabled only while the picked day lies
 * inside optional bounds, and reports the outcome through DateSelectionListener. The constructor
 * seeds two midnight-cleared Calendars and wires the DatePicker back to onDateChanged. show()
 * builds the dialog with this object as every button and cancel listener, then attachDialog takes
 * the OK button from the shown dialog. Each date change rewrites selectedDate, the title's day
 * delta and the OK state; clicks report reset as 0, cancel as -1 and OK as the picked day's
 * midnight millis.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import best.app.forsharing.cache.FileUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A dialog window to select a date, with restrictions
 */

public final class DateDialog implements			
			DialogInterface.OnCancelListener,
			DialogInterface.OnClickListener,
			DatePicker.OnDateChangedListener {
	
	/**
	 * Inclusive bounds in epoch millis, where 0 means no bound; they are compared against the
	 * picked day's local midnight, so a minDate of 10:00 on some day makes that day itself
	 * unselectable.
	 */
	private final long minDate;
	private final long maxDate;
	
	private final DateSelectionListener callback;
	private final int requestCode;
	
	private final String title;
	private final View view;
	
	
	/**
	 * startDate is today's midnight and selectedDate the picked day's midnight; getDifference
	 * subtracts them to get the title's day delta.
	 */
	private final Calendar startDate;
	private final Calendar selectedDate;
	
	/**
	 * Both stay null until attachDialog runs, and updateOkEnabled and updateTitle do nothing
	 * before that.
	 */
	private Button okButton;
	private AlertDialog dialog;
	
	private final DatePicker datePicker;
	
	/**
	 * Listener for date selection result. 
	 *
	 */
	
	public static interface DateSelectionListener {
		
		/**
		 * Returns the selected date or zero for no date<br>
		 * Cancelling dialog will return -1L
		 */
		
		public void onDateSelected(final int requestCode, final long timeMillis);
	}
	
	/**
	 * The date counts from its own local midnight. Example: a date tomorrow at 09:00 is 1 day
	 * away, so date_next_1 is used; yesterday at 15:00 gives date_prev_1.
	 */
	public static final String formatDateWithDelta(final long date) {

		final Calendar day = Calendar.getInstance();
		day.setTimeInMillis(date);
		clearTime(day);
		return 
			DateFormat.getDateInstance(DateFormat.LONG).format(new Date(date)) + 
			" (" + describeDays(day.getTimeInMillis() - today()) + ")";
	}
	
	private final synchronized void updateOkEnabled() {
		
		final long value;
		
		// Enable or disable "OK" button
		
		if (okButton != null) {
			
			// Example: minDate 0 and maxDate at today's midnight enable OK for today and every
			// earlier day, and disable it from tomorrow on.
			value = selectedDate.getTimeInMillis();
			
			okButton.setEnabled(
				(minDate == 0L || value >= minDate) &&
				(maxDate == 0L || value <= maxDate));
		}
	}
	
	/**
	 * Runs after show() so android.R.id.button1, the positive button, exists; any failure is
	 * swallowed, leaving okButton null, OK in its default state and the title unchanged.
	 */
	private final synchronized void attachDialog(final AlertDialog alertDialog) {
		
		try {
			if (alertDialog != null) {
	
				okButton = (Button) alertDialog.findViewById(android.R.id.button1);
				dialog = alertDialog;
				// true appends the same FileUtils.defaultSpaces() suffix show() gave the initial
				// title; updates from onDateChanged pass false and drop it.
				updateTitle(true); // with spaces
				updateOkEnabled();
			}
		}
		catch (Throwable ex) {
			
			// ignore
		}
	}
	
	private DateDialog(
			final Context context, 
			final int titleId,
			final long currentDate,
			final long minDate,
			final long maxDate,
			final DateSelectionListener callback,
			final int requestCode) {
		
		this.minDate = minDate;
		this.maxDate = maxDate;
		this.callback = callback;
		this.requestCode = requestCode;
		
		// Title
		
		this.title = 
			ResourceHelper.getString(titleId) + "\n";
		
		// Both start at the current instant; clearing comes after the optional setTimeInMillis so
		// both end at a local midnight, and currentDate 0 leaves today preselected.
		startDate = Calendar.getInstance();
		selectedDate = Calendar.getInstance();
		
		// Preselect the given date, if any
		
		if (currentDate != 0L) {
			
			selectedDate.setTimeInMillis(currentDate);
		}
		
		clearTime(startDate);
		clearTime(selectedDate);
		
		// Inflate view
		
		view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.date_dialog, null);
		
		// Get views
		
		datePicker = (DatePicker) view.findViewById(R.id.dialog_date_id_date);
		
		// Calendar months are 0-based like DatePicker's, so the fields pass straight through;
		// passing this routes every later change to onDateChanged.
		datePicker.init(
				selectedDate.get(Calendar.YEAR), 
				selectedDate.get(Calendar.MONTH), 
				selectedDate.get(Calendar.DAY_OF_MONTH), 
				this);
	}
	
	/**
	 * Show dialog
	 * @param context
	 * @param currentDate current value (zero for none)
	 */
	
	public static final void show(
				final Context context, 
				final int titleId,
				final long currentDate,
				final long minDate,
				final long maxDate,
				final DateSelectionListener callback,
				final int requestCode) {
		
		final DateDialog dateDialog;
		final AlertDialog.Builder builder;
		final AlertDialog dialog;
		
		dateDialog = 
			new DateDialog(
					context, 
					titleId,
					currentDate,
					minDate, 
					maxDate,
					callback,
					requestCode);
		
		builder = new AlertDialog.Builder(context);
		
		builder.setNegativeButton(R.string.common_cancel, dateDialog);
		builder.setNeutralButton(R.string.common_reset, dateDialog);
		builder.setPositiveButton(R.string.common_ok, dateDialog);
		
		builder.setOnCancelListener(dateDialog);
		builder.setTitle(
				dateDialog.title + 
					FileUtils.defaultSpaces());
		
		builder.setIcon(R.drawable.icon_date);
		builder.setView(
				dateDialog.view);
		
		dialog = builder.create();
		dialog.show();
		dateDialog.attachDialog(dialog);
	}
	
	private static final void clearTime(final Calendar date) {
		
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}
	
	private final synchronized void updateTitle(final boolean withSpaces) {
		
		if (dialog != null) {
			
			if (withSpaces) {
			
				dialog.setTitle(
					title + 
					describeDays(getDifference()) + 
					FileUtils.defaultSpaces());
			}
			else {
				
				dialog.setTitle(
					title + 
					describeDays(getDifference()));
			}
		}
	}
	
	private final long getDifference() {
		
		return selectedDate.getTimeInMillis() - startDate.getTimeInMillis();
	}
	
	private static final long today() {
		
		final Calendar today;
		
		today = Calendar.getInstance();
		
		clearTime(today);
		
		return today.getTimeInMillis();
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		
		// Reuses the negative branch, so a dismissal reports -1 exactly like the cancel button.
		onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	}

	@Override
	public final void onClick(
			final DialogInterface dialog, 
			final int which) {
		
		if (callback != null) {
			
			switch (which) {
			
				case DialogInterface.BUTTON_NEUTRAL:
					
					callback.onDateSelected(
							requestCode, 
							0L); // no date
					break;
				
				case DialogInterface.BUTTON_NEGATIVE:
					
					callback.onDateSelected(
							requestCode, 
							-1L); // cancel
					break;
				
				case DialogInterface.BUTTON_POSITIVE:
					
					callback.onDateSelected(
							requestCode, 
							selectedDate.getTimeInMillis());
					break;
							
				default:
					break;
			}
		}
	}
	
	/**
	 * Integer division truncates toward zero: diff 172800000 gives 2 and date_next_X formatted
	 * with 2, while -86400000 gives -1 and date_prev_1; past counts are negated so the text always
	 * receives a positive number.
	 */
	private static final String describeDays(final long diff) {
		
		final long days;
		
		days = diff / 86400000L; // in days
		
		if (days == 0) {
			
			return ResourceHelper.getString(R.string.date_today);
		}
		else if (days > 0) {
			
			return 
				String.format(
					ResourceHelper.getString(days == 1 ? 
						R.string.date_next_1 : 
						R.string.date_next_X),
					days);
		}
		else {

			return 
				String.format(
					ResourceHelper.getString(days == -1 ? 
						R.string.date_prev_1 : 
						R.string.date_prev_X),
					-days);
		}
		
		
	}

	@Override
	public final void onDateChanged(
			final DatePicker view, 
			final int year,
			final int monthOfYear, 
			final int dayOfMonth) {
		
		// set(year, month, day) leaves the time fields untouched; they are already zero, so
		// selectedDate stays at midnight.
		selectedDate.set(
				year, 
				monthOfYear, 
				dayOfMonth);
		
		updateTitle(false);
		updateOkEnabled();
	}

}
