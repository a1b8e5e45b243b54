package best.app.forsharing.applications;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * One installed application of the picker's list: its icon, its package data and its label.
 */
public final class AppItem
{
	public final ApplicationInfo appInfo;
	public final Drawable icon;
	private final String label;
	
	public AppItem(ApplicationInfo appInfo, String label, Drawable icon)
	{
		this.appInfo = appInfo;
		this.label = label;
		this.icon = icon;
	}
	
	@Override
	public final String toString()
	{
		return(label);
	}
}
