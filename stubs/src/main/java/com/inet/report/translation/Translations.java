// Stand-in for the host platform: the translations stored in a report (one property set per locale).
package com.inet.report.translation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

/**
 * Translations of a report: key = original text, value = translated text, per locale.
 */
public class Translations
{
    private final Map<Locale, Properties> translations = new LinkedHashMap<>();

    /**
     * Adds the translation of a locale.
     * @param locale the locale
     * @param props the texts
     */
    public void putTranslation( Locale locale, Properties props )
    {
        translations.put( locale, props );
    }

    /** @return the locales with a translation */
    public Set<Locale> getAvailableLocales()
    {
        return translations.keySet();
    }

    /**
     * @param locale the locale
     * @return the texts for the locale, empty if none
     */
    public Properties getTranslation( Locale locale )
    {
        Properties props = translations.get( locale );
        return props == null ? new Properties() : props;
    }
}
