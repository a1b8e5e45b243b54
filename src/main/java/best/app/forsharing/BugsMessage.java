/*
 * Shows a warning with a "don't show again" box and an OK button; OK closes the screen and, when
 * the box is checked, turns the warning off through Prefs.
 */
package best.app.forsharing;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Warns that this device's Bluetooth stack is known to misbehave. Closing it with the box checked
 * stops the warning (Prefs.setBugMessage).
 */
public final class BugsMessage extends BaseActivity implements View.OnClickListener
{
	private CheckBox dontShowCheck;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Prefs is initialised here because onClick may write to it.
		Prefs.init(this);
		setTitle(R.string.bugs_message_title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(R.string.bugs_message_text);
		dontShowCheck = new CheckBox(this);
		dontShowCheck.setText(R.string.bugs_message_dontshow);
		Button ok = new Button(this);
		ok.setText(R.string.common_ok);
		ok.setOnClickListener(this);
		layout.addView(text);
		layout.addView(dontShowCheck);
		layout.addView(ok);
		setContentView(layout);
	}
	
	@Override
	public final void onClick(View view)
	{
		// Unchecked, nothing is saved and the warning can appear again.
		if (dontShowCheck.isChecked()) Prefs.setBugMessage(false);
		finish();
	}
}
