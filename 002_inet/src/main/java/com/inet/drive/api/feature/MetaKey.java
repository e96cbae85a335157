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
 * A key for information about a drive entry.
 *
 * @param <T> the type of the value.
 */
@InternalApi
public abstract class MetaKey<@Nonnull T>
{
    @Nonnull
    private final String key;

    private final boolean displayInDetails;

    /**
     * Not final, because setUseInSearch can change this flag after construction.
     */
    private boolean useInSearch;

    /**
     * Created lazily and cached by getSearchTag. It is protected so subclasses can supply their
     * own tag instead.
     */
    protected SearchTag searchTag;

    private final boolean appendForEachUIEntry;

    /**
     * Creates a new instance. The instance will not append it self for all entries in the UI
     *
     * @param key the key of this instance
     * @param useInSearch true to value should be in a for a search index
     * @param displayInDetails true if the value should be displayed in the details view
     */
    protected MetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails )
    {
        this( key, useInSearch, displayInDetails, false );
    }

    /**
     * Creates a new instance.
     *
     * @param key the key of this instance
     * @param appendForEachUIEntry true if the meta key should append for each UI entry the value. The value can be set
     *            with #com.inet.drive.ui.api.DriveEntryState#setEntryMetaValue(com.inet.drive.ui.api.DriveEntryState,
     *            com.inet.drive.api.feature.MetaKey, Object)
     * @param useInSearch true to value should be in a for a search index
     * @param displayInDetails true if the value should be displayed in the details view
     */
    protected MetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails, boolean appendForEachUIEntry )
    {
        this.key = key;
        this.appendForEachUIEntry = appendForEachUIEntry;
        // Runs an overridable method during construction. A subclass override executes before that
        // subclass's own fields are assigned, so it must not rely on them.
        setUseInSearch( useInSearch );
        this.displayInDetails = displayInDetails;
        // Registers this instance while a subclass constructor may still be running, so fields
        // declared by the subclass are not yet assigned at this point.
        MetaKeyRegistry.register( this );
    }

    /**
     * Change the use in search flag. If the flag is false then no search tag is returned.
     * 
     * @param useInSearch true if the value should used for search.
     */
    protected void setUseInSearch( boolean useInSearch )
    {
        this.useInSearch = useInSearch;
    }

    /**
     * Gets the key of this instance.
     *
     * @return the key
     * @see com.inet.drive.api.feature.MetaData#NAME
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * Gets the formatted label. The value is in the default language.
     *
     * @return the label
     */
    @Nonnull
    public abstract String getLabel();

    /**
     * Test whether or not this entry key can be in the details view.
     *
     * @return true if the meta value can be drawn in the details view.
     */
    public boolean isDisplayInDetails()
    {
        return displayInDetails;
    }

    /**
     * true if the value should be in a for a search index.
     *
     * @return the index flag
     */
    public boolean isUseInSearch()
    {
        return useInSearch;
    }

    /**
     * If it is true append the value for each UI entry. The value can be set with
     * #com.inet.drive.ui.api.DriveEntryState#setEntryMetaValue(com.inet.drive.ui.api.DriveEntryState,
     * com.inet.drive.api.feature.MetaKey, Object).
     *
     * @return true if the meta key should append for each UI entry the value
     */
    public boolean isAppendForEachUIEntry()
    {
        return appendForEachUIEntry;
    }

    /**
     * Format the value as string.
     *
     * @param value the value or null
     * @return the formatted value
     */
    @Nonnull
    public abstract String formatValue( @Nullable T value );

    /**
     * Gets the SearchTag for this key. If the key is using in a search, the search has only one parameter with this
     * key.
     *
     * @return the SearchTag or null if this key is not used in search
     */
    @Nullable
    public SearchTag getSearchTag()
    {
        // Returns null whenever the flag is off, even if a tag was cached earlier.
        if( !useInSearch )
        {
            return null;
        }
        // The first call creates the tag and caches it, and later calls reuse it. If the flag is
        // switched back on, the previously cached tag is returned again.
        if( searchTag == null )
        {
            // The label is read through LabelSupplier on each get() instead of being captured now.
            searchTag = new SearchTag( getKey(), new GuidTokenizer(), 0, new LabelSupplier( this ) );
        }
        return searchTag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( @Nullable Object o )
    {
        if( this == o )
        {
            return true;
        }
        // Uses exact class equality, so keys of different subclasses with the same key string are
        // not equal.
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        MetaKey<?> key1 = (MetaKey<?>)o;
        return Objects.equals( key, key1.key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes only the key string, which stays consistent with equals because equal keys share
        // a key string.
        return Objects.hash( key );
    }

    /**
     * Gets the label. The label can be in different languages and the {@link Supplier#get()} will return a String.
     */
    public static class LabelSupplier implements Supplier
    {

        private final MetaKey<?> metaKey;

        /**
         * Create new instance.
         *
         * @param metaKey the model
         */
        public LabelSupplier( MetaKey<?> metaKey )
        {
            this.metaKey = metaKey;
        }

        /**
         * @return key in current locale
         */
        public String getLabel()
        {
            return metaKey.getLabel();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object get()
        {
            // The Supplier is raw, so get() is typed Object. Callers must cast the result to
            // String.
            return getLabel();
        }

    }

}
