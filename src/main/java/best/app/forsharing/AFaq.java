package best.app.forsharing;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Plain text answers to the common questions about the app's commands.
 */
public final class AFaq extends BaseActivity
{
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.faq_title);
		TextView text = new TextView(this);
		text.setText(R.string.faq_text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);
	}
}
