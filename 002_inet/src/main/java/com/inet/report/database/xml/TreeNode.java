package com.inet.report.database.xml;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the structure of a data file. Elements with the same name under the same parent share one node, so the tree
 * describes the shape of the data: a node with leaf children is a table, the leaves are its columns. A leaf keeps the
 * text of its latest occurrence and learns its value type from all texts it saw.
 */
class TreeNode
{
    @Nullable
    private final TreeNode parent;

    @Nonnull
    private final String name;

    @Nullable
    private final Locale locale;

    private final Map<String, TreeNode> children = new LinkedHashMap<>();

    @Nullable
    private String text;

    private boolean hasValues;

    private boolean numberPossible = true;

    private boolean booleanPossible = true;

    private boolean datePossible = true;

    private boolean dateTimePossible = true;

    /**
     * @param parent the parent, null for the root
     * @param name the element name
     * @param locale the locale of numbers written with a decimal comma, null for none
     */
    TreeNode( @Nullable TreeNode parent, @Nonnull String name, @Nullable Locale locale )
    {
        this.parent = parent;
        this.name = name;
        this.locale = locale;
    }

    @Nonnull
    String getName()
    {
        return name;
    }

    @Nullable
    TreeNode getParent()
    {
        return parent;
    }

    @Nonnull
    Collection<TreeNode> getChildren()
    {
        return children.values();
    }

    int getChildCount()
    {
        return children.size();
    }

    /**
     * @param childName the element name
     * @return the child with the name, null if there is none
     */
    @Nullable
    TreeNode getChild( String childName )
    {
        return children.get( childName );
    }

    /**
     * Returns the child with the name, created at its first occurrence.
     */
    @Nonnull
    TreeNode getOrCreateChild( @Nonnull String childName )
    {
        return children.computeIfAbsent( childName, n -> new TreeNode( this, n, locale ) );
    }

    /**
     * Clears the texts of the children at the start of a new occurrence of this node, so a child missing in it reads as
     * null.
     */
    void clearChildTexts()
    {
        for( TreeNode child : children.values() )
        {
            child.text = null;
        }
    }

    /**
     * Sets the text of the current occurrence and narrows the possible value types.
     *
     * @param value the text, null for a null value
     * @param quoted true if the text was quoted, so it is a string
     */
    void setText( @Nullable String value, boolean quoted )
    {
        text = value;
        if( value == null )
        {
            return;
        }
        hasValues = true;
        if( quoted )
        {
            numberPossible = booleanPossible = datePossible = dateTimePossible = false;
            return;
        }
        numberPossible = numberPossible && parseNumber( value ) != null;
        booleanPossible = booleanPossible && parseBoolean( value ) != null;
        datePossible = datePossible && parseDate( value ) != null;
        dateTimePossible = dateTimePossible && parseDateTime( value ) != null;
    }

    /**
     * @return the text of the current occurrence, null if none
     */
    @Nullable
    String getText()
    {
        return text;
    }

    /**
     * @return the value of the current occurrence, converted to the value type
     */
    @Nullable
    Object getValue()
    {
        return convert( text );
    }

    /**
     * Returns the value type of a leaf: 6 number, 8 boolean, 9 date, 15 date-time or 11 string (also for leaves without
     * values).
     */
    int getType()
    {
        if( !hasValues )
        {
            return 11;
        }
        if( numberPossible )
        {
            return 6;
        }
        if( booleanPossible )
        {
            return 8;
        }
        if( datePossible )
        {
            return 9;
        }
        if( dateTimePossible )
        {
            return 15;
        }
        return 11;
    }

    /**
     * Converts a text of this node to its value type.
     *
     * @param value the text
     * @return the value, null for null
     */
    @Nullable
    Object convert( @Nullable String value )
    {
        if( value == null )
        {
            return null;
        }
        switch( getType() )
        {
            case 6:
                return parseNumber( value );
            case 8:
                return parseBoolean( value );
            case 9:
                return parseDate( value );
            case 15:
                return parseDateTime( value );
            default:
                return value;
        }
    }

    @Nullable
    private Number parseNumber( @Nonnull String value )
    {
        String trimmed = value.trim();
        if( trimmed.isEmpty() )
        {
            return null;
        }
        try
        {
            return Double.valueOf( new BigDecimal( trimmed ).doubleValue() );
        }
        catch( NumberFormatException e )
        {
            if( locale == null )
            {
                return null;
            }
            // numbers in the notation of the locale, for example 1.234,5 in German
            ParsePosition pos = new ParsePosition( 0 );
            Number number = NumberFormat.getNumberInstance( locale ).parse( trimmed, pos );
            return pos.getIndex() == trimmed.length() && number != null ? Double.valueOf( number.doubleValue() ) : null;
        }
    }

    @Nullable
    private static Boolean parseBoolean( @Nonnull String value )
    {
        if( value.equalsIgnoreCase( "true" ) )
        {
            return Boolean.TRUE;
        }
        if( value.equalsIgnoreCase( "false" ) )
        {
            return Boolean.FALSE;
        }
        return null;
    }

    @Nullable
    private static Date parseDate( @Nonnull String value )
    {
        try
        {
            return Date.valueOf( LocalDate.parse( value.trim() ) );
        }
        catch( DateTimeParseException e )
        {
            return null;
        }
    }

    @Nullable
    private static Timestamp parseDateTime( @Nonnull String value )
    {
        String trimmed = value.trim();
        try
        {
            return Timestamp.valueOf( LocalDateTime.parse( trimmed ) );
        }
        catch( DateTimeParseException e )
        {
            try
            {
                return Timestamp.from( OffsetDateTime.parse( trimmed ).toInstant() );
            }
            catch( DateTimeParseException e2 )
            {
                return null;
            }
        }
    }
}
