/*
 * Supplies a do-nothing MenuItem so code can hold a non-null item where a menu lookup gave none.
 * wrap and unwrap convert between null and an instance of this class, so the item can travel
 * through MenuItem-typed code and turn back into null before anything acts on it. Every query
 * answers zero, false, '\0' or null, and every setter ignores its argument.
 */
package best.app.forsharing;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public final class EmptyMenuItem implements MenuItem {
	public EmptyMenuItem() {
	}

	/**
	 * Replaces a null item with a new placeholder; any other item, including an existing
	 * placeholder, comes back unchanged.
	 */
	public static final MenuItem wrap(MenuItem item) {
		return item == null ? new EmptyMenuItem() : item;
	}

	/**
	 * Turns any placeholder back into null, whether or not wrap made it; real items and null pass
	 * through as they are.
	 */
	public static final MenuItem unwrap(MenuItem item) {
		return item instanceof EmptyMenuItem ? null : item;
	}

	/**
	 * Both expand calls report false and change nothing, which matches isActionViewExpanded
	 * staying false.
	 */
	public boolean collapseActionView() { return false; }
	public boolean expandActionView() { return false; }
	public ActionProvider getActionProvider() { return null; }
	public View getActionView() { return null; }
	public char getAlphabeticShortcut() { return '\0'; }
	public int getGroupId() { return 0; }
	public Drawable getIcon() { return null; }
	public Intent getIntent() { return null; }
	public int getItemId() { return 0; }
	public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
	public char getNumericShortcut() { return '\0'; }
	public int getOrder() { return 0; }
	public SubMenu getSubMenu() { return null; }
	public CharSequence getTitle() { return null; }
	public CharSequence getTitleCondensed() { return null; }
	public boolean hasSubMenu() { return false; }
	public boolean isActionViewExpanded() { return false; }
	public boolean isCheckable() { return false; }
	public boolean isChecked() { return false; }
	/**
	 * Reported as disabled and hidden, so code that checks these flags skips the placeholder.
	 */
	public boolean isEnabled() { return false; }
	public boolean isVisible() { return false; }
	/**
	 * Setters return null rather than this item, so a chained call such as setTitle(t).setIcon(i)
	 * cannot be made on a placeholder.
	 */
	public MenuItem setActionProvider(ActionProvider actionProvider) { return null; }
	public MenuItem setActionView(int resId) { return null; }
	public MenuItem setActionView(View view) { return null; }
	public MenuItem setAlphabeticShortcut(char alphaChar) { return null; }
	public MenuItem setCheckable(boolean checkable) { return null; }
	public MenuItem setChecked(boolean checked) { return null; }
	public MenuItem setEnabled(boolean enabled) { return null; }
	public MenuItem setIcon(int iconRes) { return null; }
	public MenuItem setIcon(Drawable icon) { return null; }
	public MenuItem setIntent(Intent intent) { return null; }
	public MenuItem setNumericShortcut(char numericChar) { return null; }
	public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) { return null; }
	public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener) { return null; }
	public MenuItem setShortcut(char numericChar, char alphaChar) { return null; }
	public void setShowAsAction(int actionEnum) { }
	public MenuItem setShowAsActionFlags(int actionEnum) { return null; }
	public MenuItem setTitle(int title) { return null; }
	public MenuItem setTitle(CharSequence title) { return null; }
	public MenuItem setTitleCondensed(CharSequence title) { return null; }
	public MenuItem setVisible(boolean visible) { return null; }
}
