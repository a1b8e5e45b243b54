package best.app.forsharing;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the keys that Prefs, OppSettings and FtpSettings read, kept in the
 * package's default preferences file.
 */
@SuppressWarnings("deprecation")
public final class ASettings extends PreferenceActivity
{
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_common_settings);
		addPreferencesFromResource(R.xml.settings);
	}
}
