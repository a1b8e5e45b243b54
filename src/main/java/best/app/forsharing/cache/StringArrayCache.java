/*
 * Supplies string arrays by resource id through ItemCache, loading each id from ResourceHelper
 * only once.
 */
package best.app.forsharing.cache;

import best.app.forsharing.ResourceHelper;

public final class StringArrayCache extends ItemCache<String[]>
{
	@Override
	protected final String[] create(final int id)
	{
		return this.loadStringArray(id);
	}
	
	protected final String[] loadStringArray(final int id)
	{
		return ResourceHelper.getStringArray(id);
	}
}
