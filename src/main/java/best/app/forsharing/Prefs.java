/*
 * Wraps one app-wide SharedPreferences store behind static getters and setters, each returning a
 * fixed default or false when the store is missing, the key is absent or the call throws. init
 * must run first: it fills the shared atomic reference that every other method reads on each call.
 * Most readers check the reference for null and return their default. getString, getLocale, the
 * setters and clearLocale call it directly, so before init the exception is caught and they return
 * null or false. The chosen locale is saved together with the current language count, so a change
 * in the number of languages discards the saved choice.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import best.app.forsharing.cache.FileUtils;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/* Preferences. */
public final class Prefs {

	/**
	 * Null until init succeeds; once set, init never replaces it.
	 */
	private static final AtomicReference<SharedPreferences> prefs = new AtomicReference<SharedPreferences>();

	/**
	 * The application context is used, so the stored object does not depend on the passed context.
	 * If getSharedPreferences throws, the reference stays null and every later read falls back to
	 * its default.
	 */
	public static final void init(final Context context) {
		// Create shared preferences once.
		if (Prefs.prefs.get() == null) {
			try {
				Prefs.prefs.set(context.getApplicationContext().getSharedPreferences("best.app.forsharing_preferences",
					Context.MODE_PRIVATE));
			}
			catch (final Throwable th) {}
		}
	}

