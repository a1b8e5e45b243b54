/*
 * Runs a contact picker over an expandable ViewContactList whose rows are grouped into contact
 * groups. onCreate reads three export options from the pref_contact_picker preferences, wires the
 * list and three buttons, and sets an initial title. Count changes drive onCountsChanged. The
 * options menu toggles and immediately saves each option, switches contact mode, and offers select
 * all, none and invert in a submenu. The long-press menu acts on a whole group or opens one
 * contact. Both send buttons return the selected IDs together with the three options and a flag
 * saying which button was pressed.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import best.app.forsharing.contacts2.ViewContactList;
import best.app.forsharing.contacts2.ContactItem;
import best.app.forsharing.contacts2.ContactGroup;
import best.app.forsharing.cache.FileUtils;

public final class AContactPicker2 extends BaseActivity implements View.OnClickListener,
                                                                   ViewContactList.CountListener,
                                                                   ActionCallback
{
	private Menu      optionsMenu;
	private boolean   tinyMenu;
	private TextView menuTitle;
	/**
	 * Parent of selectAllItem, selectNoneItem and invertItem; its own item is relabeled in
	 * execute2.
	 */
	private SubMenu selectSubMenu;
	private Button cancelButton;
	private MenuItem photoItem;
	private MenuItem charsItem;
	private MenuItem replaceItem;
	private MenuItem selectAllItem;
	private MenuItem selectNoneItem;
	private MenuItem invertItem;
	private MenuItem contactModeItem;
	/**
	 * This and the next two flags are sent back with the result. They are loaded in onCreate and
	 * saved on every toggle.
	 */
	private boolean replaceDoubleZero;
	private boolean withChars;
	private boolean withPhoto;
	private Button sendButton;
	private Button sendXButton;
	/**
	 * Stays null if getSharedPreferences throws. Toggles then still flip the fields, and the catch
	 * around each save absorbs the failure.
	 */
	private SharedPreferences prefs;
	private LocaleManager themeHelper;
	private ViewContactList contactList;
	
	/**
	 * Header rows get select all, none and invert entries in groups 16, 32 and 48, with the
	 * contact group's id as the item id. Contact rows get one entry in group 255 with the contact
	 * id. onContextItemSelected dispatches on these group ids, so the two methods must stay in
	 * step.
	 */
	private final void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		boolean style = Prefs.isSmallContextMenu();
		if (style) MenuHelper.overrideItemLayout(menu, 0, 0, R.layout.tiny_menu_item_list);
		else MenuHelper.restoreItemLayout(menu);
		long pos = ((ExpandableListView.ExpandableListContextMenuInfo)menuInfo).packedPosition;
		int type = ExpandableListView.getPackedPositionType(pos);
		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
		{
			int group = ExpandableListView.getPackedPositionGroup(pos);
			ContactGroup contactGroup = contactList.getGroupAt(group);
			if (contactGroup != null)
			{
				MenuHelper.setHeader(style, this, menu, contactGroup.name, null);
				// The group id travels as the int item id, so it is narrowed from long here and
				// read back through getGroupById.
				menu.add(16, (int)contactGroup.id, 0, R.string.menu_select_all);
				menu.add(32, (int)contactGroup.id, 1, R.string.menu_select_none);
				menu.add(48, (int)contactGroup.id, 2, R.string.menu_select_invert);
			}
		}
		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
		{
			int group = ExpandableListView.getPackedPositionGroup(pos);
			int child = ExpandableListView.getPackedPositionChild(pos);
			ContactItem contactItem = contactList.getContact(group, child);
			if (contactItem != null)
			{
				DisplayMetrics metrics = ResourceHelper.getResources().getDisplayMetrics();
				float dpSizeX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
				float dpSizeY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, metrics);
				int  pxSizeX = (int)dpSizeX;
				int  pxSizeY = (int)dpSizeY;
				// The photo is scaled to 48dp square, for example 144x144 pixels at density 3.0.
				// An exception here, such as from a null photo, is swallowed by
				// onCreateContextMenu's catch, and the menu keeps only what was added before it.
				Bitmap scaled = Bitmap.createScaledBitmap(contactItem.getPhoto(), pxSizeX, pxSizeY, true);
				MenuHelper.setHeader(style, this, menu, contactItem.name, new BitmapDrawable(scaled));
				menu.add(255, (int)contactItem.id, 0, R.string.context_info_contact);
			}
		}
	}
	
	/**
	 * Behaves the same as in the app picker: a null menu reuses the view found last time.
	 */
	private final synchronized void updateMenuTitle(Menu optionsMenu, boolean style)
	{
		if (optionsMenu != null) menuTitle = MoreItemHelper.findMoreItemView(optionsMenu);
		if (style) MoreItemHelper.setText(menuTitle, "");
		else MoreItemHelper.setMoreText(menuTitle);
	}
	
	@Override
	public final void execute2()
	{
		sendButton.setText(R.string.contactpicker_send_1);
		sendXButton.setText(R.string.contactpicker_send_X);
		cancelButton.setText(R.string.common_cancel);
		onCountsChanged(contactList.getSelectedCount(), contactList.getTotalCount());
		if (photoItem != null) photoItem.setTitle(R.string.contactpicker_iphoto);
		if (charsItem != null) charsItem.setTitle(R.string.contactpicker_ichars);
		if (replaceItem != null) replaceItem.setTitle(R.string.contactpicker_rplus);
		if (selectSubMenu != null) {selectSubMenu.getItem().setTitle(R.string.menu_both_select);}
		if (selectAllItem != null) selectAllItem.setTitle(R.string.menu_select_all);
		if (selectNoneItem != null) selectNoneItem.setTitle(R.string.menu_select_none);
		if (invertItem != null) invertItem.setTitle(R.string.menu_select_invert);
		// When getContactMode is true the item reads contactpicker_num; otherwise it reads
		// contactpicker_all.
		if (contactModeItem != null) contactModeItem.setTitle(contactList.getContactMode() ? R.string.contactpicker_num : R.string.contactpicker_all);
		updateMenuTitle(null, Prefs.isSmallMainMenu());
	}

	@Override
	public final void onCountsChanged(int selectedContacts, int totalContacts)
	{
		// Send needs at least one selection and sendX at least two. For example, exactly 1
		// selected enables send but leaves sendX disabled.
		sendButton.setEnabled(selectedContacts > 0);
		sendXButton.setEnabled(selectedContacts > 1);
		setTitle(String.format(ResourceHelper.getString(selectedContacts != 1 ? R.string.contactpicker_title_X : R.string.contactpicker_title_1), selectedContacts, totalContacts));
	}
	
	/**
	 * Matches by identity against the stored items. The submenu's own item matches none of them,
	 * so it returns false.
	 */
	public final boolean handleMenuItem(MenuItem item)
	{
		boolean found = true;
		if (selectAllItem == item) contactList.selectAll();
		else if (selectNoneItem == item) contactList.deselectAll();
		else if (invertItem == item) contactList.toggleAll();
		else if (contactModeItem == item) contactList.toggleContactMode();
		else if (photoItem == item)
		{
			// The value flips in memory first. commit then writes it synchronously, and a failed
			// write is ignored, so the new value holds for this session at least.
			withPhoto = withPhoto ? false : true;
			try
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("with_photo", withPhoto);
				editor.commit();
			}
			catch (Throwable ignore) {}
		}
		else if (charsItem == item)
		{
			withChars = withChars ? false : true;
			try
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("with_chars", withChars);
				editor.commit();
			}
			catch (Throwable ignore) {}
		}
		else if (replaceItem == item)
		{
			replaceDoubleZero = replaceDoubleZero ? false : true;
			try
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("replace_00", replaceDoubleZero);
				editor.commit();
			}
			catch (Throwable ignore) {}
		}
		else found = false;
		return(found);
	}
	
	@Override
	public final void onClick(View source)
	{
		if (source == cancelButton)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		// Both buttons build the same result. EXTRA_CONTACT_1OX is true for sendButton and false
		// for sendXButton.
		if ((source == sendButton) || (source == sendXButton))
		{
			Intent data = new Intent();
			data.putExtra("it.medieval.contacts.EXTRA_CONTACT_REP", replaceDoubleZero);
			data.putExtra("it.medieval.contacts.EXTRA_CONTACT_IMG", withPhoto);
			data.putExtra("it.medieval.contacts.EXTRA_CONTACT_CHR", withChars);
			data.putExtra("it.medieval.contacts.EXTRA_CONTACT_IDS", contactList.getSelected());
			data.putExtra("it.medieval.contacts.EXTRA_CONTACT_1OX", source == sendButton);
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
		// These group ids are the ones set in populateContextMenu. Group 255 carries a contact id;
		// the other three carry a group id.
		switch (item.getGroupId())
		{
			case 255:
			{
				// startActivitySafe starts the contact intent built from the item id.
				FileUtils.startActivitySafe(this, ViewContactList.contactIntent(item.getItemId()));
				return(true);
			}
			case 16:
			{
				contactList.selectGroup(contactList.getGroupById(item.getItemId()));
				return(true);
			}
			case 32:
			{
				contactList.deselectGroup(contactList.getGroupById(item.getItemId()));
				return(true);
			}
			case 48:
			{
				contactList.toggleGroup(contactList.getGroupById(item.getItemId()));
				return(true);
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
		try
		{
			// Defaults are photo on, chars on and replace_00 off. The same values are applied if
			// reading the preferences throws.
			prefs = getSharedPreferences("pref_contact_picker", Context.MODE_PRIVATE);
			withPhoto = prefs.getBoolean("with_photo", true);
			withChars = prefs.getBoolean("with_chars", true);
			replaceDoubleZero = prefs.getBoolean("replace_00", false);
		}
		catch (Throwable ignore)
		{
			withPhoto = true;
			withChars = true;
			replaceDoubleZero = false;
		}
		themeHelper = new LocaleManager(this);
		setContentView(R.layout.contact_picker_2);
		
		contactList = (ViewContactList)findViewById(R.id.contact_picker_id_list);
		sendButton = (Button)findViewById(R.id.contact_picker_id_btn_send_1);
		sendXButton = (Button)findViewById(R.id.contact_picker_id_btn_send_X);
		cancelButton = (Button)findViewById(R.id.contact_picker_id_btn_cancel);
		
		contactList.setListener(this);
		registerForContextMenu(contactList);
		sendButton.setOnClickListener(this);
		sendXButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		tinyMenu = Prefs.isSmallMainMenu();
		// The initial title and button state assume nothing is selected yet; a count of 0 disables
		// both send buttons.
		onCountsChanged(0, contactList.getTotalCount());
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
		// Top-level items sit in group 0 with ids 0 to 4, and the submenu's entries sit in group 1
		// with ids 0 to 2. Each is kept in a field for matching by identity in handleMenuItem.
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
			tinyMenu = style;
			photoItem = menu.add(0, 0, 0, R.string.contactpicker_iphoto);
			charsItem = menu.add(0, 1, 1, R.string.contactpicker_ichars);
			replaceItem = menu.add(0, 2, 2, R.string.contactpicker_rplus);
			// setHeaderIcon returns the SubMenu, so the chain still yields the submenu rather than
			// its item.
			selectSubMenu = menu.addSubMenu(0, 3, 3, R.string.menu_both_select).setIcon(R.drawable.menu_select).setHeaderIcon(R.drawable.menu_select);
			contactModeItem = menu.add(0, 4, 4, R.string.contactpicker_num);
			selectAllItem = selectSubMenu.add(1, 0, 0, R.string.menu_select_all);
			selectNoneItem = selectSubMenu.add(1, 1, 1, R.string.menu_select_none);
			invertItem = selectSubMenu.add(1, 2, 2, R.string.menu_select_invert);
			updateMenuTitle(menu, style);
			return(true);
		}
		return(false);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		return(handleMenuItem(item));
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
			// Check icons are refreshed each time the menu opens, so they show option changes made
			// since onCreateOptionsMenu.
			photoItem.setIcon(withPhoto ? R.drawable.check_on : R.drawable.check_off);
			charsItem.setIcon(withChars ? R.drawable.check_on : R.drawable.check_off);
			replaceItem.setIcon(replaceDoubleZero ? R.drawable.check_on : R.drawable.check_off);
			contactModeItem.setTitle(contactList.getContactMode() ? R.string.contactpicker_num : R.string.contactpicker_all);
			updateMenuTitle(menu, style);
			return(true);
		}
		return(false);
	}
	
	@Override
	protected final void onResume()
	{
		super.onResume();
		themeHelper.updateLocale(this, this);
		boolean style = Prefs.isSmallMainMenu();
		// Only a changed small-menu preference hands the existing menu to
		// MenuHelper.refreshCallback.
		if (tinyMenu != style)
		{
			tinyMenu = style;
			if (optionsMenu != null) MenuHelper.refreshCallback(optionsMenu);
		}
	}
}
