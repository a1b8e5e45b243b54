/*
 * Lets the user browse to a folder and returns its path string through an
 * InputBoxDialog.InputResultListener. The constructor inflates the layout, builds a
 * FileBrowserBase with WorkerFactory.createPanel, wires list, create, bookmark and zoom controls,
 * registers an ItemReceiver and loads the first listing. enterEntry, goUp, navigateTo,
 * createFolder and refresh share one pattern: raise the busy flag, change state.location, reload
 * the adapter, show any error in a MessageBox, then call updateViews to refresh the path, empty
 * message and OK button. show() builds a non-cancelable AlertDialog whose positive click reports
 * the current path and whose negative click notifies a CancelableInputListener.
 */
package best.app.forsharing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import best.app.forsharing.files.ViewFile;

import it.medieval.fs.core.FilePath;
import it.medieval.fs.core.FsEntry;
import it.medieval.fs.core.FsSource;
import it.medieval.obex.filesystem.LocalFileProvider;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileChooserDialog implements 
								DialogInterface.OnClickListener,
								DialogInterface.OnKeyListener,
								ItemReceiver.BusyCheck,
								View.OnClickListener,
								AdapterView.OnItemClickListener {
	
	/**
	 * Only controls whether the OK button is relabelled and disabled at non-writable locations;
	 * show() adds the positive button either way.
	 */
	private final boolean withOkButton;
	private final Context context;
	private final View view;
	
	private final TextView pathView; 
	private final ViewFile fileList;
	private final TextView emptyView;
	
	private final ImageButton createButton;
	private final ImageButton bookmarkButton;
	
	/**
	 * Shared by every navigation method: location holds the current source and path, adapter the
	 * listing, history the saved list states and fileView the list view.
	 */
	private final FileBrowserBase state;
	
	private final InputBoxDialog.InputResultListener listener;

	private final ZoomControls zoomControls;
	private final ToggleButton zoomToggle;
	
	/**
	 * Registered in the constructor and unregistered only on a positive or negative click; the
	 * dialog is non-cancelable and onKey consumes back releases, so those clicks are the paths
	 * out.
	 */
	private final ItemReceiver history;
	/**
	 * Set true for the span of each navigation step and read through isBusy by the ItemReceiver
	 * built with this object.
	 */
	private final AtomicBoolean busy;
	
	/**
	 * Null until attachDialog runs; updateOkButton skips the OK part while it is null.
	 */
	private Button okButton;
	
	private FileChooserDialog(
			final Context context, 
			final FsSource workerSource,
			final FilePath startPath,
			final String preferenceId,
			final boolean useOkButton,
			final InputBoxDialog.InputResultListener resultListener) {

		
		this.withOkButton = useOkButton;
		this.context = context;
		this.listener = resultListener;
		this.busy = new AtomicBoolean();
		
		// View
		view = 
			((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.chooser_dialog, null);
		
		// File list & control buttons
		pathView		= (TextView)	view.findViewById(R.id.dialog_chooser_id_path);
		fileList		= (ViewFile)	view.findViewById(R.id.dialog_chooser_id_file);
		emptyView		= (TextView)	view.findViewById(R.id.dialog_chooser_id_empty);
		createButton	= (ImageButton)	view.findViewById(R.id.dialog_chooser_id_createf);
		bookmarkButton	= (ImageButton)	view.findViewById(R.id.dialog_chooser_id_bookmark);
		
		// State
		state = WorkerFactory.createPanel(
						context, fileList, workerSource, startPath,
						"sort_dialog", preferenceId);
		
		// Options
		
		fileList.restoreState("pref_dialog");
		
		fileList.setOnItemClickListener(this);
		createButton.setOnClickListener(this);
		bookmarkButton.setOnClickListener(this);
		
		state.adapter.setActive(false);
				
		// Turn off cache color hint
		
		for (View child : fileList.getViews()) {
			
			((AbsListView)child).setCacheColorHint(0x00000000);
		}
		
		// Zoom controls
		
		zoomControls = 
			(ZoomControls) view.findViewById(R.id.dialog_chooser_id_control_zoom);
		zoomToggle =	
			(ToggleButton) view.findViewById(R.id.dialog_chooser_id_button_zoom);
		
		// Runs after state is assigned, because updateZoomVisibility reads state.fileView.
		setupZoom();
		
		history = new ItemReceiver(state, this);
		history.register(context);
		
		updateZoomVisibility();
		
		refresh();
	}
	
	/**
	 * Writability of the current location drives both controls: the create-folder button and, when
	 * present, OK. A read-only location gets the file_info_writable and common_no strings as the
	 * OK label and a disabled button.
	 */
	private final synchronized void updateOkButton() {
		
		final boolean mode = state.location.isWritable();
		
		createButton.setEnabled(mode);
		
		// Update "OK" button (only if present)
		
		if (withOkButton) {
		
			if (okButton != null) {
				
				if (mode) {
					
					okButton.setText(R.string.common_ok);
					okButton.setEnabled(true);
				}
				else {
					
					okButton.setText(
							ResourceHelper.getString(R.string.file_info_writable) + " " + 
							ResourceHelper.getString(R.string.common_no));
					okButton.setEnabled(false);
				}
			}
		}
	}
				
	/**
	 * Called after the dialog is shown so android.R.id.button1 can be found; errors are swallowed
	 * and okButton then stays null.
	 */
	private final synchronized void attachDialog(final AlertDialog dialog) {
		
		try {
			if (dialog != null) {
	
				okButton = (Button) dialog.findViewById(android.R.id.button1);
				updateOkButton();
			}
		}
		catch (Throwable ex) {
			
			// ignore
		}
	}
	
	public static final void show(
						final Context context, 
						final int titleId,
						final int iconId,
						final FsSource workerSource,
						final FilePath startPath, 
						final String preferenceId,
						final boolean useOkButton,
						final InputBoxDialog.InputResultListener resultListener) {
	
		final FileChooserDialog dialog = new FileChooserDialog(
												context, 
												workerSource, 
												startPath,
												preferenceId,
												useOkButton, 
												resultListener);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setNegativeButton(R.string.common_cancel, dialog);
		builder.setPositiveButton(R.string.common_ok, dialog);
				
		builder.setOnKeyListener(dialog);
		builder.setCancelable(false);
		builder.setView(dialog.view);
		builder.setTitle(titleId);
		builder.setIcon(iconId);
		
		// builder.show() both creates and shows the dialog, so the OK button exists for
		// attachDialog.
		final AlertDialog shown = builder.show();
		dialog.attachDialog(shown);
		
		// A little custom enhancement
		
		try {
			// Looks up android.R.id.custom by reflection and stretches that frame to fill the
			// dialog; the empty view is hidden only when this succeeds, and any failure leaves the
			// default layout.
			final Field idCustom = 
				Class.forName( "android.R$id" ).getField( "custom" );
			
			idCustom.setAccessible(true);
			
			shown.findViewById(idCustom.getInt(null)).setLayoutParams(
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, 
						FrameLayout.LayoutParams.FILL_PARENT));
			
			dialog.emptyView.setVisibility(View.INVISIBLE);
		}
		catch (Throwable ex2) { /* ignore */ }
	}
	
	@Override
	public final boolean isBusy() {
		
		return busy.get();
	}
	
	/**
	 * Both closing buttons save list state and unregister the receiver before the result is
	 * delivered.
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		
		// Save settings
		
		if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEGATIVE) {
			
			fileList.saveState("pref_dialog");
			history.unregister(context);
		}
		
		if (which == DialogInterface.BUTTON_POSITIVE) {
			
			if (listener != null) {
		    	
		    	// The result is the current location's path as a string, even when the location is
		    	// not writable and OK was not disabled because withOkButton is false.
		    	listener.onResult(
		    			state.location.getPathCopy().toString());
		    }
		}
		
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			
			if (listener instanceof InputBoxDialog.CancelableInputListener) {
				
				((InputBoxDialog.CancelableInputListener)listener).onInputCancelled();
			}
		}
	}

	@Override
	public final void onClick(final View view) {
		
		// Create sub-folder
		
		if (view == createButton) {
			
			InputBoxDialog.show(
					context, 
					R.string.dialog_createf_title, 
					R.drawable.icon_createf, 
					R.string.dialog_createf_prompt, 
					R.string.dialog_createf_value, 
					new InputBoxDialog.InputResultListener() {
						@Override
						public final void onResult(String result) {
							
							createFolder(result);
						}
					});
		}
		
		// Show bookmarks menu
		
		if (view == bookmarkButton) {
			
			Bookmarks.showMenu(context, new InputBoxDialog.InputResultListener() {
				
				@Override
				public final void onResult(String result) {
					
					// A null result is ignored, and nothing happens when the local provider is
					// already current at the chosen path; otherwise the source switches to the
					// local provider first and then opens the path.
					if (result != null) {
						
						// Move to this place
						
						if (state.location.getCurrent() != LocalFileProvider.getInstance() ||
								!state.location.getPathCopy().equals(result)) {
			
							// Change worker source & path
							
							state.location.navigateTo(LocalFileProvider.getInstance());
							
							navigateTo(result);
						}
					}
				}
			});
		}
	}
	
	@Override
	public final void onItemClick(
			final AdapterView<?> parent, 
			final View v, 
			final int position,
			final long id) {
	
		final FsEntry entry;
					
		// Rows carry their FsEntry as the view tag; files are ignored and only directories are
		// entered.
		if ((entry = (FsEntry)v.getTag()) != null) {
			
			if (entry.isDirectory()) {
				
				enterEntry(entry);
			}
		}
	}
	
	/**
	 * The list state is pushed onto history before entering, so goUp can pop it and restore the
	 * parent's scroll position. Throwables are caught and updateViews swallows its own, so busy is
	 * always reset.
	 */
	private final void enterEntry(final FsEntry entry) {
		
		busy.set(true);
    	
		try {
			state.history.push(
					fileList.saveState());
			
			state.location.enter(entry.toString());
			
			state.adapter.reloadAll();
			state.adapter.notifyDataSetChanged();
			
			// Set selection
			
			fileList.setPreciseSelection(0);
		}
		catch (Throwable ex) {
			
			// Exceptions show their message; other throwables show toString, which also names the
			// class.
			MessageBox.showDialog(
					context, 
					ResourceHelper.getString(R.string.worker_enter_status),
					ex instanceof Exception ? ex.getMessage() : ex.toString(),
					R.drawable.mbox_error);
		}
		finally {
			
			updateViews();
		}
		
		busy.set(false);
	}
	
	/**
	 * Creates the folder through the current source, rereads the children, then reloads the
	 * adapter with the new name so selectEntry can highlight it.
	 */
	private final void createFolder(final String folderName) {
    	
    	busy.set(true);
    	
    	try {
    		state.location.getCurrent().createFolder(
    				state.location.getPathCopy(), 
    				folderName);
    		
    		state.location.reloadChildren();
			
			// The new name is passed to reloadItems and then selected. If positionOf cannot find it,
			// the selection stays where it was.
			state.adapter.reloadItems(folderName);
			state.adapter.notifyDataSetChanged();
    		
    		// Selection
			
			selectEntry(folderName);
    	}
    	catch (Throwable ex) {
    		
    		MessageBox.showDialog(
    				context, 
    				ResourceHelper.getString(R.string.worker_createpath_status),
					ex instanceof Exception ? ex.getMessage() : ex.toString(),
					R.drawable.mbox_error);
    	}
    	finally {
    		
    		updateViews();
    	}
    	
    	busy.set(false);
    }
    
    /**
     * Jumps to an arbitrary path, so saved history no longer matches the tree and is cleared,
     * leaving goUp to select the first item.
     */
    private final void navigateTo(final String folderName) {
    	
    	busy.set(true);
    	
    	try {
    		// Just seek to the new path
    		
    		state.location.open(folderName);
    		
    		state.adapter.reloadAll();
			state.adapter.notifyDataSetChanged();
    		
    		// Reset history and selection
    		
    		state.history.clear();
    		fileList.setPreciseSelection(0);
    	}
    	catch (Throwable ex) {
    		
    		MessageBox.showDialog(
    				context, 
    				ResourceHelper.getString(R.string.worker_enter_status),
    						ex instanceof Exception ? ex.getMessage() : ex.toString(),
    								R.drawable.mbox_error);
    	}
    	finally {
    		
    		updateViews();
    	}
    	
    	busy.set(false);
    }
    
    private final void refresh() {
    	
    	busy.set(true);
    	
    	try {
			state.location.reloadChildren();
			
			state.adapter.reloadAll();
			state.adapter.notifyDataSetChanged();
    	}
    	catch (Throwable ex) {
    		
    		MessageBox.showDialog(
    				context, 
    				ResourceHelper.getString(R.string.worker_refresh_status),
    						ex instanceof Exception ? ex.getMessage() : ex.toString(),
    								R.drawable.mbox_error);
    	}
    	finally {
    		
    		updateViews();
    	}
    	
    	busy.set(false);
    }
    
    /**
     * positionOf returns -1 when the name is not listed; the selection then stays unchanged.
     */
    private final void selectEntry(final String folderName) {
    	
    	if (folderName != null) {
    		
    		final int position = state.adapter.positionOf(folderName);
    		
    		if (position != -1) {
    		
    			state.fileView.setPreciseSelection(position);
    		}
    	}
    }
	
	/**
	 * Only the back key's release is consumed; every other key and the back press itself return
	 * false and go to default handling. A release first leaves zoom mode, otherwise goes up one
	 * level, and at the root it is consumed with no effect.
	 */
	@Override
	public final boolean onKey(
			final DialogInterface dialog, 
			final int keyCode, 
			final KeyEvent event) {
		
		boolean result = true;
		
		// Back key release
		
		if (keyCode == KeyEvent.KEYCODE_BACK && 
				event.getAction() == KeyEvent.ACTION_UP) {
			
			if (zoomToggle.getVisibility() == View.VISIBLE &&
					zoomToggle.isChecked()) {
				
				// Cancel zoom mode
				
				zoomToggle.setChecked(false);
			}
			else {
				
				// Back up into tree
				
				if (!state.location.isAtRoot()) {
					
					goUp();
				}
			}
		}
		else {
		
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Pops history only when an entry exists; with an empty history, as after navigateTo, the
	 * first item is selected instead.
	 */
	private final void goUp() {
		
		busy.set(true);
    	
		try {
			state.location.goUp();
			
			state.adapter.reloadAll();
			state.adapter.notifyDataSetChanged();
			
			if (state.history.isEmpty()) {
				
				// Seek to the first item
				
				fileList.setPreciseSelection(0);
			}
			else {
				
				// Restore browser state
				
				fileList.restoreState(
						state.popState());
			}
		}
		catch (Throwable ex) {
			
    		MessageBox.showDialog(
    				context, 
    				ResourceHelper.getString(R.string.worker_leave_status),
    				ex instanceof Exception ? ex.getMessage() : ex.toString(),
    				R.drawable.mbox_error);
		}
		finally {
			
			updateViews();
		}
		
		busy.set(false);
	}
    
    /**
     * Called from each navigation step's finally block; all errors here are swallowed so they
     * never replace the step's own error dialog.
     */
    private final void updateViews() {
    	
    	try {
	    	if (state.adapter.isEmpty()) {
				
				emptyView.setText(R.string.worker_empty_message);
			}
			else {
				
				emptyView.setText(null);
			}
			
	    	pathView.setText(state.location.getDisplayPath());
			pathView.setSelected(true);
			
			fileList.resetScroll();
			
			updateOkButton();
    	}
    	catch (Throwable ex2) {
    		
    		// ignore
    	}
    }
	
	/**
	 * Zoom in steps by -1 and zoom out by +1. After isPositionChecked accepts a level, each button is
	 * disabled at its bound. With min 0 and level 1, zoom in gives 0 and disables zoom in. If
	 * isPositionChecked refuses, both buttons are left unchanged.
	 */
	private final class ZoomClickListener implements View.OnClickListener {
		
    	private final int step;
    	
    	public ZoomClickListener(final int step) {
    		
    		this.step = step;
    	}
    	
    	@Override
    	public final void onClick(final View view) {
    		
    		final FileBrowserBase state;
    		final ViewFile fileView;
    		final int initial;
    		final int calculated;
    		
    		if ((state = FileChooserDialog.this.state) != null) {
    			
    			fileView = state.fileView;
    			// The level is reread from fileView on every click, so both listeners stay
    			// consistent with each other and with updateZoomVisibility.
    			initial = fileView.getZoomLevel();
    			
    			// Calculate new level
    			
    			calculated = initial + step;
    			
    			// Change zoom
    			
    			if (fileView.isPositionChecked(calculated)) {
    				
    				zoomControls.setIsZoomInEnabled(calculated > fileView.getColumnCount());
    				zoomControls.setIsZoomOutEnabled(calculated < fileView.getRowCount());
    			}
    		}
    	}
    }
	
    /**
     * Zoom in steps by -1 and zoom out by +1; toggling the switch only changes visibility through
     * updateZoomVisibility.
     */
    private final void setupZoom() {
    	
    	// Setup zoom controls
    	
    	zoomControls.setOnZoomInClickListener(new ZoomClickListener(-1));
    	zoomControls.setOnZoomOutClickListener(new ZoomClickListener(+1));
    	
    	zoomToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
			@Override
			public final void onCheckedChanged(
					CompoundButton button,
					boolean isChecked) {
				
				updateZoomVisibility();
			}
		});
    }
    
    /**
     * Zoom controls are shown only while the toggle is checked, while the toggle itself is always
     * visible; when shown, the button states are recomputed with the same bounds ZoomClickListener
     * uses.
     */
    private final void updateZoomVisibility() {
		
		final boolean visible;
		final int zoomLevel;
		final ViewFile view;
		
		// Zoom buttons
		
		if (zoomToggle.isChecked()) {
			
			zoomControls.setVisibility(View.VISIBLE);
			visible = true;
		}
		else {
			
			zoomControls.setVisibility(View.GONE);
			visible = false;
		}
		zoomToggle.setVisibility(View.VISIBLE);
		
		// Fix zoom buttons
		
		if (visible && (view = state.fileView) != null) {
				
			zoomLevel = view.getZoomLevel();
			zoomControls.setIsZoomInEnabled(zoomLevel > view.getColumnCount());
			zoomControls.setIsZoomOutEnabled(zoomLevel < view.getRowCount());
		}
	}
	
}
