package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

/**
 * The sorting of the folder list that a user chose last. It is stored as JSON in the user field
 * "drivelistsorting" and sent to the client on connect.
 */
@JsonData
public class ListSortingData
{

    /**
     * The name of the field to sort by, like in {@link ListFolderRequest}.
     */
    private String sortBy = "name";

    /**
     * True to sort in ascending order.
     */
    private boolean ascending = true;

    /**
     * Creates the default sorting: by name, ascending. Also used when read from JSON.
     */
    public ListSortingData()
    {
    }

    /**
     * Creates a sorting.
     *
     * @param sortBy the name of the field to sort by
     * @param ascending true to sort in ascending order
     */
    public ListSortingData( String sortBy, boolean ascending )
    {
        this.sortBy = sortBy;
        this.ascending = ascending;
    }
}
