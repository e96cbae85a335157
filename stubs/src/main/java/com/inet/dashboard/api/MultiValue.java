// Stand-in for the host platform: a table-like value of a dashboard widget (column/category names and rows of values).
package com.inet.dashboard.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Categories (names) and rows; each row has a name, an optional link and one value per category.
 */
public class MultiValue
{
    private final List<Object> category;

    private final List<Row>    rows = new ArrayList<>();

    private String             statusMessage;

    private String             valueFormat;

    /**
     * Creates an empty value.
     */
    public MultiValue()
    {
        this( new ArrayList<>() );
    }

    /**
     * @param category the category names
     */
    public MultiValue( List<?> category )
    {
        this.category = new ArrayList<>( category );
    }

    /**
     * @param name a category name
     */
    public void addName( Object name )
    {
        category.add( name );
    }

    /**
     * Starts a new row; later addValue calls fill it.
     * @param name the row name, or null
     * @param link the link of the row, or null
     */
    public void addRow( String name, URI link )
    {
        rows.add( new Row( name, link, new ArrayList<>() ) );
    }

    /**
     * Adds a complete row.
     * @param name the row name, or null
     * @param link the link of the row, or null
     * @param values the values
     */
    public void addRow( String name, URI link, List<?> values )
    {
        rows.add( new Row( name, link, new ArrayList<>( values ) ) );
    }

    /**
     * Adds a value to the last row; starts a row without name if there is none.
     * @param value the value
     */
    public void addValue( Object value )
    {
        if( rows.isEmpty() )
        {
            addRow( null, null );
        }
        rows.get( rows.size() - 1 ).getValues().add( value );
    }

    /**
     * @return the category names (mutable)
     */
    public List<Object> getCategory()
    {
        return category;
    }

    /**
     * @return the rows (mutable)
     */
    public List<Row> getRows()
    {
        return rows;
    }

    /**
     * @param statusMessage a message shown instead of or besides the values
     */
    public void setStatusMessage( String statusMessage )
    {
        this.statusMessage = statusMessage;
    }

    /**
     * @return the status message or null
     */
    public String getStatusMessage()
    {
        return statusMessage;
    }

    /**
     * @param valueFormat format of the values, e.g. "{value} GB"
     */
    public void setValueFormat( String valueFormat )
    {
        this.valueFormat = valueFormat;
    }

    /**
     * @return the value format or null
     */
    public String getValueFormat()
    {
        return valueFormat;
    }

    /**
     * One row of a multi value.
     */
    public static class Row
    {
        private final String       name;

        private final URI          link;

        private final List<Object> values;

        Row( String name, URI link, List<Object> values )
        {
            this.name = name;
            this.link = link;
            this.values = values;
        }

        /**
         * @return the row name or null
         */
        public String getName()
        {
            return name;
        }

        /**
         * @return the link or null
         */
        public URI getLink()
        {
            return link;
        }

        /**
         * @return the values (mutable)
         */
        public List<Object> getValues()
        {
            return values;
        }
    }
}
