/*
 * Shows the about screen. onCreate loads the layout, replaces the top text with a translator
 * credit when the current locale has one, and fills the bottom text with a license notice as
 * clickable HTML. On each resume and configuration change the locale is reapplied. On resume
 * updateLinkClickability walks the whole content view tree and asks canOpenUrl whether any
 * activity handles each link, using the package manager stored in onCreate, so onCreate must run
 * first.
 */
package best.app.forsharing;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AAbout extends BaseActivity
{
	private TextView versionText;
	private LocaleManager themeHelper;
	private PackageManager packageManager;
	
	// Links stay clickable only if every URL in the text can be opened by some activity
	private final void updateLinkClickability(View rootView)
	{
		// A TextView whose getUrls is null or empty keeps found true, so it stays clickable and
		// enabled.
		if (rootView instanceof TextView)
		{
			TextView view = (TextView)rootView;
			URLSpan[] URLs = view.getUrls();
			boolean found = true;
			if (URLs != null)
			{
				for (URLSpan URL : URLs)
				{
					if ((URL != null) && !canOpenUrl(URL.getURL()))
					{
						found = false;
						break;
					}
				}
			}
			view.setMovementMethod(found ? LinkMovementMethod.getInstance() : null);

			view.setFocusableInTouchMode(found);
			view.setFocusable(found);
			view.setClickable(found);
			view.setEnabled(found);
		}
		if (rootView instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)rootView;
			// Recurses into every child, so views nested at any depth are reached.
			for (int i = 0; i < group.getChildCount(); i++) updateLinkClickability(group.getChildAt(i));
		}
	}
	
	/**
	 * Returns true only when at least one activity resolves an ACTION_VIEW intent for the parsed
	 * link; any Throwable while parsing or querying gives false.
	 */
	private final boolean canOpenUrl(String link)
	{
		boolean found = false;
		try
		{
			Intent test = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(link));
			if (packageManager.queryIntentActivities(test, 0).size() > 0) found = true;
		}
		catch (Throwable ignore) {}
		return found;
	}
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		themeHelper.updateLocale(this, null);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Stored before anything else because canOpenUrl reads it on every resume.
		packageManager = getPackageManager();
		ResourceHelper.init(this);
		Prefs.init(this);
		themeHelper = new LocaleManager(this);
		setContentView(R.layout.about);
		versionText = (TextView)findViewById(R.id.about_id_top_text);
		String credit = LocaleHelper.getTranslatorCredit(LocaleHelper.getLocaleFromContext(this));
		// Without a credit, or without the view, the layout's own text is kept.
		if ((versionText != null) && (credit != null)) versionText.setText(credit);
		TextView  licenseAgr = (TextView)findViewById(R.id.about_id_bottom_text);
		// The movement method set here makes the link tappable; the scan in onResume may remove it
		// if no activity can open the link.
		licenseAgr.setMovementMethod(LinkMovementMethod.getInstance());
		licenseAgr.setText(Html.fromHtml("By installing and using this software, you agree to be bound by the terms of this <a href=\"http://www.appmaker.example/freeware-eula/menu-id-96.html\">freeware license (online)</a>."));
	}
	
	@Override
	protected final void onResume()
	{
		super.onResume();
		themeHelper.updateLocale(this, null);
		// Runs on each resume, so clickability matches the handlers installed at that moment.
		updateLinkClickability(getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
