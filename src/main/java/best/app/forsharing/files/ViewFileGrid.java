/*
 * Grid of file items whose column count is its zoom level, accepted from 1 to 7 and starting at 4.
 * Scroll callbacks track when scrolling settles and then refresh every visible GridItemView, while
 * each draw and scroll event first reloads recycled thumbnails. setPreciseSelection writes private
 * AbsListView and AdapterView fields by reflection to put an item at the top in touch mode,
 * falling back to setSelection when those fields cannot be found. An empty adapter shows a centred
 * message string instead of items.
 */
package best.app.forsharing.files;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListAdapter;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.thumbnails.ThumbnailManager;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("synthetic-access")
public final class ViewFileGrid extends GridView implements AbsListView.OnScrollListener, FileGridView
{
	private static final Field resurrectField;
	private static final Field layoutModeField;
	private static final Field specificTopField;
	private static final Field needSyncField;
	private static final Field syncPositionField;
	private static final Field syncRowIdField;
	
	private static final int layoutSpecific;
	
	private static final boolean reflectionReady;
	
	/**
	 * Looks up the private framework fields once per process. If any lookup throws, specific
	 * becomes INVALID_POSITION and reflectionReady is false, so setPreciseSelection never touches
	 * these fields.
	 */
	static
	{
		Field resurrect = null;
		Field layoutMode = null;
		Field specificTop = null;
		Field needSync = null;
		Field syncPosition = null;
		Field syncRowId = null;
		
		int specific;
		
		try
		{
			final Class<?> absListView = Class.forName("android.widget.AbsListView");
			
			resurrect = absListView.getDeclaredField("mResurrectToPosition");
			layoutMode = absListView.getDeclaredField("mLayoutMode");
			
			final Field specificREQ = absListView.getDeclaredField("LAYOUT_SPECIFIC");
			
			resurrect.setAccessible(true);
			layoutMode.setAccessible(true);
			specificREQ.setAccessible(true);
			
			final Class<?> adapterView = Class.forName("android.widget.AdapterView");
			
			specificTop = adapterView.getDeclaredField("mSpecificTop");
			needSync = adapterView.getDeclaredField("mNeedSync");
			syncPosition = adapterView.getDeclaredField("mSyncPosition");
			syncRowId = adapterView.getDeclaredField("mSyncRowId");
			
			specificTop.setAccessible(true);
			needSync.setAccessible(true);
			syncPosition.setAccessible(true);
			syncRowId.setAccessible(true);
			
			specific = specificREQ.getInt(null);
		}
		catch (final Throwable t)
		{
			specific = GridView.INVALID_POSITION;
		}
		
		layoutSpecific = specific;
		
		resurrectField = resurrect;
		layoutModeField = layoutMode;
		specificTopField = specificTop;
		needSyncField = needSync;
		syncPositionField = syncPosition;
		syncRowIdField = syncRowId;
		
		reflectionReady = (specific != GridView.INVALID_POSITION) && (resurrect != null) && (layoutMode != null) && (specificTop != null) && (needSync != null) && (syncPosition != null) && (syncRowId != null);
	}
	
	/**
	 * Shared by all instances, created by the first constructor that runs and used only to draw
	 * the empty message.
	 */
	private static TextPaint labelPaint;
	
	static
	{
		ViewFileGrid.labelPaint = null;
	}
	
	/**
	 * Thumbnail manager found for the last FileGridAdapter set, handed to each new GridItemView;
	 * null until such an adapter arrives.
	 */
	private final AtomicReference<ThumbnailManager> dataRef = new AtomicReference<ThumbnailManager>();
	
	/**
	 * Last scroll state reported, -1 before any callback; lastPosition is the first visible
	 * position at which items were last refreshed.
	 */
	private final AtomicInteger scrollState = new AtomicInteger(-1);
	private final AtomicInteger lastPosition = new AtomicInteger(-1);
	
