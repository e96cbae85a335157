package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * The ListLayoutData with the display fields of the mobile view list mode
 */
@JsonData
public class ListLayoutData
{

    @JsonData
    public static class FieldData
    {
        private String key;

        private FieldData()
        {
            // JSON
        }

        /**
         * 
         * @param key the field key
         */
        public FieldData( String key )
        {
            this.key = key;
        }
    }

    private List<FieldData> fields;

    /**
     * Private, only for JSON deserialization.
     */
    private ListLayoutData()
    {
        // JSON
    }

    /**
     * @param fields List of {@link FieldData} to display
     */
    public ListLayoutData( List<String> fields )
    {
        this.fields = new ArrayList<>();
        // Each key becomes one FieldData in the same order; a null list throws
        // NullPointerException.
        fields.forEach( key -> this.fields.add( new FieldData( key ) ) );
    }

    /**
     * @return list of {@link FieldData} to display
     */
    public List<FieldData> getFields()
    {
        return fields;
    }
}
