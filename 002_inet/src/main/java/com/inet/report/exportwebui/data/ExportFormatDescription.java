package com.inet.report.exportwebui.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A DTO-class to describe a format or format category. In case of a category, the key will be an empty String
 */
@JsonData
public class ExportFormatDescription extends LocalizedKey
{
    /**
     * If set to {@code true} the export process will change to the background mode when wait time increases.
     */
    private boolean asyncWithProgress;

    private List<String> filters;

    /**
     * When there are two or more filters, the list is sorted case-insensitively and a combined
     * filter is put in front. Example: "*.htm" and "*.html" give "*.(htm|html)", "*.htm",
     * "*.html".
     */
    public ExportFormatDescription( String key, String label, boolean asyncWithProgress, Set<String> filters )
    {
        super( key, label );
        this.asyncWithProgress = asyncWithProgress;
        this.filters = new ArrayList<>( filters );
        if( this.filters != null && this.filters.size() > 1 )
        {
            this.filters.sort( (s1, s2) -> String.CASE_INSENSITIVE_ORDER.compare( s1, s2 ) );
            // Every filter loses its first two characters, and the order follows the given set,
            // not the sorted list.
            String allFilter = filters.stream().map( filter -> filter.substring( 2 ) ).collect( Collectors.joining("|", "*.(", ")" ) );
            this.filters.add( 0, allFilter );
        }
    }
}
