/*
 * Lists the profile names from a string-array resource, each row built from the profile_item
 * layout with its text in the title view. getView adds an icon by position: the first three rows
 * get fixed drawables, and any later row keeps whatever icon its layout or recycled view already
 * had.
 */
package best.app.forsharing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

public final class ProfileAdapter extends ArrayAdapter<String> {
    public ProfileAdapter(Context context) {
        super(context, R.layout.profile_item, android.R.id.title, context.getResources().getStringArray(R.array.profiles));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The superclass fills the title text and reuses convertView when one is passed.
        View view = super.getView(position, convertView, parent);
        if (view != null) {
            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            if (imageView != null) {
                switch (position) {
                    case 0:
                        imageView.setImageResource(R.drawable.path_share);
                        break;
                    case 1:
                        imageView.setImageResource(R.drawable.pref_opp);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.prof_pbap);
                        break;
                }
            }
        }
        return view;
    }
}
