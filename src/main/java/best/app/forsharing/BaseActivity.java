/*
 * Base activity that swallows any Throwable raised by the default back-press and context-menu
 * handling, so such failures never reach the caller.
 */
package best.app.forsharing;

import android.app.Activity;
import android.view.View;

public abstract class BaseActivity extends Activity {
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Throwable th) {
        }
    }

    @Override
    public void openContextMenu(View view) {
        try {
            super.openContextMenu(view);
        } catch (Throwable th) {
        }
    }
}
