/*
 * Shows one filesystem entry as a list row: name, modification date, a five-letter attribute
 * string, size, an icon or thumbnail, a busy spinner and a checkbox, all from the inflated
 * file_item layout. bind fills the row from an entry, stores the entry as the view's tag, and
 * first calls applyZoom so the icon and text sizes follow the owning list's zoom level. The
 * colors, selected background and base text sizes are static, so every row shares them; they are
 * read when a row is constructed and are reloaded only while unset. A user toggling the checkbox
 * goes through onCheckedChanged, which highlights the row and forwards the event; setCheckState
 * changes the box without forwarding. Thumbnails come from the ThumbnailManager, either at bind
 * time or later through setThumbnail, and each shown bitmap is recorded against this view in
 * ThumbnailCache.
 */
package best.app.forsharing.files;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import best.app.forsharing.FileIcons;
import best.app.forsharing.R;
import best.app.forsharing.cache.FileUtils;
import best.app.forsharing.thumbnails.ThumbnailCache;
import best.app.forsharing.thumbnails.ThumbnailManager;

import it.medieval.fs.core.FsEntry;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class ViewFileItem extends RelativeLayout implements OnCheckedChangeListener, ThumbnailItemView
{
	// ======================================================================
	// FIELDS
	// ======================================================================

	private static Drawable background = null;
	/**
	 * loadResources treats -1 as "not loaded" for both colors, so a loaded color equal to -1
	 * (0xFFFFFFFF) would make it reload on every construction.
	 */
	private static int textColorLight = -1;
	private static int textColorDark = -1;
	/**
	 * 0f means unset. The first row built stores its name view's unzoomed pixel size here, and
	 * applyZoom scales every row from this value.
	 */
	private static float nameTextSize = 0f;
	private static float infoTextSize = 0f;
	
	private final ImageView icon;
	private final TextView nameView;
	private final TextView dateView;
	private final TextView attributesView;
	private final TextView sizeView;
	private final ProgressBar busyIndicator;
	private final CheckBox checkBox;
	
	private final ThumbnailManager thumbnails;
	private final OnCheckedChangeListener checkListener;
	private final ViewFileList fileList;
	
	/**
	 * Holds the highlight last applied, so applyHighlight restyles the row only when the state
	 * really changes.
	 */
	private boolean checkedState;
	/**
	 * Compared by reference with Locale.getDefault() in bind; a different default locale rebuilds
	 * dateFormat.
	 */
	private Locale locale;
	private DateFormat dateFormat;
	
	/**
	 * -1 means no zoom has been applied yet, so the first applyZoom resizes for any zoom level
	 * other than -1.
	 */
	private int appliedZoom;
	
	// ======================================================================
	// CONSTRUCTORS
	// ======================================================================
	
	public ViewFileItem(final Context context, final OnCheckedChangeListener listener, final ThumbnailManager thumbnails, final ViewFileList list)
		{
		super(context);
		this.thumbnails = thumbnails;
		this.fileList = list;
		this.appliedZoom = -1;
		
		// Inflate item
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.file_item, this);
		
		// Locate views
		busyIndicator = (ProgressBar)findViewById(R.id.file_item_id_busy);
		icon = (ImageView)findViewById(R.id.file_item_id_icon);
		nameView = (TextView)findViewById(R.id.file_item_id_name);
		dateView = (TextView)findViewById(R.id.file_item_id_info1);
		attributesView = (TextView)findViewById(R.id.file_item_id_info2);
		sizeView = (TextView)findViewById(R.id.file_item_id_info3);
		checkBox = (CheckBox)findViewById(R.id.file_item_id_check);
		
		// Register events
		checkBox.setOnCheckedChangeListener(this);
		// Starts from the checkbox's inflated state, so the first applyHighlight compares against
		// what the layout really shows.
		checkedState = checkBox.isChecked();
		checkListener = listener;
		
		// Load resources
		loadResources(context);
		// Base sizes are read from freshly inflated views, before applyZoom sets any scaled pixel
		// size, so scaling never compounds.
		loadTextSizes(nameView, dateView);
		}
	
	// ======================================================================
	// METHODS
	// ======================================================================

	private static final String describeFlags(final FsEntry entry)
		{
		// Builds five characters, in order hidden, read, write, delete and symlink, with '-' for
		// each absent flag; for example, a visible, readable, writable, non-deletable regular
		// entry gives "-RW--".
		return
	        (entry.isHidden() ? "H" : "-") +
	        (entry.canRead() ? "R" : "-") +
	        (entry.canWrite() ? "W" : "-") +
	        (entry.canDelete() ? "D" : "-") +
	        (entry.isSymlink() ? "X" : "-");
		}
	
	/**
	 * Synchronized on the class because the fields it fills are static and shared by all rows; it
	 * reloads all three when any one of them is unset.
	 */
	private static final synchronized void loadResources(final Context context)
		{
		if ((ViewFileItem.background == null) || (ViewFileItem.textColorLight == -1) || (ViewFileItem.textColorDark == -1))
			{
			// Get newly configured colors
			final Resources resources = context.getResources();
			ViewFileItem.textColorDark = resources.getColor(android.R.color.secondary_text_dark);
			ViewFileItem.textColorLight = resources.getColor(android.R.color.secondary_text_light);
			ViewFileItem.background = resources.getDrawable(android.R.color.background_light);
			// An alpha of 170 out of 255 leaves the selected background about two-thirds opaque;
			// the drawable is shared, so this alpha applies to every row that uses it.
			if (ViewFileItem.background != null)
				ViewFileItem.background.setAlpha(170);
			}
		}
	
	private static final synchronized void loadTextSizes(final TextView nameView, final TextView infoView)
		{
		if (ViewFileItem.nameTextSize == 0f)
			ViewFileItem.nameTextSize = nameView.getTextSize();
		if (ViewFileItem.infoTextSize == 0f)
			ViewFileItem.infoTextSize = infoView.getTextSize();
		}
	
	private final void bindIcon(final FsEntry entry, final boolean isFile, final boolean isDirectory, final boolean updateNow)
		{
		// updateNow is passed through to the manager: bind passes false and refresh passes true.
		final Drawable thumbnail = (this.thumbnails == null ? null : this.thumbnails.getThumbnail(entry, updateNow));
		// The spinner shows only while there is no thumbnail yet and the manager reports this
		// entry as current; with no manager it is always hidden.
		this.busyIndicator.setVisibility((thumbnail == null) && (this.thumbnails != null) && this.thumbnails.isCurrent(entry) ? View.VISIBLE : View.GONE);
		this.icon.setImageDrawable(thumbnail != null ? thumbnail : FileIcons.getIcon(entry.getSelf(), isFile, isDirectory));
		// Records the shown bitmap, or null for a plain icon, against this view; the cast requires
		// any thumbnail the manager returns to be a BitmapDrawable.
		ThumbnailCache.putBitmap(this, (thumbnail != null ? ((BitmapDrawable)thumbnail).getBitmap() : null));
		}
	
	private final void applyHighlight(final boolean checked)
		{
		// Skipping an unchanged state means repeated setCheckState calls with the same value do
		// not restyle the row.
		if (this.checkedState != checked)
			{
			this.checkedState = checked;
			if (checked)
				{
				// Apply selected background
				this.setBackgroundDrawable(ViewFileItem.background);
				// Checked rows get the shared translucent background and light secondary text
				// color on all four text views.
				this.dateView.setTextColor(ViewFileItem.textColorLight);
				this.attributesView.setTextColor(ViewFileItem.textColorLight);
				this.sizeView.setTextColor(ViewFileItem.textColorLight);
				this.nameView.setTextColor(ViewFileItem.textColorLight);
				}
			else
				{
				this.dateView.setTextColor(ViewFileItem.textColorDark);
				this.attributesView.setTextColor(ViewFileItem.textColorDark);
				this.sizeView.setTextColor(ViewFileItem.textColorDark);
				this.nameView.setTextColor(ViewFileItem.textColorDark);
				// Unchecked rows use the dark secondary color, and the background is removed.
				this.setBackgroundDrawable(null);
				}
			}
		}
	
	// ======================================================================
	// THUMBNAIL METHODS
	// ======================================================================
	
	public final void refresh()
		{
		// Get item associated with view
		final FsEntry item = (FsEntry)this.getTag();
		// A view that has never been bound has no tag, so there is nothing to refresh.
		if (item != null)
			this.bindIcon(item, item.isFile(), item.isDirectory(), true);
		}
	
	@Override
	public final void setThumbnail(final Drawable thumbnail)
		{
		// Put in cache
		if (thumbnail != null)
			{
			// A null thumbnail is ignored, which leaves the current icon and the spinner as they
			// are.
			this.icon.setImageDrawable(thumbnail);
			ThumbnailCache.putBitmap(this, (thumbnail != null ? ((BitmapDrawable)thumbnail).getBitmap() : null));
			this.busyIndicator.setVisibility(View.GONE);
			}
		}
	
	// ======================================================================
	// ITEM METHODS
	// ======================================================================
	
	@Override
	public final void bind(final FsEntry entry, final Boolean checked)
		{
		// A null entry leaves the row unchanged, including its previous tag.
		if (entry != null)
			{
			// Stored before anything else; the overridden setTag also tags the checkbox, so a
			// listener that only receives the checkbox can recover the entry.
			this.setTag(entry);
			
			// Sizes are applied before the text and icon are set, so the row is drawn at the
			// current zoom.
			this.applyZoom();
			final boolean isFile = entry.isFile();
			final boolean isDirectory = entry.isDirectory();
			this.nameView.setText(entry.toString());
			this.bindIcon(entry, isFile, isDirectory, false);
			
			final long lastModified = entry.getLastModified();
			// A modification time of 0 or less leaves the date blank.
			if (lastModified > 0)
				{
				// Both fields start null, so the first dated entry always creates the format; it
				// is later rebuilt only when the default locale object changes.
				if (this.locale != Locale.getDefault())
					{
					this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
					this.locale = Locale.getDefault();
					}
				this.dateView.setText(this.dateFormat.format(new Date(lastModified)));
				}
			else
				{
				this.dateView.setText("");
				}
			
			this.attributesView.setText(describeFlags(entry));
			
			final long size = entry.getSize();
			// Files show a size even at 0 bytes, while directories show one only when it is
			// positive; for example, an empty file shows its formatted 0 and a directory reporting
			// 0 shows nothing.
			if (((isFile) && (size >= 0)) || ((isDirectory) && (size > 0)))
				this.sizeView.setText(FileUtils.formatSize(size));
			else
				this.sizeView.setText("");
			
			// A null checked value is treated as unchecked, and the change is made without
			// notifying checkListener.
			this.setCheckState(checked != null ? checked.booleanValue() : false);
			}
		}
	
	@Override
	public final void setSelectable(boolean selectable)
		{
		// Hiding the checkbox does not change its checked state or the highlight.
		this.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
		}

	@Override
	public final void setBusy(boolean busy)
		{
		this.busyIndicator.setVisibility(busy ? View.VISIBLE : View.GONE);
		}
	
	/**
	 * Returns true only when the sizes were recomputed for a new zoom level.
	 */
	protected final boolean applyZoom()
		{
		// Refresh sizes only if necessary
		final int zoomLevel = this.fileList.getZoomLevel();
		if (this.appliedZoom != zoomLevel)
			{
			// Reverse zoom
			final int iconSize = this.fileList.getColumnCount() + (this.fileList.getRowCount() - zoomLevel);
			// iconSize is columnCount + rowCount − zoomLevel, so a higher zoom level gives a
			// smaller icon; for example, 1 column, 4 rows and zoom 2 give iconSize 3.
			final ViewGroup.LayoutParams iconParams = this.icon.getLayoutParams();
			// The icon side is 18 + 6·iconSize dp: iconSize 3 gives 36 dp, which is 72 px on a
			// display with density 2.
			final float iconRealSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18 + (iconSize * 6), this.getResources().getDisplayMetrics());
			iconParams.width = (int)iconRealSize;
			iconParams.height = (int)iconRealSize;
			this.icon.setLayoutParams(iconParams);
			
			// Resize name view
			final ViewGroup.LayoutParams nameParams = this.nameView.getLayoutParams();
			// The name view is 55% of the icon height: 72 px × 0.55 = 39.6, truncated to 39 px.
			nameParams.height = (int)(iconRealSize * 0.55f);
			this.nameView.setLayoutParams(nameParams);
			
			// The scale is 0.375 + 0.125·iconSize: iconSize 3 gives 0.75, and iconSize 5 gives
			// 1.0, the layout's own size; for example, a 20 px base name size becomes 15 px.
			final float textSizeScale = 0.375f + (0.125f * iconSize);
			final float nameTextSize = ViewFileItem.nameTextSize * textSizeScale;
			final float detTextSize = ViewFileItem.infoTextSize * textSizeScale;
			// Pixel units are used because the base sizes came from getTextSize in pixels; the
			// default sp unit would scale them a second time.
			this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
			this.dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detTextSize);
			this.attributesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detTextSize);
			this.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detTextSize);
			
			// Remember applied zoom
			this.appliedZoom = zoomLevel;
			// appliedZoom was updated just before this, so later binds at the same zoom level skip
			// the resizing.
			return true;
			}
		
		return false;
		}
	
	/**
	 * The cast requires the icon's current drawable to be a BitmapDrawable. Drawing a recycled
	 * bitmap fails on Android, so a recycled one is replaced by the entry's default icon from its
	 * tag.
	 */
	final void refreshIcon()
		{
		// Replace a recycled thumbnail with the default icon
		final BitmapDrawable icon = (BitmapDrawable)this.icon.getDrawable();
		if (icon != null)
			{
			final Bitmap bitmap = icon.getBitmap();
			if ((bitmap != null) && (bitmap.isRecycled()))
				this.icon.setImageDrawable(FileIcons.getEntryIcon((FsEntry)this.getTag()));
			}
		}
	// ======================================================================
	// OVERRIDDEN METHODS
	// ======================================================================
	
	@Override
	public final boolean getCheckState()
		{
		// Reads the checkbox itself rather than checkedState, so it reports what the user sees.
		return this.checkBox.isChecked();
		}
	
	@Override
	public final synchronized Object getTag()
		{
		// Synchronized together with setTag, so the view's tag and the checkbox's tag are read and
		// written under the same monitor.
		return super.getTag();
		}
	
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
		{
		// Make highlight and notify event
		this.applyHighlight(isChecked);
		// The highlight is applied before forwarding, so the listener sees the row already
		// restyled; the listener may be null.
		if (this.checkListener != null)
			this.checkListener.onCheckedChanged(buttonView, isChecked);
		}

	@Override
	public final void setCheckState(final boolean state)
		{
		// Set without notifying event
		this.checkBox.setOnCheckedChangeListener(null);
		// The listener is detached on the line before, so this setChecked does not reach
		// onCheckedChanged or checkListener; it must be reattached afterwards or later user
		// toggles would be lost.
		this.checkBox.setChecked(state);
		this.applyHighlight(state);
		this.checkBox.setOnCheckedChangeListener(this);
		}

	@Override
	public final synchronized void setTag(final Object tag)
		{
		// The checkbox carries the same entry, so a callback that only receives the CompoundButton
		// can find the entry.
		this.checkBox.setTag(tag);
		super.setTag(tag);
		}
	}

// EOF
