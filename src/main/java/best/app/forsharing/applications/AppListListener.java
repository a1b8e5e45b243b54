package best.app.forsharing.applications;

/**
 * Told by ViewAppList whenever the selection changes.
 */
public interface AppListListener
{
	public void onSelectionCountChanged(int selected, int total);
}
