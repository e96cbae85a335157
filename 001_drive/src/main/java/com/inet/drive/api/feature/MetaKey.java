package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that defines meta data keys that can be assigned to or read from Entries or DataEntries
 * @param <T> the value type
 */
@InternalApi
public abstract class MetaKey<@Nonnull T>
{

    /**
     * A supplier to request labels for search tag i18n
     */
    public static class LabelSupplier implements Supplier<Object>
    {
        /**
         * The key is held rather than its label, so every call to get() asks getLabel() again and
         * the label is resolved when it is requested.
         */
        private final MetaKey<?> metaKey;

        /**
         * @param metaKey the meta key whose label is supplied
         */
        public LabelSupplier( MetaKey<?> metaKey )
        {
            this.metaKey = metaKey;
        }

        /**
         * Get the localized label.
         * @return the localized label.
         */
        public String label()
        {
            return metaKey.getLabel();
        }


        /**
         * {@inheritDoc}
         */
        @Override
        public Object get()
        {
            return label();
        }
    }

    @Nonnull
    private final String key;
    private final boolean displayInDetails;
    /**
     * Not final, so that setUseInSearch can change it after construction. getSearchTag reads it on
     * every call.
     */
    private boolean useInSearch;
    /**
     * Cached on the first call to getSearchTag and reused afterwards. Subclasses may assign their
     * own tag here. Even when a tag is cached, getSearchTag returns null while useInSearch is
     * false.
     */
    protected SearchTag searchTag;
    private final boolean appendForEachUIEntry;

    /**
     * Create an instance for a certain key and properties if it should be used in details and in search. By default,
     * appendForEachUIEntry is false.
     *
     * @param key the key under which this item is known
     * @param useInSearch true, if this data key should be used in search
     * @param displayInDetails true, if this key should be display in the details dialog.
     */
    protected MetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails )
    {
        this( key, useInSearch, displayInDetails, false );
    }

    /**
     * Create an instance for a certain key and properties if it should be used in details, in search and if it should
     * be appended for each UI entry.
     *
     * @param key the key under which this item is known
     * @param useInSearch true, if this data key should be used in search
     * @param displayInDetails true, if this key should be display in the details dialog.
     * @param appendForEachUIEntry true, if the value should be appended for each UI entry.
     */
    protected MetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails,
                       boolean appendForEachUIEntry )
    {
        this.key = key;
        this.appendForEachUIEntry = appendForEachUIEntry;
        // This overridable method is called from the constructor. A subclass override therefore
        // runs before the subclass's own fields are initialized.
        setUseInSearch( useInSearch );
        this.displayInDetails = displayInDetails;

        // Every instance registers itself here, including each static constant. This happens
        // before any subclass constructor body has run, so the registry receives an object whose
        // subclass state is not yet set.
        MetaKeyRegistry.register( this );
    }

    /**
     * Set the flag to deactivate search.
     * 
     * @param useInSearch false to deactivate search
     */
    protected void setUseInSearch( boolean useInSearch )
    {
        this.useInSearch = useInSearch;
    }

    /**
     * @return the key under which this item is known
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the label under which this data is to be displayed
     */
    @Nonnull
    public abstract String getLabel();

    /**
     * @return true if this key should be display in the details dialog.
     */
    public boolean isDisplayInDetails()
    {
        return displayInDetails;
    }

    /**
     * @return true, if this data key should be used in search
     */
    public boolean isUseInSearch()
    {
        return useInSearch;
    }

    /**
     * If true the value should be displayed in each row. Otherwise only in the first row.
     *
     * @return true if the value should be appended for each UI entry.
     */
    public boolean isAppendForEachUIEntry()
    {
        return appendForEachUIEntry;
    }

    /**
     * Invoked to format the value of this as human readable string.
     *
     * @param value to format as human readable string.
     * @return the formatted value is a human readable form.
     */
    @Nonnull
    public abstract String formatValue( @Nullable T value );

    /**
     * Get a search tag that can be used to search for this meta key
     *
     * @return a search tag for this meta key, or null if it is not used in search
     */
    @Nullable
    public SearchTag getSearchTag()
    {
        if( !useInSearch )
        {
            return null;
        }
        if( searchTag == null )
        {
            // Built once from the key string and a label supplier bound to this key, so the tag's
            // label stays current with getLabel().
            searchTag = new SearchTag( getKey(), new GuidTokenizer(), 0, new LabelSupplier( this ) );
        }
        return searchTag;
    }

    @Override
    public boolean equals( @Nullable Object o )
    {
        if( this == o )
        {
            return true;
        }
        // Comparing classes instead of using instanceof means that two keys with the same string
        // but different subclasses, for example "ID" as a DefaultMetaKey and as an EntryMetaKey,
        // are not equal.
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        MetaKey<?> other = (MetaKey<?>)o;
        return Objects.equals( key, other.key );
    }

    @Override
    public int hashCode()
    {
        // Uses only the key string, which keeps it consistent with equals: equal keys always share
        // the same string.
        return Objects.hash( key );
    }

}
