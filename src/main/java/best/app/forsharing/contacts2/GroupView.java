/*
 * Renders a group header row with the group name, its checked and total counts, and a button that
 * opens the host activity's context menu for this row.
 */
package best.app.forsharing.contacts2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import best.app.forsharing.R;

final class GroupView extends LinearLayout implements View.OnClickListener {

    private final TextView nameView;
    private final Button button;
    private ContactGroup group;

    public GroupView(Context context) {
	super(context);

	setOrientation(LinearLayout.HORIZONTAL);
	((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
		.inflate(R.layout.contact_group, this);

	nameView = (TextView) findViewById(R.id.contact_group_id_name);

	button = (Button) findViewById(R.id.contact_group_id_button);
	button.setOnClickListener(this);
    }

    /**
     * A null group leaves the row unchanged; otherwise it shows, e.g., "Friends (2/5)" from the
     * counts.
     */
    public final void bind(ContactGroup group, SelectionCount count) {
	if (group != null) {
	    this.group = group;
	    nameView.setText(this.group.name + " (" + Integer.toString(count.checkedCount) + "/"
		    + Integer.toString(count.totalCount) + ")");
	}
    }

    /**
     * Does nothing unless the view's context is an Activity.
     */
    @Override
    public final void onClick(View view) {
	Context context = getContext();
	if (context instanceof Activity) 
	    ((Activity) context).openContextMenu(this);
    }

}
