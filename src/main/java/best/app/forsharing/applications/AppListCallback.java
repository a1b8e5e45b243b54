package best.app.forsharing.applications;

/**
 * Told on the UI thread when a load started by ViewAppList.startLoading has finished.
 */
public interface AppListCallback
{
	public void onLoadFinished();
}
