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
 * Extension point.
 *
 * @param <RawType> Raw data type.
 * @param <FormattedType> Formatted data type.
 */
public abstract class EntryField<RawType, FormattedType> implements NamedExtension {

    /**
     * DateFormat is not thread-safe, so each thread keeps its own formats, keyed by locale.
     */
    private static final ThreadLocal<HashMap<Locale, DateFormat>> dateFormatsByThread =
            new DateFormatThreadLocal<HashMap<Locale, DateFormat>>();

    private String name;

    /**
     * The right display name needs the locale at runtime. This is done by a supplier.
     */
    private Supplier<String> displayNameSupplier;

    /**
     * @param name Type that uniquely identifies the entry field.
     * @param displayName The display name of the field.
     */
    public EntryField(String name, String displayName) {
        this.name = name;
        // The message is looked up on every call, so the display name follows the current locale.
        this.displayNameSupplier = () -> DrivePlugin.MSG_SERVER.getMsg(displayName);
    }

    /**
     * Cached {@link DateFormat} depending on the client locale.
     *
     * @return the date format for the current client locale
     */
    protected DateFormat getDateFormat() {
        Locale locale = ClientLocale.getThreadLocale();
        Map<Locale, DateFormat> cache = dateFormatsByThread.get();
        // The per-thread cache grows by one format for each distinct client locale seen.
        DateFormat format = cache.get(locale);
        if (format == null) {
            // Short date and short time style for the client's locale.
            format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            cache.put(locale, format);
        }
        return format;
    }

    @Override
    public String getExtensionName() {
        return name;
    }

    /**
     * The display name of the field, like "Name" or "Size". For better understanding by the user.
     *
     * @return display name
     */
    public String getDisplayName() {
        return displayNameSupplier.get();
    }

    /**
     * Extract field data from the entry.
     *
     * @param entry The entry.
     * @return The field data.
     */
    public abstract Object extractRaw(DriveEntry entry);

    /**
     * Format the raw data.
     *
     * @param rawData The raw data, as returned by {@link #extractRaw(DriveEntry)}.
     * @return The formatted data.
     */
    public abstract Object formatRaw(Object rawData);

    /**
     * Format the raw data.
     *
     * @param rawData The raw data.
     * @return The formatted data.
     */
    @SuppressWarnings( "unchecked" )
    public FormattedType format2(RawType rawData) {
        return (FormattedType)formatRaw(rawData);
    }

    /**
     * Default implementation to compare Long.
     *
     * @param one a
     * @param two b
     * @return result of compareTo
     */
    protected int compareLongs(Long one, Long two) {
        // A null value sorts before any value, and two nulls are equal. Example:
        // compareLongs(null, 5L) is -1, compareLongs(5L, null) is 1.
        if (one != null) {
            if (two != null) {
                return one.compareTo(two);
            }
            return 1;
        }
        if (two != null) {
            return -1;
        }
        return 0;
    }

    /**
     * The comparator to sort by this field.
     *
     * @return The comparator.
     */
    protected abstract Comparator<CachedDriveEntry> getComparator();

    /**
     * Comparator for the server side.
     */
    public static class EntryComparator implements Comparator {

        private boolean ascending;

        private Comparator<CachedDriveEntry> comparator;

        /**
         * Create an entry comparator.
         *
         * @param field the field
         * @param ascending the direction
         */
        public EntryComparator(EntryField<?, ?> field, boolean ascending) {
            this.ascending = ascending;
            this.comparator = field.getComparator();
        }

        /**
         * Compare two cached drive entries.
         *
         * @param o1 first object
         * @param o2 second object
         * @return result of compare
         */
        public int compareEntries(CachedDriveEntry o1, CachedDriveEntry o2) {
            int answer = comparator.compare(o1, o2);
            // Descending order is produced by negating the result of the field's comparator.
            return ascending ? answer : -answer;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compare(Object o1, Object o2) {
            // Any object that is not a CachedDriveEntry causes a ClassCastException.
            return compareEntries((CachedDriveEntry)o1, (CachedDriveEntry)o2);
        }
    }

    private static class DateFormatThreadLocal<T extends HashMap<?, ?>> extends ThreadLocal {

        /**
         * Create a new map.
         *
         * @return new map.
         */
        protected T createMap() {
            return (T)new HashMap<>();
        }

        @Override
        protected Object initialValue() {
            // Each thread starts with its own empty map.
            return createMap();
        }
    }

}
