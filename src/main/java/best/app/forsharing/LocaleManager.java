/*
 * Keeps the app's UI locale in line with a locale the user may have set in Prefs. The constructor
 * initialises Prefs, applies any stored locale and records the locale then in effect. Later,
 * updateLocale compares the wanted locale with the context's configuration and the recorded one.
 * If they differ, it reapplies the wanted locale and calls the window's execute2 to refresh.
 * Otherwise it only resets the default locale.
 */
package best.app.forsharing;

import android.content.Context;

import java.util.Locale;

public final class LocaleManager {
  private Locale appLocale;
  
  public LocaleManager(Context context) {
    Prefs.init(context);
    
    final Locale customLocale = Prefs.getLocale();
    
    if (customLocale != null) {
      LocaleHelper.setCurrentLocale(customLocale);
      LocaleHelper.setLocale(context, customLocale);
    }
    
    this.appLocale = LocaleHelper.getLocaleFromContext(context);
  }
  
  public final synchronized boolean updateLocale(Context context, ActionCallback window) {
    boolean retval = false;
    
    if (context != null) {
      /* Use the custom locale, or the system one when none is set */
      Locale customLocale = LocaleHelper.getCurrentLocale();
      if (customLocale == null) { customLocale = LocaleHelper.getSystemLocale(); }
      Locale confLocale = LocaleHelper.getLocaleFromContext(context);
      
      // Reapplies the locale when the configuration differs from the wanted or the recorded
      // locale, and returns true so callers know a change happened.
      if (!customLocale.equals(confLocale) || !this.appLocale.equals(confLocale)) {
        LocaleHelper.setLocale(context, customLocale);
        if (window != null) {
          try {
            window.execute2();
          } catch (final Throwable ignored) { }
        }
        this.appLocale = LocaleHelper.getLocaleFromContext(context);
        retval = true;
      } else {
        // When nothing changed but a custom locale is set, it is still made the default locale.
        if (LocaleHelper.getCurrentLocale() != null) {
          LocaleHelper.setDefaultLocale(customLocale);
        }
      }
    }
    
    return retval;
  }
}
