/*
 * Shows SortDialog with no current order and checks that its title spells out the keys. Tapping
 * the size label adds size as a second key, and the positive button hands the listener a SortOrder
 * with two entries, size second. The main looper is drained after show and after the button so
 * posted work runs before the checks.
 */
package best.app.forsharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The build's pipeline: a first-commit dialog inflates its own layout and reads its own strings. */
@RunWith(RobolectricTestRunner.class)
public class SortDialogTest {

	@Test
	public void secondKeyShowsInTitleAndReachesListener() {
		Context context = RuntimeEnvironment.getApplication();
		// ResourceHelper is initialised with the context before the dialog reads its strings.
		ResourceHelper.init(context);
		final SortOrder[] chosen = new SortOrder[1];
		SortDialog.show(context, null, (request, settings) -> chosen[0] = settings, 7);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("By name, ascending", shadowOf(dialog).getTitle().toString());

		TextView sizeLabel = (TextView) dialog.findViewById(R.id.dialog_sort_id_txt_size);
		sizeLabel.performClick();
		assertEquals("By name, ascending, then size, ascending", shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, chosen[0].getEntries().length);
		assertEquals(SortOrder.SortField.Size, chosen[0].getEntries()[1].field);
	}
}
