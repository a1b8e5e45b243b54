/*
 * Expandable list view that owns a ContactAdapter and exposes its selection operations to callers.
 * Each operation that changes checked flags is followed by the adapter's notifyCountChanged, so
 * the rows redraw and the count listener hears the new totals. Contact mode reloads the adapter
 * with or without contacts lacking a phone number, and onDraw paints a centered message when the
 * list has no rows.
 */
package best.app.forsharing.contacts2;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.Contacts;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ExpandableListView;

import best.app.forsharing.DeviceCompat;
import best.app.forsharing.R;
import best.app.forsharing.ResourceHelper;

public final class ViewContactList extends ExpandableListView {

    private final ContactAdapter adapter;
    private static TextPaint paint = null;
    private boolean contactMode = false;

    @SuppressWarnings("unused")
    public ViewContactList(Context context) {
	super(context);

	initPaint();
	adapter = new ContactAdapter(context);
	setAdapter(adapter);

	// A count of one means only the all-contacts group is left, since pruning drops real groups
	// that are empty or hold every contact, so it is expanded at once.
	if (adapter.getGroupCount() == 1)
	    expandGroup(0);
    }

    @SuppressWarnings("unused")
    public ViewContactList(Context context, AttributeSet attrs) {
	super(context, attrs);

	initPaint();
	adapter = new ContactAdapter(context);
	setAdapter(adapter);

	if (adapter.getGroupCount() == 1)
	    expandGroup(0);
    }

    public ViewContactList(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);

	initPaint();
	adapter = new ContactAdapter(context);
	setAdapter(adapter);

	if (adapter.getGroupCount() == 1)
	    expandGroup(0);
    }

    /**
     * Builds a view intent for the contact id on the contacts URI of whichever API the device
     * uses.
     */
    public final static Intent contactIntent(long id) {
	Intent result = null;
	if (DeviceCompat.isBeforeEclair()) {
	    result = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
		    Contacts.People.CONTENT_URI, id)) ;
	}
	if (DeviceCompat.isEclairOrLater()) {
	    result = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
		    ContactUris.contactsUri, id));
	}
	return result;
    }

    /**
     * The shared paint is built once; 15 dip is converted to pixels with the display metrics.
     */
    private static final void initPaint() {
	if (paint == null) {
	    paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    paint.setTypeface(Typeface.DEFAULT);
	    paint.setColor(ResourceHelper
		    .getColor(android.R.color.secondary_text_dark));
	    paint.setTextSize(TypedValue.applyDimension(
		    TypedValue.COMPLEX_UNIT_DIP, 15, ResourceHelper
			    .getResources().getDisplayMetrics()));
	}
    }

    public final ContactItem getContact(int gid, int cid) {
	return (ContactItem) adapter.getChild(gid, cid);
    }

    public final ContactGroup getGroupAt(int index) {
	return (ContactGroup) adapter.getGroup(index);
    }

    /**
     * Flips the mode and reloads; true means every contact is loaded, not only those with a phone.
     * Checked flags survive for contacts present in both loads, because loadData reuses items by
     * id.
     */
    public final void toggleContactMode() {
	contactMode = !contactMode;
	adapter.loadData(contactMode);
	adapter.notifyCountChanged();
    }

    /**
     * Notifies only when the group was found in the adapter.
     */
    public final void selectGroup(ContactGroup group) {
	if (adapter.selectGroup(group))
	    adapter.notifyCountChanged();
    }

    public final ContactGroup getGroupById(long groupID) {
	return adapter.getGroupSelectionById(groupID);
    }

    public final void selectAll() {
	adapter.selectAll();
	adapter.notifyCountChanged();
    }

    public final void deselectGroup(ContactGroup group) {
	if (adapter.deselectGroup(group))
	    adapter.notifyCountChanged();
    }

    public final void deselectAll() {
	adapter.deselectAll();
	adapter.notifyCountChanged();
    }

    public final void toggleGroup(ContactGroup group) {
	if (adapter.toggleGroup(group))
	    adapter.notifyCountChanged();
    }

    public final void toggleAll() {
	adapter.toggleAll();
	adapter.notifyCountChanged();
    }

    public final boolean getContactMode() {
	return contactMode;
    }

    /**
     * Ids are narrowed to int by the adapter.
     */
    public final int[] getSelected() {
	return adapter.getSelectedIds();
    }

    public final int getSelectedCount() {
	return adapter.getSelectedCount();
    }

    public final int getTotalCount() {
	return adapter.getContactCount();
    }

    @Override protected final void onDraw(Canvas canvas) {
	super.onDraw(canvas);

	// Centers the no-data text vertically: e.g. height 800 and text 40 high gives a shift of (800
	// - 40) >> 1 = 380.
	if (getCount() <= 0) {
	    StaticLayout layout = new StaticLayout(ResourceHelper
		    .getString(R.string.contactpicker_no_data), paint,
		    getMeasuredWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    canvas.translate(0, (getMeasuredHeight() - layout.getHeight()) >> 1);
	    layout.draw(canvas);
	}
    }

    /**
     * Receives the selected and total contact counts after each notifyCountChanged.
     */
    public static interface CountListener {
	public abstract void onCountsChanged(int selectedCount, int totalCount);
    }

    public final void setListener(CountListener listener) {
	adapter.setListener(listener);
    }
}
