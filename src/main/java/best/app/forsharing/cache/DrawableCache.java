/*
 * Supplies drawables by resource id through the per-id ItemCache, loading each id from
 * ResourceHelper only on first request.
 */
package best.app.forsharing.cache;

import android.graphics.drawable.Drawable;

import best.app.forsharing.ResourceHelper;

public final class DrawableCache extends ItemCache<Drawable>
{
	@Override
	protected final Drawable create(final int id)
	{
		return this.loadDrawable(id);
	}
	
	protected final Drawable loadDrawable(final int id)
	{
		return ResourceHelper.getDrawable(id);
	}
}