	/** Try to read persistent preference, no exception should be thrown. */
	public static final String getString(final String name) {
		String result = null;
		final SharedPreferences sp = Prefs.prefs.get();
		// A missing store makes the call throw, which is caught, so null covers three cases: no
		// store, no key, or a value of another type.
		try {
			result = sp.getString(name, null);
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final String getStringWithDefault(final String name, final String def) {
		String result = def;
		final SharedPreferences sp = Prefs.prefs.get();
		// def is returned for a missing store, an absent key, or a non-string value, because the
		// ClassCastException is caught.
		if (sp != null) {
			try {
				result = sp.getString(name, def);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final String getStringOrDefault(final String name) {
		final String path = Prefs.getString(name);
		// A stored path is kept only while FileUtils.fileExists accepts it; otherwise callers get
		// TaskFactory.defaultStorageRoot, so they always receive some path.
		if ((path == null) || !FileUtils.fileExists(path)) {
			return TaskFactory.defaultStorageRoot();
		}
		return path; // Return!
	}

	public static final boolean getBooleanPref(final String name) {
		final SharedPreferences sp = Prefs.prefs.get();
		// Defaults to true, unlike most flags below.
		boolean result = true;
		if (sp != null) {
			try {
				result = sp.getBoolean(name, true);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean setStringPref(final String name, final String value) {
		boolean result = false;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			final Editor editor = sp.edit();
			// A null value deletes the key instead of storing null, so getString afterwards
			// returns null as for a key never set.
			if (value != null) {
				editor.putString(name, value);
			}
			else {
				editor.remove(name);
			}
			// commit writes synchronously and reports success; a missing store ends in the catch
			// and returns false.
			result = editor.commit();
		}
		catch (final Throwable th) {}
		return result;
	}

	// Preference specific access routines.
	public static final boolean clearLocale() {
		boolean result = false;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			// Both keys go in one commit, so a failed write cannot leave one without the other.
			final Editor editor = sp.edit();
			editor.remove("locale");
			editor.remove("lang_count");
			result = editor.commit();
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final boolean setLocale(final Locale value) {
		boolean result = false;
		// A null locale returns false without touching the store.
		if (value != null) {
			final SharedPreferences sp = Prefs.prefs.get();
			try {
				final Editor editor = sp.edit();
				editor.putString("locale", value.toString());
				// The count stored here is what getLocale compares against on its next read.
				editor.putInt("lang_count", LocaleHelper.getLocaleCount());
				result = editor.commit();
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final Locale getLocale() {
		Locale locale = null;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			// An absent lang_count reads as 2. If the saved count is 5 and
			// LocaleHelper.getLocaleCount now returns 6, both keys are removed and null is
			// returned.
			if (sp.getInt("lang_count", 2) == LocaleHelper.getLocaleCount()) {
				final String ls = sp.getString("locale", null);
				locale = (ls != null) ? LocaleHelper.parseLocale(ls) : null;
			}
			else {
				// Reset language selection, language count changed.
				if (sp.contains("locale") || sp.contains("lang_count")) {
					Prefs.clearLocale();
				}
			}
		}
		catch (final Throwable th) {}
		return locale;
	}

	public static final long getCacheSize() {
		long result = 0L;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			// The value is stored as a string in megabytes, and the shift by 20 converts it to
			// bytes: the default "128" gives 128 << 20 = 134217728. An unparsable string is caught
			// and yields 0.
			result = Long.parseLong((sp != null) ? sp.getString("cache_size", "128") : "128") << 20;
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final boolean isCacheEnabled() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = true;
		if (sp != null) {
			try {
				result = sp.getBoolean("cache_sys", true);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isBugMessage() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = true;
		if (sp != null) {
			try {
				result = sp.getBoolean("bug_message", true);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean setBugMessage(final boolean on) {
		// Like the other setters, this returns the commit result, and false when there is no
		// store.
		boolean result = false;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			final Editor editor = sp.edit();
			editor.putBoolean("bug_message", on);
			result = editor.commit();
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final boolean isSpotMessage() {
		final SharedPreferences sp = Prefs.prefs.get();
		// Defaults to false, unlike isBugMessage.
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("spot_message", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean setSpotMessage(final boolean on) {
		boolean result = false;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			final Editor editor = sp.edit();
			editor.putBoolean("spot_message", on);
			result = editor.commit();
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final boolean isErrorSent() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("error_sent0", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean setErrorSent(final boolean on) {
		boolean result = false;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			final Editor editor = sp.edit();
			editor.putBoolean("error_sent0", on);
			result = editor.commit();
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final boolean isSmartExpandEnabled() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = true;
		if (sp != null) {
			try {
				result = sp.getBoolean("ui_smex", true);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isFsysLast() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("fsys_llast", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isMainMenuEnabled() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("ui_mmenu", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isOptionMenuEnabled() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("ui_omenu", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isToastShort() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = true;
		if (sp != null) {
			try {
				result = sp.getBoolean("ui_tshort", true);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final float getToastPercent() {
		final SharedPreferences sp = Prefs.prefs.get();
		float result = 0.8f;
		if (sp != null) {
			try {
				// The value is returned as stored; no range check is applied here or in
				// setTsPercent.
				result = sp.getFloat("ui_tsperc", 0.8f);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean setTsPercent(final float perc) {
		boolean result = false;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			final Editor editor = sp.edit();
			// Writes the same key that getToastPercent reads.
			editor.putFloat("ui_tsperc", perc);
			result = editor.commit();
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final boolean isDontShowAgain() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("ui_dontce", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isSmallBook() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("ui_smallbook", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isSmallMainMenu() {
		boolean result = false;
		// On Honeycomb or later, DeviceCompat makes this false without reading the store.
		if (!DeviceCompat.isHoneycombOrLater()) {
			final SharedPreferences sp = Prefs.prefs.get();
			if (sp != null) {
				try {
					result = sp.getBoolean("ui_smallmmenu", false);
				}
				catch (final Throwable th) {}
			}
		}
		return result;
	}

	public static final boolean isSmallContextMenu() {
		boolean result = false;
		// Same platform check as isSmallMainMenu.
		if (!DeviceCompat.isHoneycombOrLater()) {
			final SharedPreferences sp = Prefs.prefs.get();
			if (sp != null) {
				try {
					result = sp.getBoolean("ui_smallcmenu", false);
				}
				catch (final Throwable th) {}
			}
		}
		return result;
	}

	public static final boolean isOppPromptEnabled() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("opp_prompt", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isFtpPrompt() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("ftp_prompt", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isPowerLock() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = true;
		if (sp != null) {
			try {
				result = sp.getBoolean("power_lock", true);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isPowerLockServers() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = false;
		if (sp != null) {
			try {
				result = sp.getBoolean("power_lock_servers", false);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final boolean isPowerWake() {
		final SharedPreferences sp = Prefs.prefs.get();
		boolean result = true;
		if (sp != null) {
			try {
				result = sp.getBoolean("power_wake", true);
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final int getPbapVcardType() {
		final SharedPreferences sp = Prefs.prefs.get();
		int result = 0;
		if (sp != null) {
			try {
				// Stored as a string and parsed; a non-numeric value is caught and gives 0.
				result = Integer.parseInt(sp.getString("pbap_vcard", "0"));
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	public static final int getPbapFnameType() {
		final SharedPreferences sp = Prefs.prefs.get();
		int result = 0;
		if (sp != null) {
			try {
				// Same parse-and-fallback rule as getPbapVcardType, giving 0 on failure.
				result = Integer.parseInt(sp.getString("pbap_fname", "0"));
			}
			catch (final Throwable th) {}
		}
		return result;
	}

	// Provide trivial shortcut for putString with reset support.
	public static final boolean putStringOrRemove(final String name, final String value) {
		// Behaves exactly like setStringPref: a null value removes the key.
		boolean result = false;
		final SharedPreferences sp = Prefs.prefs.get();
		try {
			final Editor edit = sp.edit();
			if (value != null) {
				edit.putString(name, value);
			}
			else {
				edit.remove(name);
			}
			result = edit.commit();
		}
		catch (final Throwable th) {}
		return result;
	}

	public static final boolean saveString(final String name, final String value) {
		// Thin alias, so both names write the same key the same way.
		return Prefs.setStringPref(name, value);
	}
}
