package com.inet.drive.api.metadata;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaKey;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import javax.annotation.Nullable;

/**
 * String metadata key
 */
public class StringMetaKey extends MetaKey<String> {

    /**
     * @param key to create for
     * @param useInSearch if true it is used for regular text search
     * @param displayInDetails true if it should be displayed in details page
     */
    public StringMetaKey (String key, boolean useInSearch, boolean displayInDetails) {
        super( key, useInSearch, displayInDetails );
    }

    @Override
    public String getLabel() {
        return DrivePlugin.MSG_SERVER.getMsg( "meta.key." + getKey() );
    }

    @Override
    public String formatValue( String value ) {
        // A null value formats as an empty string instead of throwing.
        return value != null ? value.toString() : "";
    }

    @Override
    @Nullable
    public SearchTag getSearchTag() {
        if( isUseInSearch() && searchTag == null) {
            // String values are indexed as IDs through a GUID tokenizer. The tag is built once;
            // after that the superclass answers.
            searchTag = new SearchTag( getKey( ), SearchDataType.ID, false, new GuidTokenizer( ), 1000, new LabelSupplier( this ), false );
            return searchTag;
        }
        return super.getSearchTag( );
    }

}
