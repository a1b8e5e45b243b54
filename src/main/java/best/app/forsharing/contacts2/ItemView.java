/*
 * Renders one contact row with photo, name and checkbox, and keeps the row and its ContactItem in
 * step both ways. bind copies the item's state into the row; a checkbox change writes back to the
 * item and calls the adapter's notifyCountChanged. Text colors and the checked background are
 * loaded once into static fields shared by every row.
 */
package best.app.forsharing.contacts2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import best.app.forsharing.R;

final class ItemView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    private final ContactAdapter adapter;
    private final TextView nameView;
    private final ImageView photoView;
    private final CheckBox checkBox;
    private ContactItem item;
    // This row's own copy of the shared checked background, so the static one keeps no view.
    private final Drawable rowBackground;
    /**
     * -1 marks a color not loaded yet.
     */
    private static int uncheckedTextColor = -1, checkedTextColor = -1;
    private static Drawable checkedBackground = null;

    @SuppressWarnings("deprecation")
    public ItemView(Context context, ContactAdapter adapter) {
	super(context);

	initResources(context);
	this.adapter = adapter;
	rowBackground = checkedBackground != null
		? checkedBackground.getConstantState().newDrawable() : null;

	setOrientation(LinearLayout.HORIZONTAL);
	((LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
		R.layout.contact_item, this);

	nameView = (TextView) findViewById(R.id.contact_item_id_name);
	photoView = (ImageView) findViewById(R.id.contact_item_id_photo);
	checkBox = (CheckBox) findViewById(R.id.contact_item_id_check);

	checkBox.setOnCheckedChangeListener(this);
    }

    /**
     * Loads the shared resources on first use, or again if any is still unset; being synchronized
     * on the class, concurrent calls run one at a time. Alpha 170 of 255 makes the light
     * background partly see-through.
     */
    private final static synchronized void initResources(Context context) {
	if (checkedBackground == null || checkedTextColor == -1
		|| uncheckedTextColor == -1) {
	    Resources resources = context.getResources();

	    uncheckedTextColor = resources
		    .getColor(android.R.color.secondary_text_dark);
	    checkedTextColor = resources
		    .getColor(android.R.color.secondary_text_light);
	    checkedBackground = resources
		    .getDrawable(android.R.color.background_light);
	    if (checkedBackground != null) checkedBackground.setAlpha(170);
	}
    }

    public final void bind(ContactItem item) {
	if (item != null) {

	    boolean checked;

	    // Name, photo and typeface are refreshed only when the row is bound to a different item;
	    // the checked state below is refreshed on every bind.
	    if (item != this.item) {
		this.item = item;
		this.nameView.setText(this.item.name);
		this.photoView.setImageBitmap(this.item.getPhoto());

		Typeface tf = this.nameView.getTypeface();
		if (tf == null) tf = Typeface.DEFAULT;
		int textstyle;
		// Contacts without a phone show in italics; the other style bits of the current typeface
		// are kept.
		if (!this.item.hasPhone) {
		    textstyle = tf.getStyle() | Typeface.ITALIC;
		} else {
		    textstyle = tf.getStyle() & ~Typeface.ITALIC;
		}
		this.nameView.setTypeface(Typeface.create(tf, textstyle), textstyle);
	    }

	    checked = item.isChecked();

	    // The listener is detached while the box is set so this programmatic change does not call
	    // onCheckedChanged, which would write back to the item and notify the adapter again during
	    // binding.
	    if (checked != this.checkBox.isChecked()) {
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(this);
	    }

	    if (checked) {
		setBackgroundDrawable(rowBackground);
		nameView.setTextColor(checkedTextColor);
	    } else {
		nameView.setTextColor(uncheckedTextColor);
		setBackgroundDrawable(null);
	    }
	}
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
	// Ignores changes before the first bind.
	if (item != null) {
	    item.setChecked(checked);
	    adapter.notifyCountChanged();
	}
    }
}