	/**
	 * True while a scroll is in progress; reported by isSelectionMode.
	 */
	private final AtomicBoolean scrolling = new AtomicBoolean();
	
	private int emptyMessage = R.string.worker_empty_message;
	
	private int columns = 4;
	
	public ViewFileGrid(final Context context)
	{
		super(context);
		
		// Applied at construction so the grid's columns match the value getZoomLevel returns from
		// the start.
		this.setNumColumns(this.columns);
		this.setOnScrollListener(this);
		ViewFileGrid.initLabelPaint();
	}
	
	public ViewFileGrid(final Context context, final AttributeSet set)
	{
		super(context, set);
		
		this.setNumColumns(this.columns);
		this.setOnScrollListener(this);
		ViewFileGrid.initLabelPaint();
	}
	
	public ViewFileGrid(final Context context, final AttributeSet set, final int defStyle)
	{
		super(context, set, defStyle);
		
		this.setNumColumns(this.columns);
		this.setOnScrollListener(this);
		ViewFileGrid.initLabelPaint();
	}
	
	private final void refreshChildren()
	{
		for (int n = 0; n < this.getChildCount(); n++)
		{
			// Every child must be a GridItemView or this cast throws ClassCastException.
			final GridItemView child = (GridItemView) this.getChildAt(n);
			
			if (child != null)
			{
				child.reloadIfRecycled();
			}
		}
	}
	
	private final synchronized int getMex()
	{
		return this.emptyMessage;
	}
	
