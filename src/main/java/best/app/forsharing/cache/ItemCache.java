/*
 * Memoizes one item per integer id, building it through the subclass's create on first get; get is
 * synchronized, so concurrent callers share the same instance.
 */
package best.app.forsharing.cache;

import java.util.HashMap;

abstract class ItemCache<T>
{
	private final HashMap<Integer, T> cache = new HashMap<Integer, T>();
	
	public ItemCache()
	{
	}
	
	public final synchronized T get(final int id)
	{
		T item = this.cache.get(id);
		
		if (item == null)
		{
			item = this.create(id);
			
			this.cache.put(id, item);
		}
		
		return item;
	}
	
	protected abstract T create(final int id);
}
