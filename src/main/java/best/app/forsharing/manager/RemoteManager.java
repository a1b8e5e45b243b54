/*
 * Switches one screen area among four full-size children, created in both constructors in a fixed
 * order: device list (index 0), task list (1), file view (2) and a centered message text (3)
 * showing bt_disabled. showDisabled jumps to the message and remembers where it came from;
 * restoreView goes back there and then forgets it. The hard-coded index 3 depends on the addView
 * order.
 */
package best.app.forsharing.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import best.app.forsharing.R;
import best.app.forsharing.devices.ViewDeviceList;
import best.app.forsharing.files.ViewFile;
import best.app.forsharing.task.ViewTaskList;

public final class RemoteManager extends ViewAnimator
	{
	// ======================================================================
	// FIELDS
	// ======================================================================
	
	public final ViewDeviceList deviceList;
	/**
	 * Public and final so other code can reach the child views directly; each one is created once,
	 * in the constructor.
	 */
	public final ViewFile fileView;
	public final ViewTaskList taskList;
	public final TextView messageView;
	
	/**
	 * Index to return to after the message; it starts at 0, the device list, and restoreView
	 * resets it to 0.
	 */
	private int previousChild;
	
	// ======================================================================
	// CONSTRUCTORS
	// ======================================================================

	public RemoteManager(final Context context, final AttributeSet attrs)
		{
		// Used when inflated from XML; it sets up the same children as the code-only constructor.
		super(context, attrs);
		
		// Create views
		this.deviceList = new ViewDeviceList(context);
		this.deviceList.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		this.taskList = new ViewTaskList(context);
		this.taskList.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		this.fileView = new ViewFile(context);
		this.fileView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		this.messageView = new TextView(context);
		this.messageView.setGravity(Gravity.CENTER);
		this.messageView.setText(R.string.bt_disabled);
		this.messageView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Add to layout
		this.addView(this.deviceList);
		// The addView order fixes the child indices, so reordering these calls would make
		// showDisabled show the wrong child.
		this.addView(this.taskList);
		this.addView(this.fileView);
		this.addView(this.messageView);
		}
	
	public RemoteManager(final Context context)
		{
		// Code-only constructor; it builds the same four children in the same order as the XML
		// constructor.
		super(context);
		
		// Create views
		this.deviceList = new ViewDeviceList(context);
		this.deviceList.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		this.taskList = new ViewTaskList(context);
		this.taskList.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		this.fileView = new ViewFile(context);
		this.fileView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		this.messageView = new TextView(context);
		this.messageView.setGravity(Gravity.CENTER);
		this.messageView.setText(R.string.bt_disabled);
		this.messageView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Add to layout
		this.addView(this.deviceList);
		this.addView(this.taskList);
		this.addView(this.fileView);
		this.addView(this.messageView);
		}
	
	// ======================================================================
	// METHODS
	// ======================================================================

	public final void showDisabled()
		{
		// Store previous view
		final int child = this.getDisplayedChild();
		// Staying on 3 keeps the first saved child: from the file view (2), showDisabled stores 2,
		// and a second call still leaves 2.
		if (child != 3) this.previousChild = child;
		
		// Show message
		this.setDisplayedChild(3);
		// Requests a redraw after the displayed child changes.
		this.invalidate();
		}
	
	public final void restoreView()
		{
		// Restore view
		this.setDisplayedChild(this.previousChild);
		this.invalidate();
		// After a restore, another restoreView with no showDisabled before it goes to the device
		// list (0).
		this.previousChild = 0;
		}

	/**
	 * messageView is public, so other code may change its text; this puts the bt_disabled string
	 * back.
	 */
	public final void resetDisabledText()
		{
		// Reset text
		if (this.messageView != null)
			this.messageView.setText(R.string.bt_disabled);
		}
	}

// EOF