	private static final void initLabelPaint()
	{
		if (ViewFileGrid.labelPaint == null)
		{
			ViewFileGrid.labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			
			ViewFileGrid.labelPaint.setTypeface(Typeface.DEFAULT);
			ViewFileGrid.labelPaint.setColor(ResourceHelper.getColor(android.R.color.secondary_text_dark));
			ViewFileGrid.labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, ResourceHelper.getResources().getDisplayMetrics()));
		}
	}
	
	@Override
	public final int getColumnCount()
	{
		return 1; // Lowest accepted zoom level.
	}
	
	@Override
	public final FileItemView createItemView(final Context context, final CompoundButton.OnCheckedChangeListener listener)
	{
		return new GridItemView(context, listener, this.dataRef.get());
	}
	
	@Override
	public final void restoreState(final Parcelable state)
	{
		if (state != null)
		{
			this.onRestoreInstanceState(state);
		}
	}
	
	@Override
	public final synchronized boolean isPositionChecked(final int columns)
	{
		// Accepts a new count only between getColumnCount and getRowCount, 1 to 7. Example: at 4
		// columns, 6 returns true and keeps the first visible item in view, while 4, 0 or 8 return
		// false and change nothing. Scroll tracking is reset so the next scroll event refreshes
		// items.
		if (columns != this.columns)
		{
			if ((columns >= this.getColumnCount()) && (columns <= this.getRowCount()))
			{
				final int position = this.getFirstVisiblePosition();
				
				this.resetScrollState();
				
				this.columns = columns;
				
				this.setNumColumns(this.columns);
				
				this.setSelection(position);
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final boolean isItemView(final Object object)
	{
		return object instanceof GridItemView;
	}
	
	@Override
	public final int getRowCount()
	{
		return 7; // Highest accepted zoom level.
	}
	
	@Override
	public final boolean isSelectionMode()
	{
		return this.scrolling.get();
	}
	
	@Override
	public final Parcelable saveState()
	{
		return this.onSaveInstanceState();
	}
	
	@Override
	public final void resetScroll()
	{
		for (int n = 0; n < this.getChildCount(); n++)
		{
			final GridItemView child = (GridItemView) this.getChildAt(n);
			
			if (child != null)
			{
				child.refresh();
			}
		}
	}
	
	protected final void resetScrollState()
	{
		// 0 is SCROLL_STATE_IDLE; with lastPosition at -1 the next onScroll sees a changed first
		// position and refreshes every child.
		this.scrollState.set(0);
		this.lastPosition.set(-1);
	}
	
	@Override
	public final synchronized int getZoomLevel()
	{
		return this.columns;
	}
	
	@Override
	protected final void onDraw(final Canvas canvas)
	{
		this.refreshChildren();
		
		super.onDraw(canvas);
		
		if (this.getCount() <= 0)
		{
			final StaticLayout layout = new StaticLayout(ResourceHelper.getString(this.getMex()), ViewFileGrid.labelPaint, this.getMeasuredWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			
			// Centres the message vertically: with height 800 and a 40-pixel layout the canvas
			// moves down 380.
			canvas.translate(0, (this.getMeasuredHeight() - layout.getHeight()) >> 1);
			layout.draw(canvas);
		}
	}
	
	@Override
	public final void onScroll(final AbsListView view, final int first, final int visible, final int total)
	{
		this.refreshChildren();
		
		// Only while idle, so jumps such as setSelection refresh items at once; during a drag or
		// fling the refresh waits for the idle transition below.
		if ((this.scrollState.get() == OnScrollListener.SCROLL_STATE_IDLE) && (this.lastPosition.get() != first))
		{
			this.lastPosition.set(first);
			
			this.resetScroll();
		}
	}
	
	@Override
	public final void onScrollStateChanged(final AbsListView listView, final int scrollState)
	{
		this.refreshChildren();
		
		this.scrolling.set(scrollState != OnScrollListener.SCROLL_STATE_IDLE);
		
		final int last = this.scrollState.getAndSet(scrollState);
		
		// A scroll just settled: record where, so the following onScroll at the same first
		// position does not refresh a second time.
		if ((last != OnScrollListener.SCROLL_STATE_IDLE) && (scrollState == OnScrollListener.SCROLL_STATE_IDLE))
		{
			this.lastPosition.set(this.getFirstVisiblePosition());
			
			this.resetScroll();
		}
	}
	
	@Override
	protected final void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight)
	{
		// oldHeight is 0 on the first layout, so only real resizes reset scroll tracking.
		if ((oldHeight > 0) && (height != oldHeight))
		{
			this.resetScrollState();
		}
		
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}
	
	@Override
	public final void setAdapter(final ListAdapter adapter)
	{
		super.setAdapter(adapter);
		
		// A null adapter leaves scroll state and dataRef as they were.
		if (adapter != null)
		{
			this.resetScrollState();
		}
		
		if (adapter instanceof FileGridAdapter)
		{
			this.dataRef.set(ThumbnailManager.findManager((FileGridAdapter) adapter));
		}
	}
	
	@Override
	public final synchronized void setMex(final int mex)
	{
		this.emptyMessage = mex;
	}
	
	@Override
	public final void setPreciseSelection(final int position)
	{
		if (this.getAdapter() != null)
		{
			// Writes the resurrect position, switches to specific layout mode with the item's top
			// at the list's top padding, and, if a data sync is pending, points it at the same
			// position and row id so the sync keeps this item; requestLayout then applies it. A
			// negative position only sets the resurrect field, and reflection failures are
			// ignored.
			if (ViewFileGrid.reflectionReady && this.isInTouchMode())
			{
				try
				{
					ViewFileGrid.resurrectField.setInt(this, position);
					
					if (position >= 0)
					{
						ViewFileGrid.layoutModeField.setInt(this, ViewFileGrid.layoutSpecific);
						
						ViewFileGrid.specificTopField.setInt(this, this.getListPaddingTop());
						
						if (ViewFileGrid.needSyncField.getBoolean(this))
						{
							ViewFileGrid.syncPositionField.setInt(this, position);
							ViewFileGrid.syncRowIdField.setLong(this, this.getAdapter().getItemId(position));
						}
						
						this.requestLayout();
					}
				}
				catch (final Throwable t)
				{
				}
			}
			else
			{
				// Used outside touch mode or when the fields were not found at class load.
				super.setSelection(position);
			}
		}
	}
}
