// Stand-in for the host platform: localized messages of a plug-in, read from its .properties resource bundles
// (ResourceBundle, with the class loader of the given class) and formatted with MessageFormat. A missing bundle or
// key gives the key itself.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.http.servlet.ClientLocale;

/**
 * Localized messages.
 */
public class I18nMessages
{
    private final String      bundleName;

    private final ClassLoader loader;

    /**
     * Messages of a bundle, found with the class loader of an object's class.
     * @param bundleName the bundle name
     * @param owner the object whose class loader finds the bundle
     */
    public I18nMessages( @Nonnull String bundleName, @Nonnull Object owner )
    {
        this( bundleName, owner.getClass() );
    }

    /**
     * @param bundleName the base name of the bundle, e.g. "com.example.i18n.Labels"
     * @param clazz a class whose class loader finds the bundle
     */
    public I18nMessages( @Nonnull String bundleName, @Nonnull Class<?> clazz )
    {
        this.bundleName = bundleName;
        ClassLoader classLoader = clazz.getClassLoader();
        this.loader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
    }

    /**
     * @return the base name of the bundle
     */
    @Nonnull
    public String getBundleName()
    {
        return bundleName;
    }

    @Nullable
    private ResourceBundle bundle( Locale locale )
    {
        try
        {
            return ResourceBundle.getBundle( bundleName, locale == null ? Locale.ROOT : locale, loader,
                                             ResourceBundle.Control.getNoFallbackControl( ResourceBundle.Control.FORMAT_PROPERTIES ) );
        }
        catch( MissingResourceException e )
        {
            return null;
        }
    }

    @Nullable
    private String pattern( Locale locale, String key )
    {
        ResourceBundle bundle = bundle( locale );
        if( bundle == null || !bundle.containsKey( key ) )
        {
            return null;
        }
        return bundle.getString( key );
    }

    /**
     * Returns a message in the locale of the current request (ClientLocale), formatted with the arguments.
     * @param key the key
     * @param args the arguments for {0}, {1}, ...
     * @return the message, or the key if it is missing
     */
    @Nonnull
    public String getMsg( @Nonnull String key, Object... args )
    {
        return getMsg( ClientLocale.getThreadLocale(), key, args );
    }

    /**
     * Returns a message in a locale, formatted with the arguments.
     * @param locale the locale
     * @param key the key
     * @param args the arguments for {0}, {1}, ...
     * @return the message, or the key if it is missing
     */
    @Nonnull
    public String getMsg( @Nullable Locale locale, @Nonnull String key, Object... args )
    {
        String pattern = pattern( locale, key );
        if( pattern == null )
        {
            return key;
        }
        if( args == null || args.length == 0 )
        {
            return pattern;
        }
        try
        {
            return new MessageFormat( pattern, locale == null ? Locale.ROOT : locale ).format( args );
        }
        catch( IllegalArgumentException e )
        {
            return pattern;
        }
    }

    /**
     * @param key the key
     * @return true if the bundle has the key
     */
    public boolean hasMsg( @Nonnull String key )
    {
        return pattern( ClientLocale.getThreadLocale(), key ) != null;
    }

    /**
     * @param key the key
     * @param locale the locale to look in
     * @return true if the bundle has the key for the locale
     */
    public boolean hasMsg( @Nonnull String key, Locale locale )
    {
        return pattern( locale, key ) != null;
    }
}
