/*
 * Holds the app's table of supported languages, each with a flag drawable and an optional credit
 * text, and maps any Locale onto a table row. Matching compares language, and compares country
 * only when the table row has one, so normalizeLocale turns en_US into the table's en row and
 * anything unsupported into English. setLocale uses the system locale when given null and ignores
 * unsupported locales. For supported ones it writes the normalized locale into the application
 * context's Resources configuration, and it changes the JVM default only after setCurrentLocale
 * has stored a locale.
 */
package best.app.forsharing;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public final class LocaleHelper
{
    /**
     * Returned whenever a locale cannot be read or is not in the table.
     */
    private static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
    /**
     * Null until setCurrentLocale is called; setLocale checks this value to decide whether to
     * change the JVM default locale.
     */
    private static final AtomicReference<Locale> currentLocale = new AtomicReference<Locale>();
    
    /**
     * Array index is the public index used by getLocaleByIndex and getFlagResource. The first
     * row's null locale never matches in findLocaleInfo, and index 0 gives null from
     * getLocaleByIndex, which setLocale turns into the system locale. The zh_CN row must stay
     * before plain zh: zh_CN matches the former, while zh_TW fails its country check and falls
     * through to zh.
     */
    private static final LocaleInfo[] LOCALE_INFOS = new LocaleInfo[] { 
        new LocaleInfo(null,                    R.drawable.flag_xx,      null),
        new LocaleInfo(new Locale("en"),        R.drawable.flag_en,      null),
        new LocaleInfo(new Locale("it"),        R.drawable.flag_it,      "Widget: Paolo Bianchi (www.widget.example)"),
        new LocaleInfo(new Locale("fr"),        R.drawable.flag_fr,      "Translator: Marie Dupont (www.translation-agency.example)"),
        new LocaleInfo(new Locale("es"),        R.drawable.flag_es,      "Translator: Juan Perez (translator.es@mail.example)"),
        new LocaleInfo(new Locale("ru"),        R.drawable.flag_ru,      "Translator: Ivan Petrov (http://cv.translator-ru.example)"),
        new LocaleInfo(new Locale("de"),        R.drawable.flag_de,      "Translation by http://www.translation-agency.example/"),
        new LocaleInfo(new Locale("pt"),        R.drawable.flag_pt,      "Translator: Joao Silva (translator.pt@mail.example)"),
        new LocaleInfo(new Locale("zh", "CN"),  R.drawable.flag_zh_cn,   "Translator: Li Wei (translator.zh@mail.example)"),
        new LocaleInfo(new Locale("pl"),        R.drawable.flag_pl,      null),
        new LocaleInfo(new Locale("nl"),        R.drawable.flag_nl,      "Translator: Jan Jansen (translator.nl@mail.example)"),
        new LocaleInfo(new Locale("zh"),        R.drawable.flag_zh_tw,   "Translator: Li Wei (translator.zh@mail.example)"),
        new LocaleInfo(new Locale("el"),        R.drawable.flag_el,      "Translator: Nikos Papadopoulos (translator.el@mail.example)"),
        new LocaleInfo(new Locale("cs"),        R.drawable.flag_cs,      "Translator: Petr Svoboda (translator.cs@mail.example)"),
        new LocaleInfo(new Locale("tr"),        R.drawable.flag_tr,      "Translator: Mehmet Demir (translator.tr@mail.example)"),
        new LocaleInfo(new Locale("nb"),        R.drawable.flag_nb,      "Translator: Ola Nordmann (translator.nb@mail.example)"),
        new LocaleInfo(new Locale("sv"),        R.drawable.flag_sv,      "Translator: Sven Svensson (translator.sv@mail.example)"),
        new LocaleInfo(new Locale("ja"),        R.drawable.flag_ja,      "i18n: Taro Yamada (translator.ja@mail.example)"),
        new LocaleInfo(new Locale("hu"),        R.drawable.flag_hu,      "Translator: Istvan Nagy (translator.hu@mail.example)"),
        new LocaleInfo(new Locale("iw"),        R.drawable.flag_iw,      "Translator: David Levi (translator.iw@mail.example)"),
        new LocaleInfo(new Locale("ar"),        R.drawable.flag_ar,      "Translator: Ahmed Hassan (http://www.translator-ar.example)"),
        new LocaleInfo(new Locale("ko"),        R.drawable.flag_ko,      null),
    };
    
    /**
     * Out-of-range indexes give 0 instead of throwing.
     */
    public static final int getFlagResource(final int index)
    {
        return (((index >= 0) && (index < LocaleHelper.getLocaleCount())) ? LOCALE_INFOS[index].flagRes : 0);
    }
    
    public static final Locale getCurrentLocale()
    {
        return LocaleHelper.currentLocale.get();
    }
    
    public static final Locale getLocaleFromContext(final Context context)
    {
        try
        {
            // The result is always a table locale. A null context, or any failure reading the
            // configuration, gives English.
            return (context != null) ? LocaleHelper.normalizeLocale(context.getApplicationContext().getResources().getConfiguration().locale) : LocaleHelper.DEFAULT_LOCALE;
        }
        catch (Throwable e)
        {
            return LocaleHelper.DEFAULT_LOCALE;
        }
    }
    
    public static final Locale parseLocale(final String locale)
    {
        Locale result;
        
        try
        {
            result = null;
            
            if (locale != null)
            {
                // Splits on underscores: 'pt_BR' becomes Locale("pt", "BR"), and parts after the
                // third are dropped.
                final String[] parts = locale.split("_");
                
                if (parts != null)
                {
                    switch (parts.length)
                    {
                        // Happens when the string holds only underscores, such as "__", because
                        // split drops trailing empty strings.
                        case 0:
                            return null;
                        
                        case 1:
                            result = new Locale(parts[0]);
                            break;
                            
                        case 2:
                            result = new Locale(parts[0], parts[1]);
                            break;
                            
                        default:
                            result = new Locale(parts[0], parts[1], parts[2]);
                            break;
                    }
                }
            }
            
            return result;
        }
        catch (Throwable e)
        {
            // Any failure gives null, the same result as a null argument.
            return null;
        }
    }
    
    public static final void setLocale(final Context context, final Locale locale)
    {
        if (context != null)
        {
            Locale newLocale;
            
            if (locale == null)
            {
                newLocale = LocaleHelper.getSystemLocale();
            }
            else
            {
                newLocale = locale;
            }
            
            // An unsupported locale changes nothing: the JVM default and the resources stay as
            // they were.
            if (LocaleHelper.isSupportedLocale(newLocale))
            {
                if (LocaleHelper.getCurrentLocale() != null)
                {
                    LocaleHelper.setDefaultLocale(newLocale);
                }
            
                LocaleHelper.applyConfiguration(context.getApplicationContext(), newLocale);
            }
        }
    }
    
    public static final void setCurrentLocale(final Locale locale)
    {
        LocaleHelper.currentLocale.set(((locale != null) ? LocaleHelper.normalizeLocale(locale) : null));
    }
    
    /**
     * Matching is asymmetric, because only loc1's country counts. ("zh", "zh_TW") matches, but
     * ("zh_CN", "zh_TW") does not. Two nulls match; a single null never does.
     */
    private static final boolean isSameLocale(final Locale loc1, final Locale loc2)
    {
        if ((loc1 != null) && (loc2 != null))
        {
            if (LocaleHelper.hasCountry(loc1))
            {
                return loc1.getLanguage().equals(loc2.getLanguage()) && loc1.getCountry().equals(loc2.getCountry());
            }
            else
            {
                return loc1.getLanguage().equals(loc2.getLanguage());
            }
        }
        else
        {
            return (loc1 == loc2);
        }
    }
    
    public static final int getLocaleCount()
    {
        return LocaleHelper.LOCALE_INFOS.length;
    }
    
    public static final String getTranslatorCredit(final Locale locale)
    {
        final LocaleInfo li = LocaleHelper.findLocaleInfo(locale);
        return ((li != null) ? li.credit : null);
    }
    
    public static final Locale getLocaleByIndex(final int index)
    {
        return (((index >= 0) && (index < LocaleHelper.getLocaleCount())) ? LocaleHelper.LOCALE_INFOS[index].locale : null);
    }
    
    private static final void applyConfiguration(final Context context, final Locale locale)
    {
        final Resources resources = context.getResources();
        final Locale newLocale = LocaleHelper.normalizeLocale(locale);
        // Changes a copy of the configuration, and calls updateConfiguration only when the
        // normalized target differs from the normalized current locale.
        final Configuration config = new Configuration(resources.getConfiguration());
        
        if (!newLocale.equals(LocaleHelper.normalizeLocale(config.locale)))
        {
            config.locale = newLocale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
    
    public static final Locale getSystemLocale()
    {
        try
        {
            return LocaleHelper.normalizeLocale(Resources.getSystem().getConfiguration().locale);
        }
        catch (Throwable e)
        {
            return LocaleHelper.DEFAULT_LOCALE;
        }
    }
    
    public static final boolean isSupportedLocale(final Locale locale)
    {
        return (LocaleHelper.findLocaleInfo(locale) != null);
    }
    
    public static final void setDefaultLocale(final Locale locale)
    {
        final Locale newLocale = ((locale == null) ? LocaleHelper.getSystemLocale() : locale);
        final Locale system = Resources.getSystem().getConfiguration().locale;
        final Locale normalized = LocaleHelper.normalizeLocale(newLocale);
        
        // If the request normalizes to the same table row as the system locale, the system locale
        // itself becomes the JVM default, keeping its country: with system en_GB, a request for en
        // sets en_GB. Otherwise the requested locale is used unnormalized.
        Locale.setDefault(LocaleHelper.isSameLocale(normalized, system) ? system : newLocale);
    }
    
    /**
     * Scans in table order and the first match wins; null input gives null.
     */
    private static final LocaleInfo findLocaleInfo(final Locale locale)
    {
        if (locale != null)
        {
            for (final LocaleInfo li : LocaleHelper.LOCALE_INFOS)
            {
                if (LocaleHelper.isSameLocale(li.locale, locale))
                {
                    return li;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the table's own Locale instance, so equals checks against table rows succeed; a null
     * or unsupported locale gives English.
     */
    private static final Locale normalizeLocale(final Locale locale)
    {
        if (locale != null)
        {
            final LocaleInfo li = LocaleHelper.findLocaleInfo(locale);
            
            if (li != null)
            {
                return li.locale;
            }
        }
        
        return LocaleHelper.DEFAULT_LOCALE;
    }
    
    private static final boolean hasCountry(final Locale locale)
    {
        if (locale != null)
        {
            final String country = locale.getCountry();
            
            if (country != null)
            {
                // A country counts only if it has at least two characters.
                return (country.length() >= 2);
            }
        }
        
        return false;
    }
    
    /**
     * One table row: the locale (null in the first row), the flag drawable id, and an optional
     * credit text returned by getTranslatorCredit.
     */
    private static final class LocaleInfo
    {
        public final Locale locale;
        public final int flagRes;
        public final String credit;
        
        public LocaleInfo(final Locale locale, final int flagRes, final String credit)
        {
            this.locale = locale;
            this.flagRes = flagRes;
            this.credit = credit;
        }
    }
}
