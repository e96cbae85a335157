package com.inet.drive.api.metadata;

import com.inet.annotations.InternalApi;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation for MetaKeys. Can be customized to tokenize properties before inserting them into the search
 * backend.
 *
 */
@InternalApi
public class DefaultMetaKey<T> extends MetaKey<@Nonnull T> {

    /**
     * Stays null with the four-argument constructor; search tag handling is then left entirely to
     * the base class.
     */
    private SearchTokenizer tokenizer;

    /**
     * @param key
     * @param useInSearch true if the value of this key should be added to the searchable index
     * @param displayInDetails true if the value of this key should be displayed in the details view
     * @param appendForEachUIEntry true if the value of this key should be shown for each file/folder in the file
     *            structure view
     */
    public DefaultMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails, boolean appendForEachUIEntry )
    {
        super( key, useInSearch, displayInDetails, appendForEachUIEntry );
    }

    /**
     * @param key
     * @param useInSearch true if the value of this key should be added to the searchable index
     * @param displayInDetails true if the value of this key should be displayed in the details view
     * @param appendForEachUIEntry true if the value of this key should be shown for each file/folder in the file
     *            structure view
     * @param tokenizer tokenizes input to increase flexibility of searching
     */
    public DefaultMetaKey( @Nonnull String key, boolean useInSearch, boolean displayInDetails,
            boolean appendForEachUIEntry, @Nonnull SearchTokenizer tokenizer )
    {
        this( key, useInSearch, displayInDetails, appendForEachUIEntry );
        // Set after the delegating constructor, so the tokenizer is the only difference between
        // the two constructors.
        this.tokenizer = tokenizer;
    }


    @Override
    @Nonnull
    public String getLabel()
    {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }


    @Override
    @Nonnull
    public String formatValue( @Nullable T value )
    {
        // Shows the value's own toString; null becomes an empty string.
        return value != null ? value.toString() : "";
    }


    @Override
    @Nullable
    public SearchTag getSearchTag()
    {
        if( tokenizer == null )
        {
            return super.getSearchTag();
        }

        // Returns null when not searchable, even if a tag was cached before.
        if( !isUseInSearch() )
        {
            return null;
        }

        // The tag is built once with the tokenizer and kept in the inherited searchTag field.
        if( searchTag == null )
        {
            searchTag = new SearchTag( getKey(), tokenizer, 0, new MetaKey.LabelSupplier( this ) );
        }

        return searchTag;
    }
}
