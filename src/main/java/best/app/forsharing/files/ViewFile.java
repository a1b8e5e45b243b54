/*
 * Hosts a list view and a grid view of files as the two children of a ViewAnimator and forwards
 * each FileGridView call to whichever one the current ViewMode selects. The views array is indexed
 * by ViewMode ordinal and currentIndex mirrors viewMode, so a delegate lookup is one array read.
 * Switching modes moves the adapter and the first visible position across to the newly shown
 * child. The mode plus zoom level can be written to and read back from a named SharedPreferences
 * file.
 */
package best.app.forsharing.files;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ViewAnimator;

import best.app.forsharing.R;
import best.app.forsharing.thumbnails.ThumbnailCache;

public final class ViewFile extends ViewAnimator implements FileGridView
{
	public enum ViewMode
	{
		List,
		Grid;
	}
	
	private final ViewFileList listView;
	private final ViewFileGrid gridView;
	
	private final FileGridView[] views;
	/**
	 * Per-mode flags, all true at construction, changed by setModeEnabled and read by
	 * isCurrentModeEnabled.
	 */
	private final boolean[] modeEnabled;
	
	/**
	 * Kept so setViewMode can attach the same adapter to the view it switches to.
	 */
	private ListAdapter lastAdapter;
	private ViewMode viewMode = ViewMode.List;
	/**
	 * Declared after viewMode so it starts as that field's ordinal, 0 for List.
	 */
	private int currentIndex = this.viewMode.ordinal();
	
	public ViewFile(final Context context)
	{
		super(context);
		
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_file, this);
		
		// The inflated layout must supply both ids with these exact types, and the displayed-child
		// index of each must equal its ordinal because setViewMode shows a child by ordinal.
		this.listView = (ViewFileList) this.findViewById(R.id.view_file_id_list);
		this.gridView = (ViewFileGrid) this.findViewById(R.id.view_file_id_grid);
		
		this.views = new FileGridView[ViewMode.values().length];
		
		this.views[ViewMode.List.ordinal()] = this.listView;
		this.views[ViewMode.Grid.ordinal()] = this.gridView;
		
		this.modeEnabled = new boolean[ViewMode.values().length];
		
