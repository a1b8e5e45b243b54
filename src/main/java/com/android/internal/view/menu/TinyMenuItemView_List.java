/*
 * A menu list item view for the platform menu framework that shows only a title. Icons, checks and
 * shortcuts are ignored. The MenuView styleable ids are not public, so a static initializer reads
 * them by reflection on com.android.internal.R. The constructor uses those ids to fetch the item
 * background and text appearance, and onFinishInflate applies both once the title and shortcut
 * views are found. initialize then copies the title, enabled state and visibility from the menu
 * item.
 */
package com.android.internal.view.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import best.app.forsharing.R;

import java.lang.reflect.Field;

public final class TinyMenuItemView_List extends FrameLayout implements MenuView.ItemView {

	// com.android.internal.R
	private static int[] com_MenuView;
	/**
	 * Stays -1 if its reflection lookup fails, as does the next field; the array stays null.
	 */
	private static int com_MenuView_itemBackground;
	private static int com_MenuView_itemTextAppearance;
	/**
	 * Cached internal shortcut id; -1 means not yet resolved.
	 */
	private static int shortcut_id = -1;

	// components
	private final Drawable mBackground;
	private final int mTextAppearance;
	private TextView title_tv;
	private TextView shortcut;

	// elemento del menu attuale
	private Object mItemData;
	private final Context mTextAppearanceContext;

	/**
	 * Reads com.android.internal.R.id.shortcut once and caches it; on failure it returns the app's
	 * own R.id.shortcut without caching, so the lookup is retried on the next call.
	 */
	private static final synchronized int getShortcutID() {
		if(shortcut_id != -1) {
			return shortcut_id;
		} else {
			int id = R.id.shortcut;
			try {
				Class rC = Class.forName("com.android.internal.R$id");
				Field f = rC.getDeclaredField("shortcut");
				f.setAccessible(true);
				shortcut_id = f.getInt(null);
				id = shortcut_id;
			} catch(Throwable t) {
			}
			return id;
		}
	}

	static {
		// Defaults kept for any lookup that fails; finally stores whatever was obtained, so a
		// partial failure can leave the array set while an index stays -1.
		int id2 = -1, id3 = -1;
		int[] menuView = null;
		try {
			Class rC = Class.forName("com.android.internal.R$styleable");
			if(rC != null) {
				Field f = rC.getDeclaredField("MenuView");
				f.setAccessible(true);
				menuView = (int[])f.get(null);
				f = rC.getDeclaredField("MenuView_itemBackground");
				f.setAccessible(true);
				id2 = f.getInt(null);
				f = rC.getDeclaredField("MenuView_itemTextAppearance");
				f.setAccessible(true);
				id3 = f.getInt(null);
			}
		} catch(Throwable t) {
		} finally {
			TinyMenuItemView_List.com_MenuView = menuView;
			TinyMenuItemView_List.com_MenuView_itemBackground = id2;
			TinyMenuItemView_List.com_MenuView_itemTextAppearance = id3;
		}
	}

	public TinyMenuItemView_List(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public TinyMenuItemView_List(Context context, AttributeSet attributeSet, int defaultType) {
		super(context, attributeSet);
		Drawable bck = null;
		int txt = -1;
		this.mTextAppearanceContext = context;
		// Any exception here leaves the background null and the text appearance -1; assigning the
		// final fields in finally sets them on every path.
		try {
			TypedArray a = context.obtainStyledAttributes(attributeSet, TinyMenuItemView_List.com_MenuView, defaultType, 0);
			txt = a.getResourceId(TinyMenuItemView_List.com_MenuView_itemTextAppearance, -1);
			bck = a.getDrawable(TinyMenuItemView_List.com_MenuView_itemBackground);
			a.recycle();
		} catch(Throwable t) {
		} finally {
			this.mTextAppearance = txt;
			this.mBackground = bck;
		}
	}

	@Override
	public final MenuItemImpl getItemData() {
		// Returns null until initialize has stored an item.
		return (MenuItemImpl)mItemData;
	}

	@Override
	public final void initialize(MenuItemImpl item, int type) {
		mItemData = item;
		if(item != null) {
			setTitle(item.toString());
			setEnabled(item.isEnabled());
			setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();
		title_tv = (TextView)findViewById(android.R.id.title);
		shortcut = (TextView)findViewById(R.id.shortcut);
		// Renumbers the shortcut view with getShortcutID's result, which is the internal id when
		// reflection succeeded.
		if(shortcut != null)
			shortcut.setId(getShortcutID());
		if(mBackground != null)
			setBackgroundDrawable(mBackground);
		// Applies the text appearance only when one was resolved, then matches the title's pixel
		// size to the shortcut's, overriding the appearance's size.
		if(title_tv != null && mTextAppearance != -1) {
			title_tv.setTextAppearance(mTextAppearanceContext, mTextAppearance);
			if(shortcut != null)
				title_tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, shortcut.getTextSize());
		}
	}

	@Override
	public final boolean prefersCondensedTitle() {
		return false;
	}

	/**
	 * Check, icon and shortcut calls are accepted and ignored; showsIcon and prefersCondensedTitle
	 * return false to match.
	 */
	@Override
	public final void setCheckable(boolean p) {
	}

	@Override
	public final void setChecked(boolean p) {
	}

	@Override
	public final void setIcon(Drawable p) {
	}

	@Override
	public final void setShortcut(boolean p1, char p2) {
	}

	@Override
	public final void setTitle(CharSequence l) {
		// Does nothing before onFinishInflate finds the title view; a null title shows as empty
		// text.
		if(title_tv != null)
			title_tv.setText(l != null ? l : "");
	}

	@Override
	public final boolean showsIcon() {
		return false;
	}
}
