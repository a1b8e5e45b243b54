/*
 * Renders one task row by inflating the task_item layout and showing a TaskAdapter state. A
 * current task gets a bold title and a visible progress bar. A completed or failed task gets a
 * success or failure icon, and an empty one shows nothing extra. The two icons are loaded once
 * into static fields shared by all rows.
 */
package best.app.forsharing.task;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

final class TaskItemView extends FrameLayout {

	/**
	 * Filled lazily by loadIcons and shared by every instance.
	 */
	private static Drawable okIcon = null, koIcon = null;

	private final TextView titleView;
	private final ImageView iconView;
	private final ProgressBar progressBar;

	public TaskItemView(Context context) {
		super(context);
		loadIcons();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.task_item, this);
		titleView = (TextView)findViewById(R.id.task_id_text);
		iconView = (ImageView)findViewById(R.id.task_id_ico);
		progressBar = (ProgressBar)findViewById(R.id.task_id_run);
	}

	public TaskItemView(Context context, String label) {
		this(context);
		titleView.setText(label);
	}

	public TaskItemView(Context context, String label, int state) {
		this(context, label);
		showState(state);
	}

	/**
	 * Class-level synchronization lets concurrent constructors load each icon once; a null result
	 * is tried again on the next construction.
	 */
	private static final synchronized void loadIcons() {
		if(okIcon == null)
			okIcon = ResourceHelper.getDrawable(R.drawable.task_ok);
		if(koIcon == null)
			koIcon = ResourceHelper.getDrawable(R.drawable.task_ko);
	}

	/**
	 * Only makes elements visible or bold and never hides them, so it gives the right output only
	 * on a freshly inflated row, as getView supplies.
	 */
	private final void showState(int state) {
		boolean statusCode = true;
		switch(state) {
		case TaskAdapter.STATE_EMPTY:
			// nothing to show
			break;
		case TaskAdapter.STATE_CURRENT:
			progressBar.setVisibility(View.VISIBLE);
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
			break;
		// Falls through to the completed case with statusCode false, so both share the icon code
		// and differ only in choosing koIcon; an unknown state shows nothing.
		case TaskAdapter.STATE_FAILED:
			statusCode = false;
			// no break here
		case TaskAdapter.STATE_COMPLETED:
			iconView.setImageDrawable(statusCode ? okIcon : koIcon);
			iconView.setVisibility(View.VISIBLE);
			break;
		}
	}
}
