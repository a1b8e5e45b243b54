/*
 * Finds the overflow text view that a menu builds internally and sets its label. findMoreItemView
 * reaches the view by reflection on the menu's own class and returns null when the method or field
 * is absent; the two setters accept that null and ignore any error.
 */
package best.app.forsharing;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class MoreItemHelper {
    private static int counter = 0;

    // Reads the hidden "more" item view of the menu through reflection.
    public static final TextView findMoreItemView(Menu menu) {
        TextView textView = null;
        try {
            // getDeclaredMethod looks only at the runtime class itself, so a menu whose concrete
            // class does not declare getMenuView yields null.
            Method method = menu.getClass().getDeclaredMethod("getMenuView", Integer.TYPE, ViewGroup.class);
            method.setAccessible(true);
            Object view = method.invoke(menu, 0, (ViewGroup) null);
            Field f = view.getClass().getDeclaredField("mMoreItemView");
            f.setAccessible(true);
            textView = (TextView) f.get(view);
            return textView;
        } catch (Throwable th) {
            return textView;
        }
    }

    public static final void setMoreText(TextView moreView) {
        if (moreView != null) {
            try {
                moreView.setText(R.string.common_more);
            } catch (Throwable th) {
            }
        }
    }


    public static final void setText(TextView moreView, CharSequence text) {
        if (moreView != null) {
            try {
                moreView.setText(text);
            } catch (Throwable th) {
            }
        }
    }
}
