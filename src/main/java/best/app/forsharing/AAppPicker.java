/*
 * Runs an application picker. onCreate wires a ViewAppList and send and cancel buttons, then
 * starts the first load with allApps true while a progress dialog shows; onLoadFinished dismisses
 * the dialog. Selection changes arrive through onSelectionCountChanged, which enables send and
 * rewrites the title. Send returns the selected paths in a result intent, and cancel returns
 * RESULT_CANCELED. The options menu selects all, none or the inverse, or flips allApps and
 * reloads; execute2 reloads every label from resources. Long-pressing a row builds a context menu
 * whose single entry opens the system details page for the package remembered when the menu was
 * built.
 */
package best.app.forsharing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import best.app.forsharing.applications.ViewAppList;
import best.app.forsharing.applications.AppItem;
import best.app.forsharing.applications.AppListListener;
import best.app.forsharing.applications.AppListCallback;

public final class AAppPicker extends BaseActivity implements View.OnClickListener,
                                                              AppListListener,
                                                              AppListCallback,
                                                              ActionCallback
{
	private Menu      optionsMenu;
	/**
	 * Small-menu preference last applied to the options menu; onResume compares it with the
	 * current preference to detect a change.
	 */
	private boolean   tinyMenu;
	private ViewAppList appList;
	private Button    sendButton;
	private Button  cancelButton;
	/**
	 * Package of the row whose context menu was last built. It stays set after the menu closes and
	 * is read by onContextItemSelected.
	 */
	private String selectedPackage;
	/**
	 * Passed to startLoading on each load; toggled by userAppsItem and used to choose that item's
	 * label.
	 */
	private boolean     allApps;
	private MenuItem selectAllItem;
	private MenuItem selectNoneItem;
	private MenuItem    invertItem;
	private MenuItem  userAppsItem;
	private LocaleManager themeHelper;
	/**
	 * Holds a dialog only between a successful show in showProgress and its dismissal in
	 * onLoadFinished; otherwise null.
	 */
	private ProgressDialog progressDialog;
	/**
	 * View found inside the options menu; kept so updateMenuTitle can be called with a null menu
	 * and still reach it.
	 */
	private TextView menuTitle;
	
	/**
	 * Header shows the row's AppItem label and icon, and a single entry in group 0 opens the app
	 * details. It runs inside onCreateContextMenu's catch, so any exception here leaves a partly
	 * built menu instead of a crash.
	 */
	private final void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		boolean style = Prefs.isSmallContextMenu();
		if (style) MenuHelper.overrideItemLayout(menu, 0, 0, R.layout.tiny_menu_item_list);
		else MenuHelper.restoreItemLayout(menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		AppItem item = (AppItem)info.targetView.getTag();
		if (item != null)
		{
			if (item.icon != null)
			{
				// Bitmap icons are scaled to 48dp square, for example 96x96 pixels at density 2.0,
				// because applyDimension gives 96.0 and the cast gives 96. Other drawable types
				// are passed unscaled.
				if (item.icon instanceof BitmapDrawable)
				{
					DisplayMetrics metrics = ResourceHelper.getResources().getDisplayMetrics();
					float dpSizeX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
					float dpSizeY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
					int  pxSizeX = (int)dpSizeX;
					int  pxSizeY = (int)dpSizeY;
					Bitmap scaled = Bitmap.createScaledBitmap(((BitmapDrawable)item.icon).getBitmap(), pxSizeX, pxSizeY, true);
					MenuHelper.setHeader(style, this, menu, item.toString(), new BitmapDrawable(scaled));
				}
				else MenuHelper.setHeader(style, this, menu, item.toString(), item.icon);
			}
			// Set only for rows that carry a tag. A tagless row gets no entry and leaves the
			// previous package in place.
			selectedPackage = item.appInfo.packageName;
			menu.add(0, 0, 0, R.string.context_info_application);
		}
	}
	
	/**
	 * Synchronized on the activity, like showProgress and onLoadFinished. A null menu reuses the
	 * view found last time. The small style blanks its text; otherwise MoreItemHelper sets its
	 * more-text.
	 */
	private final synchronized void updateMenuTitle(Menu optionsMenu, boolean style)
	{
		if (optionsMenu != null) menuTitle = MoreItemHelper.findMoreItemView(optionsMenu);
		if (style) MoreItemHelper.setText(menuTitle, "");
		else MoreItemHelper.setMoreText(menuTitle);
	}
	
	private final synchronized void showProgress()
	{
		// The dialog is shown only when startLoading returns true. If showing it throws, the catch
		// leaves progressDialog unchanged and loading continues.
		if (appList.startLoading(allApps, this))
		{
			try
			{
				progressDialog = ProgressDialog.show(this, null, ResourceHelper.getString(R.string.bt_enabling_title));
			}
			catch (Throwable ignore) {}
		}
	}
	
	@Override
	public final void execute2()
	{
		sendButton.setText(R.string.common_send);
		cancelButton.setText(R.string.common_cancel);
		onSelectionCountChanged(appList.getSelectedCount(), appList.getTotal());
		if (selectAllItem != null) selectAllItem.setTitle(R.string.menu_select_all);
		if (selectNoneItem != null) selectNoneItem.setTitle(R.string.menu_select_none);
		if (invertItem != null) invertItem.setTitle(R.string.menu_select_invert);
		if (userAppsItem != null) userAppsItem.setTitle(allApps ? R.string.apppicker_all_apps : R.string.apppicker_user_apps);
		updateMenuTitle(null, Prefs.isSmallMainMenu());
	}

	@Override
	public final void onSelectionCountChanged(int selected, int total)
	{
		sendButton.setEnabled(selected > 0);
		// The format takes selected, then total. The _1 string is used only when exactly one item
		// is selected; for example, 0 or 2 selected use _X.
		setTitle(String.format(ResourceHelper.getString(selected != 1 ? R.string.apppicker_title_X : R.string.apppicker_title_1), selected, total));
	}
	
	/**
	 * Matches by identity against the items stored in onCreateOptionsMenu and returns false for
	 * any other item.
	 */
	public final boolean handleMenuItem(MenuItem item)
	{
		boolean found = true;
		if (selectAllItem == item) appList.selectAll();
		else if (selectNoneItem == item) appList.selectNone();
		else if (invertItem == item) appList.invertSelection();
		else if (userAppsItem == item)
		{
			// Flipping the flag alone changes nothing on screen; showProgress reloads the list
			// with the new value.
			allApps = allApps ? false : true;
			showProgress();
		}
		else found = false;
		return(found);
	}
	
	@Override
	public final synchronized void onLoadFinished()
	{
		onSelectionCountChanged(appList.getSelectedCount(), appList.getTotal());
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (Throwable ignore) {}
			progressDialog = null;
		}
	}
	
	@Override
	public final void onClick(View source)
	{
		if (source == cancelButton)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		if (source == sendButton)
		{
			Intent data = new Intent();
			// The selected apps go back to the caller under this extra key.
			data.putExtra("it.medieval.applications.EXTRA_APP_PATHS", appList.getSelected());
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		themeHelper.updateLocale(this, this);
	}
	
	@Override
	public final boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		// Group 0 is the only group populateContextMenu adds, and a package must have been stored.
		// The standard application-details screen is tried first. If starting it throws, an
		// explicit settings activity is tried with the package in two extras. The method returns
		// false only when both attempts throw or the check fails.
		if (item.getGroupId() == 0 && selectedPackage != null)
		{
			try
			{
				Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				details.setData(Uri.fromParts("package", selectedPackage, null));
				startActivity(details);
				return(true);
			}
			catch (Throwable ignore)
			{
				try
				{
					Intent details = new Intent(Intent.ACTION_VIEW);
					details.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
					details.putExtra("com.android.settings.ApplicationPkgName", selectedPackage);
					details.putExtra("pkg", selectedPackage);
					startActivity(details);
					return(true);
				}
				catch (Throwable ignore2) {}
			}
		}
		return(false);
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ResourceHelper.init(this);
		Prefs.init(this);
		themeHelper = new LocaleManager(this);
		setContentView(R.layout.application_picker);
		
		appList = (ViewAppList)findViewById(R.id.application_picker_id_list);
		sendButton = (Button)findViewById(R.id.application_picker_id_btn_send);
		cancelButton = (Button)findViewById(R.id.application_picker_id_btn_cancel);
		
		appList.setListener(this);
		sendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		registerForContextMenu(appList);
		tinyMenu = Prefs.isSmallMainMenu();
		// Every first load uses allApps true.
		allApps = true;
		showProgress();
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		try
		{
			populateContextMenu(menu, view, menuInfo);
		}
		catch (Throwable ignore) {}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// The item layout, row layout and styleables follow the small-menu preference before any
		// item is added. Each item is kept in a field so handleMenuItem can match it by identity.
		// The items use group ids 0 to 3, all with item id 0.
		if (super.onCreateOptionsMenu(menu))
		{
			boolean style = Prefs.isSmallMainMenu();
			if (style)
			{
				MenuHelper.overrideItemLayout(menu, 0, R.layout.tiny_menu_item_list, -1);
				MenuHelper.overrideRowLayout(menu, R.layout.tiny_menu_view_icon, 0, 0);
				MenuHelper.applyStyleableOverrides();
			}
			else
			{
				MenuHelper.restoreItemLayout(menu);
				MenuHelper.restoreRowLayout(menu);
				MenuHelper.restoreStyleables();
			}
			optionsMenu = menu;
			// Recorded so onResume can detect a later change to the preference.
			tinyMenu = style;
			selectAllItem = menu.add(0, 0, 0, R.string.menu_select_all);
			selectNoneItem = menu.add(1, 0, 0, R.string.menu_select_none);
			invertItem = menu.add(2, 0, 0, R.string.menu_select_invert);
			userAppsItem = menu.add(3, 0, 0, R.string.apppicker_user_apps);
			updateMenuTitle(menu, style);
			return(true);
		}
		return(false);
	}

	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		return(handleMenuItem(item));
	}

	@Override
	protected final void onPause()
	{
		super.onPause();
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		if (super.onPrepareOptionsMenu(menu))
		{
			boolean style = Prefs.isSmallMainMenu();
			if (style)
			{
				MenuHelper.overrideItemLayout(menu, 0, R.layout.tiny_menu_item_list, -1);
				MenuHelper.overrideRowLayout(menu, R.layout.tiny_menu_view_icon, 0, 0);
				MenuHelper.applyStyleableOverrides();
			}
			else
			{
				MenuHelper.restoreItemLayout(menu);
				MenuHelper.restoreRowLayout(menu);
				MenuHelper.restoreStyleables();
			}
			// userAppsItem exists here because Android calls onCreateOptionsMenu before
			// onPrepareOptionsMenu. The label shows the current allApps state each time the menu
			// opens.
			userAppsItem.setTitle(allApps ? R.string.apppicker_all_apps : R.string.apppicker_user_apps);
			updateMenuTitle(menu, style);
			return(true);
		}
		return(false);
	}

	@Override
	protected final void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected final void onResume()
	{
		super.onResume();
		themeHelper.updateLocale(this, this);
		boolean style = Prefs.isSmallMainMenu();
		// Only a changed preference hands the existing menu to MenuHelper.refreshCallback, so an
		// unchanged setting costs nothing on resume.
		if (tinyMenu != style)
		{
			tinyMenu = style;
			if (optionsMenu != null) MenuHelper.refreshCallback(optionsMenu);
		}
	}

	@Override
	protected final void onStart()
	{
		super.onStart();
	}

	@Override
	protected final void onStop()
	{
		super.onStop();
	}
}
