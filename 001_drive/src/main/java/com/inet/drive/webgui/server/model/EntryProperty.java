package com.inet.drive.webgui.server.model;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.NamedExtension;

import java.text.DateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Base class for all extensible fields of an entry.
 *
 * @param <RawType> the type if the values for comparing and filtering
 * @param <FormattedType> the type if the values for UI display
 *
 */
public abstract class EntryProperty<RawType, FormattedType> implements NamedExtension
{
    /**
     * hash map for thread local usages
     */
    private static class HashMapThreadLocal<T extends HashMap<?, ?>> extends ThreadLocal<T>
    {

        /**
         * create the map
         *
         * @return the map
         */
        protected T createMap()
        {
            return (T)new HashMap<Object, Object>();
        }

        /*
         * (non-Javadoc)
         * @see java.lang.ThreadLocal#initialValue()
         */
        @Override
        protected T initialValue()
        {
            return createMap();
        }

    }

    private String name;

    private Supplier<String> displayNameSupplier;

    /**
     * DateFormat instances are not thread-safe, so each thread keeps its own cache, keyed by
     * locale.
     */
    private static final ThreadLocal<HashMap<Locale, DateFormat>> dateFormatCache = new HashMapThreadLocal<HashMap<Locale, DateFormat>>();
    
    /**
     * Creates a new field
     * 
     * @param name the internal name of this field
     * @param msgKey the server message key for the display name
     */
    public EntryProperty( String name, String msgKey )
    {
        this.name = name;
        // The message is looked up on each call to getDisplayName, not once at construction.
        this.displayNameSupplier = () -> DrivePlugin.MSG_SERVER.getMsg( msgKey );
    }
    
    /**
     * Get date format for thread local locale.
     * 
     * @return the date format
     */
    protected DateFormat getDateFormat()
    {
        Locale locale = ClientLocale.getThreadLocale();
        Map<Locale, DateFormat> map = dateFormatCache.get();
        DateFormat dateFormat = map.get( locale );
        if( dateFormat == null )
        {
            // Created once per thread and locale, with short date and short time style.
            dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
            map.put( locale, dateFormat );
        }
        return dateFormat;
    }


    /**
     * Internal key that should not contain spaces.
     *
     * @return the name the internal key
     */
    @Override
    public String getExtensionName()
    {
        return name;
    }

    /**
     * Get the display name of the field.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return displayNameSupplier.get();
    }

    /**
     * Reads the values and returns them directly or for creating the formatted values.
     * 
     * @param entry the entry
     * @return the raw value
     */
    public abstract RawType readRawValue( DriveEntry entry );

    /**
     * Create a formatted value from raw value
     * 
     * @param rawValue Raw value
     * @return formatted value
     */
    public abstract FormattedType formatValue( RawType rawValue );

    /**
     * Compares two nullable Long values.
     *
     * @param o1 the first value to be compared.
     * @param o2 the second value to be compared.
     * @return a negative integer, zero, or a positive integer as the first value is less than, equal to, or greater than the second.
     */
    protected int compareNullable( Long o1, Long o2 )
    {
        // Null sorts before any value and two nulls are equal. Example: (null, 5) gives -1, (5,
        // null) gives 1.
        if( o1 != null )
        {
            return o2 != null ? o1.compareTo( o2 ) : 1;
        }
        return o2 != null ? -1 : 0;
    };

    /**
     * Get the comparator of this field.
     *
     * @return the comparator
     */
    protected abstract Comparator<CachedDriveEntry> getComparator();

    /**
     * Allows you to sort entries based on the specified order and an {@link EntryProperty}.
     */
    public static class EntryPropertyComparator implements Comparator<Object>
    {
        private boolean ascending;

        private Comparator<CachedDriveEntry> comparator;

        /**
         * Creates a new {@link EntryPropertyComparator}.
         *
         * @param property variable to determine the sorted variable.
         * @param ascending whether the entries should be sorted in ascending or descending order.
         */
        public EntryPropertyComparator( EntryProperty<?, ?> property, boolean ascending )
        {
            this.ascending = ascending;
            this.comparator = property.getComparator();
        }

        /**
         * Compare two entries.
         *
         * @param entry1 to compare
         * @param entry2 to compare
         * @return Comparator.compare result
         */
        public int compareEntries( CachedDriveEntry entry1, CachedDriveEntry entry2 )
        {
            int result = comparator.compare( entry1, entry2 );
            // For descending order the result of the property comparator is negated, which keeps
            // the order of equal entries.
            return ascending ? result : -result;
        }

        /*
         * (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            // Every object passed in must be a CachedDriveEntry, or the cast throws
            // ClassCastException.
            return compareEntries( (CachedDriveEntry)o1, (CachedDriveEntry)o2 );
        }

    }
}