		this.modeEnabled[ViewMode.List.ordinal()] = true;
		this.modeEnabled[ViewMode.Grid.ordinal()] = true;
	}
	
	public ViewFile(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_file, this);
		
		this.listView = (ViewFileList) this.findViewById(R.id.view_file_id_list);
		this.gridView = (ViewFileGrid) this.findViewById(R.id.view_file_id_grid);
		
		this.views = new FileGridView[ViewMode.values().length];
		
		this.views[ViewMode.List.ordinal()] = this.listView;
		this.views[ViewMode.Grid.ordinal()] = this.gridView;
		
		this.modeEnabled = new boolean[ViewMode.values().length];
		
		this.modeEnabled[ViewMode.List.ordinal()] = true;
		this.modeEnabled[ViewMode.Grid.ordinal()] = true;
	}
	
	/**
	 * Releases the thumbnail bitmap held by each on-screen child of the given list or grid.
	 */
	private static final void recycleChildren(final AbsListView view)
	{
		for (int i = 0; i < view.getChildCount(); i++)
		{
			ThumbnailCache.removeBitmap(view.getChildAt(i));
		}
	}
	
	@Override
	public final int getColumnCount()
	{
		return this.getCurrentGridView().getColumnCount();
	}
	
	@Override
	public final synchronized void restoreState(final Parcelable state)
	{
		this.views[this.currentIndex].restoreState(state);
	}
	
	public final synchronized void setModeEnabled(final ViewMode viewMode, final boolean value)
	{
		if (viewMode != null)
		{
			this.modeEnabled[viewMode.ordinal()] = value;
		}
	}
	
	@Override
	public final boolean isPositionChecked(final int position)
	{
		return this.getCurrentGridView().isPositionChecked(position);
	}
	
	public final boolean containsView(final View view)
	{
		boolean result = false;
		
		for (final FileGridView item : this.views)
		{
			// Identity comparison, so only the two hosted child views match.
			if (item == view)
			{
				result = true;
				
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public final boolean isItemView(final Object object)
	{
		return this.getCurrentGridView().isItemView(object);
	}
	
	public final boolean restoreState(final String fileName)
	{
		boolean success = false;
		
		if (fileName != null)
		{
			final int length = fileName.length();
			
			try
			{
				if (length > 0)
				{
					final SharedPreferences preferences = this.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
					
					if (preferences.contains("zoom") && preferences.contains("mode"))
					{
						final int mode = preferences.getInt("mode", ViewMode.List.ordinal());
						int level = preferences.getInt("zoom", -1);
						
						// A missing "vers" key reads as version 0. For version 0 in List mode the
						// level becomes -1, below every child's lower bound, so isPositionChecked
						// leaves the zoom as is; in Grid mode case 0 falls through to default and
						// the stored column count is kept.
						switch (preferences.getInt("vers", 0))
						{
							case 0:
							{
								if (mode == ViewMode.List.ordinal()) // Version 0 files in List mode do not restore the zoom level.
								{
									level = -1;
									
									break;
								}
							}
							default:
							{
								break;
							}
						}
						
						final ViewMode[] array = ViewMode.values();
						
						// Stored mode ordinals outside the enum leave the view untouched and make
						// the call return false.
						if ((mode >= 0) && (mode < array.length))
						{
							// The mode is switched first so that isPositionChecked, which on the
							// child views sets the zoom level, reaches the newly shown view; a
							// level outside its range is ignored.
							this.setViewMode(array[mode]);
							
							this.isPositionChecked(level);
							
							success = true;
						}
					}
				}
			}
			catch (Throwable t)
			{
			}
		}
		
		return success;
	}
	
	@Override
	public final int getRowCount()
	{
		return this.getCurrentGridView().getRowCount();
	}
	
	/**
	 * Stores the view mode and zoom level; commit() writes synchronously.
	 */
	public final boolean saveState(final String fileName)
	{
		boolean success = false;
		
		if ((fileName != null) && (fileName.length() > 0))
		{
			try
			{
				final SharedPreferences.Editor editor = this.getContext().getSharedPreferences(fileName, Context.MODE_PRIVATE).edit();
				
				final int level;
				final int mode;
				
				// Zoom and mode are read together under the lock so they describe the same child
				// even if the mode changes concurrently.
				synchronized (this)
				{
					level = this.getZoomLevel();
					mode = this.currentIndex;
				}
				
				editor.putInt("vers", 1); // Format version, checked by restoreState(String).
				
				editor.putInt("mode", mode);
				editor.putInt("zoom", level);
				
				editor.commit();
				
				return true;
			}
			catch (Throwable t)
			{
			}
		}
		
		return success;
	}
	
	@Override
	public final synchronized boolean isSelectionMode()
	{
		return this.views[this.currentIndex].isSelectionMode();
	}
	
	@Override
	public final synchronized Parcelable saveState()
	{
		return this.views[this.currentIndex].saveState();
	}
	
	@Override
	public final void resetScroll()
	{
		this.getCurrentGridView().resetScroll();
	}
	
	public final synchronized boolean isCurrentModeEnabled()
	{
		return this.modeEnabled[this.currentIndex];
	}
	
	@Override
	public final int getZoomLevel()
	{
		return this.getCurrentGridView().getZoomLevel();
	}
	
	public final void recycleViews()
	{
		// Recycles thumbnails in both children, the hidden one as well as the shown one.
		for (final View child : this.getViews())
		{
			ViewFile.recycleChildren((AbsListView) child);
		}
	}
	
	@Override
	public final synchronized void setAdapter(final ListAdapter adapter)
	{
		this.lastAdapter = adapter;
		
		this.views[this.currentIndex].setAdapter(adapter);
	}
	
	@Override
	public final void setMex(final int mex)
	{
		for (final FileGridView view : this.views)
		{
			view.setMex(mex);
		}
	}
	
	@Override
	public final void setOnItemClickListener(final AdapterView.OnItemClickListener listener)
	{
		for (final FileGridView view : this.views)
		{
			view.setOnItemClickListener(listener);
		}
	}
	
	@Override
	public final synchronized void setPreciseSelection(final int position)
	{
		this.views[this.currentIndex].setPreciseSelection(position);
	}
	
	private final synchronized FileGridView getCurrentGridView()
	{
		return this.views[this.currentIndex];
	}
	
	/**
	 * The same mode is a no-op. Otherwise the first visible position is read before anything is
	 * detached, bitmaps of the outgoing view are released, every view drops its adapter so the
	 * hidden one holds none, and only then is the new child shown and given lastAdapter with the
	 * old position. Example: at item 40 in List, switching to Grid scrolls the grid to item 40.
	 */
	public final synchronized void setViewMode(final ViewMode newMode)
	{
		if (newMode != this.viewMode)
		{
			final int position = this.views[this.currentIndex].getFirstVisiblePosition();
			
			ViewFile.recycleChildren((AbsListView) this.views[this.currentIndex]);
			
			for (final FileGridView view : this.views)
			{
				view.setAdapter(null);
			}
			
			this.setDisplayedChild(newMode.ordinal());
			
			this.viewMode = newMode;
			this.currentIndex = this.viewMode.ordinal();
			
			this.views[this.currentIndex].setAdapter(this.lastAdapter);
			((AbsListView) this.views[this.currentIndex]).setSelection(position);
		}
	}
	
	public final synchronized ViewMode getViewMode()
	{
		return this.viewMode;
	}
	
	final AbsListView getCurrentAbsListView()
	{
		final AbsListView result;
		
		switch (this.getViewMode())
		{
			case List:
			{
				result = this.listView;
				
				break;
			}
			case Grid:
			{
				result = this.gridView;
				
				break;
			}
			// Unreachable while ViewMode has only List and Grid.
			default:
			{
				result = null;
				
				break;
			}
		}
		
		return result;
	}
	
	public final View[] getViews()
	{
		// A new array on each call; recycleViews casts each element to AbsListView.
		return new View[] { this.listView, this.gridView };
	}
	
	@Override
	public final FileItemView createItemView(final Context context, final CompoundButton.OnCheckedChangeListener listener)
	{
		return this.getCurrentGridView().createItemView(context, listener);
	}
	
	@Override
	public final synchronized int getFirstVisiblePosition()
	{
		return this.views[this.currentIndex].getFirstVisiblePosition();
	}
}
