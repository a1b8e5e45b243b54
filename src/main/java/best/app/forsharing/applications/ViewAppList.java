/*
 * Lists installed applications as a checkable list whose selection is a set of AppItem objects
 * kept next to the item list. startLoading fills items on a worker thread and swaps them in on the
 * main thread, resetting the selection; every selection change goes through changed, which redraws
 * rows and reports the counts to the listener. getSelected turns the selection into APK paths in
 * list order.
 */
package best.app.forsharing.applications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import best.app.forsharing.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List of the installed applications, each row built from layout app_item and tagged with its
 * AppItem. A tap on a row checks or unchecks it.
 */
public final class ViewAppList extends ListView implements AdapterView.OnItemClickListener
{
	/**
	 * Main-thread handler, so the swap and callbacks run where the views live.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AppAdapter adapter = new AppAdapter();
	private ArrayList<AppItem> items = new ArrayList<AppItem>();
	/**
	 * Selection by object identity, since AppItem does not override equals; a reload creates new
	 * items, so the old selection cannot carry over.
	 */
	private ArrayList<AppItem> selected = new ArrayList<AppItem>();
	private AppListListener listener;
	/**
	 * Guarded by the view's lock; set by startLoading, cleared in the posted swap.
	 */
	private boolean loading;
	
	public ViewAppList(Context context)
	{
		super(context);
		init();
	}
	
	public ViewAppList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public ViewAppList(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private final void init()
	{
		setAdapter(adapter);
		setOnItemClickListener(this);
	}
	
	public final void setListener(AppListListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Reads the installed applications on a worker thread (all of them, or only those not part of
	 * the system) and shows them sorted by label; the callback runs on the UI thread afterwards.
	 * Returns false, starting nothing, while a load is running.
	 */
	public final synchronized boolean startLoading(final boolean allApps, final AppListCallback callback)
	{
		// A second call during a load returns false, and its callback is never run.
		if (loading) return(false);
		loading = true;
		final PackageManager pm = getContext().getPackageManager();
		new Thread()
		{
			@Override
			public void run()
			{
				final ArrayList<AppItem> list = new ArrayList<AppItem>();
				try
				{
					List<ApplicationInfo> apps = pm.getInstalledApplications(0);
					for (ApplicationInfo info : apps)
					{
						// Without allApps, apps carrying FLAG_SYSTEM are left out.
						if (!allApps && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) continue;
						// Entries without a package file are skipped, as getSelected returns that
						// path.
						if (info.sourceDir == null) continue;
						CharSequence label = null;
						Drawable icon = null;
						// Label or icon failures fall back to the package name or no icon, not a
						// lost row.
						try {label = info.loadLabel(pm);} catch (Throwable ignore) {}
						try {icon = info.loadIcon(pm);} catch (Throwable ignore) {}
						list.add(new AppItem(info, (label != null) ? label.toString() : info.packageName, icon));
					}
					// Case-insensitive by label, so "maps" sorts before "Notes".
					Collections.sort(list, new Comparator<AppItem>()
					{
						@Override
						public int compare(AppItem a, AppItem b)
						{
							return(a.toString().compareToIgnoreCase(b.toString()));
						}
					});
				}
				catch (Throwable ignore) {}
				// Posted even after a failure, with whatever list was built, so loading is always
				// cleared.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Same lock as startLoading, so a new load can start only after this swap.
						synchronized (ViewAppList.this)
						{
							items = list;
							selected = new ArrayList<AppItem>();
							loading = false;
						}
						adapter.notifyDataSetChanged();
						notifyCount();
						if (callback != null) callback.onLoadFinished();
					}
				});
			}
		}.start();
		return(true);
	}
	
	public final int getSelectedCount()
	{
		return(selected.size());
	}
	
	public final int getTotal()
	{
		return(items.size());
	}
	
	public final void selectAll()
	{
		// Copies items so later changes to one list leave the other alone.
		selected = new ArrayList<AppItem>(items);
		changed();
	}
	
	public final void selectNone()
	{
		selected = new ArrayList<AppItem>();
		changed();
	}
	
	public final void invertSelection()
	{
		// Keeps list order: the unselected items become the new selection.
		ArrayList<AppItem> inverted = new ArrayList<AppItem>();
		for (AppItem item : items)
		{
			if (!selected.contains(item)) inverted.add(item);
		}
		selected = inverted;
		changed();
	}
	
	/**
	 * The package files (APK paths) of the selected applications, in list order.
	 */
	public final String[] getSelected()
	{
		// Walks items, not selected, so paths follow the sorted order, not the order of checking.
		ArrayList<String> paths = new ArrayList<String>();
		for (AppItem item : items)
		{
			if (selected.contains(item)) paths.add(item.appInfo.sourceDir);
		}
		return(paths.toArray(new String[paths.size()]));
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AppItem item = (AppItem)adapter.getItem(position);
		// remove returns false when the item wasn't selected, and then it is added: a tap toggles.
		if (!selected.remove(item)) selected.add(item);
		changed();
	}
	
	private final void changed()
	{
		adapter.notifyDataSetChanged();
		notifyCount();
	}
	
	private final void notifyCount()
	{
		if (listener != null) listener.onSelectionCountChanged(getSelectedCount(), getTotal());
	}
	
	private final class AppAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return(items.size());
		}
		
		@Override
		public Object getItem(int position)
		{
			return(items.get(position));
		}
		
		@Override
		public long getItemId(int position)
		{
			return(position);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are refilled in full, check state included, so nothing from a former
			// row remains.
			View row = (convertView != null) ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.app_item, parent, false);
			AppItem item = items.get(position);
			row.setTag(item);
			((ImageView)row.findViewById(R.id.app_item_id_icon)).setImageDrawable(item.icon);
			((TextView)row.findViewById(R.id.app_item_id_name)).setText(item.toString());
			((CheckBox)row.findViewById(R.id.app_item_id_check)).setChecked(selected.contains(item));
			return(row);
		}
	}
}
