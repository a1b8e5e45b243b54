/*
 * List of file items whose zoom level, accepted from 1 to 9 and starting at 5, is applied to each
 * ViewFileItem through applyZoom just before the list lays out its children. Scroll tracking
 * matches the grid view: when scrolling settles, or the first visible item changes while idle,
 * every visible item is refreshed, and each draw or scroll event refreshes item icons first. An
 * empty adapter shows a centred message string. setPreciseSelection here is plain setSelection.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;
import best.app.forsharing.thumbnails.ThumbnailManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("synthetic-access")
public final class ViewFileList extends ListView implements AbsListView.OnScrollListener, FileGridView
{
	/**
	 * Shared by all instances, created by the first constructor and used only for the empty
	 * message.
	 */
	private static TextPaint labelPaint;
	
	static
	{
		ViewFileList.labelPaint = null;
	}
	
	/**
	 * Thumbnail manager for the last FileGridAdapter set, passed with this list to each new
	 * ViewFileItem; null until then.
	 */
	private final AtomicReference<ThumbnailManager> dataRef = new AtomicReference<ThumbnailManager>();
	
	/**
	 * -1 until the first scroll callback; 0 after resetScrollState, which is SCROLL_STATE_IDLE.
	 */
	private final AtomicInteger scrollState = new AtomicInteger(-1);
	private final AtomicInteger lastPosition = new AtomicInteger(-1);
	
	private final AtomicBoolean scrolling = new AtomicBoolean();
	
	private int emptyMessage = R.string.worker_empty_message;
	
	/**
	 * Unlike the grid's column count, this sets no framework property; it takes effect per item in
	 * layoutChildren.
	 */
	private int zoomLevel = 5;
	
	public ViewFileList(final Context context)
	{
		super(context);
		
		this.setOnScrollListener(this);
		ViewFileList.initLabelPaint();
	}
	
	public ViewFileList(final Context context, final AttributeSet set)
	{
		super(context, set);
		
		this.setOnScrollListener(this);
		ViewFileList.initLabelPaint();
	}
	
	public ViewFileList(final Context context, final AttributeSet set, final int defStyle)
	{
		super(context, set, defStyle);
		
		this.setOnScrollListener(this);
		ViewFileList.initLabelPaint();
	}
	
	private final void refreshChildren()
	{
		for (int n = 0; n < this.getChildCount(); n++)
		{
			// Every child must be a ViewFileItem or this cast throws.
			final ViewFileItem child = (ViewFileItem) this.getChildAt(n);
			
			if (child != null)
			{
				child.refreshIcon();
			}
		}
	}
	
	private final synchronized int getMex()
	{
		return this.emptyMessage;
	}
	
	private static final void initLabelPaint()
	{
		if (ViewFileList.labelPaint == null)
		{
			ViewFileList.labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			
			ViewFileList.labelPaint.setTypeface(Typeface.DEFAULT);
			ViewFileList.labelPaint.setColor(ResourceHelper.getColor(android.R.color.secondary_text_dark));
			ViewFileList.labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, ResourceHelper.getResources().getDisplayMetrics()));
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
		return new ViewFileItem(context, listener, this.dataRef.get(), this);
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
	public final synchronized boolean isPositionChecked(final int zoom)
	{
		// Accepts 1 to 9 via getColumnCount and getRowCount. Example: from 5, a request for 7
		// stores it, requests a layout so items pick it up, keeps the first visible item and
		// returns true; -1 from a version 0 file, 0, 10 or 5 return false.
		if (zoom != this.zoomLevel)
		{
			if ((zoom >= this.getColumnCount()) && (zoom <= this.getRowCount()))
			{
				final int position = this.getFirstVisiblePosition();
				
				this.resetScrollState();
				
				this.zoomLevel = zoom;
				
				this.requestLayout();
				
				this.setSelection(position);
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final boolean isItemView(final Object object)
	{
		return object instanceof ViewFileItem;
	}
	
	@Override
	public final int getRowCount()
	{
		return 9; // Highest accepted zoom level.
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
			final ViewFileItem child = (ViewFileItem) this.getChildAt(n);
			
			if (child != null)
			{
				child.refresh();
			}
		}
	}
	
	protected final void resetScrollState()
	{
		this.scrollState.set(0);
		this.lastPosition.set(-1);
	}
	
	@Override
	public final synchronized int getZoomLevel()
	{
		return this.zoomLevel;
	}
	
	@Override
	protected final void layoutChildren()
	{
		final int length = this.getChildCount();
		
		// applyZoom runs on each existing child before super lays them out, so a changed zoom
		// takes effect in the same layout pass.
		for (int n = 0; n < length; n++)
		{
			final View child = this.getChildAt(n);
			
			if (child instanceof ViewFileItem)
			{
				((ViewFileItem) child).applyZoom();
			}
		}
		
		super.layoutChildren();
	}
	
	@Override
	protected final void onDraw(final Canvas canvas)
	{
		this.refreshChildren();
		
		super.onDraw(canvas);
		
		if (this.getCount() <= 0)
		{
			final StaticLayout layout = new StaticLayout(ResourceHelper.getString(this.getMex()), ViewFileList.labelPaint, this.getMeasuredWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			
			// Centres vertically; a 600-pixel view with a 60-pixel text layout translates by 270.
			canvas.translate(0, (this.getMeasuredHeight() - layout.getHeight()) >> 1);
			layout.draw(canvas);
		}
	}
	
	@Override
	public final void onScroll(final AbsListView view, final int first, final int visible, final int total)
	{
		this.refreshChildren();
		
		// While idle, a changed first position, such as after setSelection, refreshes items right
		// away.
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
		
		// Scrolling stopped: store the position so the onScroll that follows at the same place
		// skips a second refresh.
		if ((last != OnScrollListener.SCROLL_STATE_IDLE) && (scrollState == OnScrollListener.SCROLL_STATE_IDLE))
		{
			this.lastPosition.set(this.getFirstVisiblePosition());
			
			this.resetScroll();
		}
	}
	
	@Override
	protected final void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight)
	{
		// An oldHeight of 0 means the first layout, which leaves scroll tracking alone.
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
		
		if (adapter != null)
		{
			this.resetScrollState();
		}
		
		// Adapters that are not FileGridAdapter, including null, leave dataRef unchanged.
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
		// No reflection here, unlike the grid; this is the ListView's own setSelection.
		this.setSelection(position);
	}
}
