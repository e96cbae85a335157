/*
 * Serves rows held in memory through the JDBC ResultSet interface, so code written against
 * ResultSet can read data that never came from a database. The private value method is the single
 * read path: every typed getter goes through it, and it checks the closed flag, the cursor and the
 * column index, then records whether the value was null for wasNull. Numeric getters add a second
 * step, number, which turns Number, Boolean and numeric text into a Number before narrowing it.
 * The cursor is one int shared by all positioning methods; absolute holds the clamping rules and
 * relative, first and last delegate to it. Name-based getters resolve the name with findColumn
 * first and then call the index-based getter.
 */
package com.inet.report.database;

import com.inet.report.database.rs.SimpleResultSetMetaData;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A read-only, scrollable result set over rows held in memory (an array of values per row). Getters convert between
 * numbers, text, booleans and dates where that is plain; updates and streams are not supported.
 */
public class SimpleResultSet implements ResultSet
{
    /**
     * Column names in order; position i is JDBC column i + 1, and the length is the upper bound
     * value checks column indexes against.
     */
    @Nonnull
    private final String[] columns;

    /**
     * The list given to the constructor is kept as is, so addRow appends to the caller's list and
     * the caller's later changes show here. Row count is read from it on every call, so
     * positioning methods always see the current size.
     */
    @Nonnull
    private final List<Object[]> rows;

    /** index of the current row; -1 before the first row */
    private int index = -1;

    /**
     * Holds the result of the most recent successful value read; a failed read leaves it
     * unchanged.
     */
    private boolean wasNull;

    /**
     * Set by close and never cleared.
     */
    private boolean closed;

    /**
     * Creates an empty result set; rows are added with {@link #addRow(Object[])}.
     * @param columns the column names
     */
    public SimpleResultSet( @Nonnull String[] columns )
    {
        // An ArrayList is created here so that addRow can append; the list-taking constructors
        // need a list that supports add if addRow is to be used, as a fixed-size list throws
        // UnsupportedOperationException.
        this( columns, new ArrayList<>() );
    }

    /**
     * Creates a result set over the given rows (the list is used, not copied).
     * @param columns the column names
     * @param rows the rows, one value per column
     */
    public SimpleResultSet( @Nonnull String[] columns, @Nonnull List<Object[]> rows )
    {
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Creates a result set over the given rows (the list is used, not copied).
     * @param columns the column names
     * @param rows the rows, one value per column
     */
    public SimpleResultSet( @Nonnull List<String> columns, @Nonnull List<Object[]> rows )
    {
        // The names are copied into a new array; the list itself is not kept.
        this( columns.toArray( new String[columns.size()] ), rows );
    }

    /**
     * Adds a row at the end.
     * @param row the values, one per column
     */
    public void addRow( Object[] row )
    {
        // No length check: a shorter row reads null in its missing columns, and values past the
        // column count can never be read because value rejects indexes above columns.length.
        rows.add( row );
    }

    /**
     * Returns rather than throws the exception so that each caller can write throw unsupported()
     * and the compiler sees the method end; every unsupported call gets the same message.
     */
    private static SQLException unsupported()
    {
        return new SQLException( "unsupported method call" );
    }

    /**
     * Returns the value of a column in the current row.
     */
    private Object value( int columnIndex ) throws SQLException
    {
        if( closed )
        {
            throw new SQLException( "result set is closed" );
        }
        // Both cursor positions off the data fail here: -1 before the first row and rows.size()
        // after the last.
        if( index < 0 || index >= rows.size() )
        {
            throw new SQLException( "no current row" );
        }
        // Column indexes are 1-based as in JDBC: with three columns, 1 to 3 are accepted and 0 or
        // 4 throw.
        if( columnIndex < 1 || columnIndex > columns.length )
        {
            throw new SQLException( "invalid column index: " + columnIndex );
        }
        Object[] row = rows.get( index );
        // short rows read as null in the missing columns
        Object value = columnIndex <= row.length ? row[columnIndex - 1] : null;
        // Set only after all checks pass, so a primitive getter that returns 0 for null can be
        // told apart from a real 0 through wasNull.
        wasNull = value == null;
        return value;
    }

    /**
     * Shared by all numeric getters; returns null for a null value so each caller can pick its own
     * default.
     */
    private Number number( int columnIndex ) throws SQLException
    {
        Object value = value( columnIndex );
        if( value == null )
        {
            return null;
        }
        if( value instanceof Number )
        {
            // Any Number, such as Integer, Double or BigDecimal, is returned unchanged and
            // narrowed later by the caller.
            return (Number)value;
        }
        if( value instanceof Boolean )
        {
            // true becomes 1 and false becomes 0, so getInt on a Boolean column yields 1 or 0.
            return ((Boolean)value).booleanValue() ? 1 : 0;
        }
        try
        {
            // Any other value is parsed from its text after trimming, so " 42 " gives 42 and "1e3"
            // gives 1000, as BigDecimal accepts exponent notation.
            return new BigDecimal( value.toString().trim() );
        }
        catch( NumberFormatException e )
        {
            // The NumberFormatException is kept as the cause; text such as "abc" ends up here.
            throw new SQLException( "no number: " + value, e );
        }
    }

    @Override
    public boolean next() throws SQLException
    {
        // The cursor stops at rows.size(), so calling next again after the end keeps returning
        // false without moving further. On an empty set the first call moves from -1 to 0, which
        // already is the after-last position.
        if( index < rows.size() )
        {
            index++;
        }
        return index < rows.size();
    }

    @Override
    public boolean previous() throws SQLException
    {
        // The cursor stops at -1, so repeated calls before the first row keep returning false.
        if( index >= 0 )
        {
            index--;
        }
        return index >= 0;
    }

    @Override
    public boolean absolute( int p0 ) throws SQLException
    {
        // Positive p0 counts from the start and negative from the end, clamped to the positions
        // before first and after last. With 3 rows: 0 gives -1 (before first), 2 gives index 1, 9
        // gives 3 (after last), -1 gives 2 (the last row), -5 gives -1.
        index = p0 >= 0 ? Math.min( p0, rows.size() + 1 ) - 1 : Math.max( rows.size() + p0, -1 );
        return index >= 0 && index < rows.size();
    }

    @Override
    public boolean relative( int p0 ) throws SQLException
    {
        // index + 1 is the current 1-based row number. A result below 1 is clamped to 0, which
        // absolute maps to before the first row: at row 3, relative(-1) goes to row 2 and
        // relative(-5) to before first.
        return absolute( Math.max( index + 1 + p0, 0 ) );
    }

    @Override
    public boolean first() throws SQLException
    {
        // On an empty set absolute(1) sets the cursor to 0, the after-last position, and returns
        // false.
        return absolute( 1 );
    }

    @Override
    public boolean last() throws SQLException
    {
        // On an empty set absolute(-1) puts the cursor before the first row and returns false.
        return absolute( -1 );
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        index = -1;
    }

    @Override
    public void afterLast() throws SQLException
    {
        // rows.size() marks the position after the last row; value rejects it.
        index = rows.size();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        // An empty set is never before first or after last, as the ResultSet contract asks; the
        // same holds for the following checks.
        return index < 0 && !rows.isEmpty();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        return index >= rows.size() && !rows.isEmpty();
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        return index == 0 && !rows.isEmpty();
    }

    @Override
    public boolean isLast() throws SQLException
    {
        // With one row, index 0 is both first and last.
        return index == rows.size() - 1 && !rows.isEmpty();
    }

    @Override
    public int getRow() throws SQLException
    {
        // Returns 0 whenever the cursor is off the data, before first or after last.
        return index >= 0 && index < rows.size() ? index + 1 : 0;
    }

    @Override
    public void close() throws SQLException
    {
        // Only marks the set closed; the rows are kept. Value reads throw afterwards, while the
        // positioning methods do not check the flag.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Refers to the column read last, by any getter, whether by index or by name.
        return wasNull;
    }

    @Override
    public int findColumn( String p0 ) throws SQLException
    {
        // The match ignores case and the first match wins, so with duplicate names the later
        // columns cannot be reached by name. A name that matches nothing, null included, throws.
        for( int i = 0; i < columns.length; i++ )
        {
            if( columns[i].equalsIgnoreCase( p0 ) )
            {
                return i + 1;
            }
        }
        throw new SQLException( "unknown column: " + p0 );
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return new SimpleResultSetMetaData( columns, null );
    }

    @Override
    public Statement getStatement() throws SQLException
    {
        // No statement belongs to this set, so null is returned as the interface allows.
        return null;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        // no warnings are collected
    }

    @Override
    public int getType() throws SQLException
    {
        // Reported as scrollable because the positioning methods above move freely over the
        // in-memory list.
        return TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() throws SQLException
    {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        // Fixed; setFetchDirection does not change what is reported here.
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection( int p0 ) throws SQLException
    {
        // all rows are in memory
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        // Reports the number of rows, as all of them are already held.
        return rows.size();
    }

    @Override
    public void setFetchSize( int p0 ) throws SQLException
    {
        // all rows are in memory
    }

    @Override
    public Object getObject( int p0 ) throws SQLException
    {
        // The stored object is returned as is, with no conversion.
        return value( p0 );
    }

    @Override
    public Object getObject( String p0 ) throws SQLException
    {
        return value( findColumn( p0 ) );
    }

    @Override
    public <T> T getObject( int p0, Class<T> p1 ) throws SQLException
    {
        Object value = value( p0 );
        // Null passes through as null for any class; a value that already is of the requested
        // class is returned unchanged.
        if( value == null || p1.isInstance( value ) )
        {
            return p1.cast( value );
        }
        // String is the one conversion offered: the value's toString result.
        if( p1 == String.class )
        {
            return p1.cast( value.toString() );
        }
        // For example, an Integer asked for as Long throws here, as no numeric widening is done.
        throw new SQLException( "cannot convert " + value.getClass().getName() + " to " + p1.getName() );
    }

    @Override
    public <T> T getObject( String p0, Class<T> p1 ) throws SQLException
    {
        return getObject( findColumn( p0 ), p1 );
    }

    @Override
    public String getString( int p0 ) throws SQLException
    {
        Object value = value( p0 );
        // Uses toString of the stored object, so a Double 1.0 reads as "1.0" and a java.sql.Date
        // as yyyy-mm-dd.
        return value == null ? null : value.toString();
    }

    @Override
    public String getString( String p0 ) throws SQLException
    {
        return getString( findColumn( p0 ) );
    }

    @Override
    public boolean getBoolean( int p0 ) throws SQLException
    {
        Object value = value( p0 );
        if( value instanceof Boolean )
        {
            // Checks run in order: Boolean first, then Number, then text.
            return ((Boolean)value).booleanValue();
        }
        if( value instanceof Number )
        {
            // Any nonzero number is true, 2 and 0.5 included; 0 and 0.0 are false.
            return ((Number)value).doubleValue() != 0;
        }
        // Only the texts "true" in any case and "1", after trimming, are true; "yes", "0" and
        // other texts are false, and null reads as false.
        return value != null && ("true".equalsIgnoreCase( value.toString().trim() ) || "1".equals( value.toString().trim() ));
    }

    @Override
    public boolean getBoolean( String p0 ) throws SQLException
    {
        return getBoolean( findColumn( p0 ) );
    }

    @Override
    public byte getByte( int p0 ) throws SQLException
    {
        Number n = number( p0 );
        // Null reads as 0. Larger values are narrowed by Number.byteValue, so an Integer 300 gives
        // 44; getShort follows the same pattern.
        return n == null ? 0 : n.byteValue();
    }

    @Override
    public byte getByte( String p0 ) throws SQLException
    {
        return getByte( findColumn( p0 ) );
    }

    @Override
    public short getShort( int p0 ) throws SQLException
    {
        Number n = number( p0 );
        return n == null ? 0 : n.shortValue();
    }

    @Override
    public short getShort( String p0 ) throws SQLException
    {
        return getShort( findColumn( p0 ) );
    }

    @Override
    public int getInt( int p0 ) throws SQLException
    {
        Number n = number( p0 );
        // A fractional value is truncated toward zero by intValue: a BigDecimal 12.7 gives 12 and
        // -12.7 gives -12.
        return n == null ? 0 : n.intValue();
    }

    @Override
    public int getInt( String p0 ) throws SQLException
    {
        return getInt( findColumn( p0 ) );
    }

    @Override
    public long getLong( int p0 ) throws SQLException
    {
        Number n = number( p0 );
        // Text such as "9000000000" is parsed to a BigDecimal by number and then read whole by
        // longValue.
        return n == null ? 0 : n.longValue();
    }

    @Override
    public long getLong( String p0 ) throws SQLException
    {
        return getLong( findColumn( p0 ) );
    }

    @Override
    public float getFloat( int p0 ) throws SQLException
    {
        Number n = number( p0 );
        // Null reads as 0; the same default holds for getDouble below.
        return n == null ? 0 : n.floatValue();
    }

    @Override
    public float getFloat( String p0 ) throws SQLException
    {
        return getFloat( findColumn( p0 ) );
    }

    @Override
    public double getDouble( int p0 ) throws SQLException
    {
        Number n = number( p0 );
        return n == null ? 0 : n.doubleValue();
    }

    @Override
    public double getDouble( String p0 ) throws SQLException
    {
        return getDouble( findColumn( p0 ) );
    }

    @Override
    public BigDecimal getBigDecimal( int p0 ) throws SQLException
    {
        Number n = number( p0 );
        // Other Number types go through their text, so a Double 0.1 becomes the BigDecimal 0.1 and
        // not the long binary expansion that new BigDecimal(double) would give. Null stays null
        // here, unlike the primitive getters.
        return n == null ? null : n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal( n.toString() );
    }

    @Override
    public BigDecimal getBigDecimal( String p0 ) throws SQLException
    {
        return getBigDecimal( findColumn( p0 ) );
    }

    @Override
    public Date getDate( int p0 ) throws SQLException
    {
        Object value = value( p0 );
        // A java.sql.Date or null is returned unchanged.
        if( value == null || value instanceof Date )
        {
            return (Date)value;
        }
        if( value instanceof java.util.Date )
        {
            // Any other java.util.Date, Timestamp included, is rebuilt from its millisecond value.
            return new Date( ((java.util.Date)value).getTime() );
        }
        try
        {
            // Text must have the yyyy-[m]m-[d]d form that Date.valueOf accepts, such as
            // "2020-1-5"; a timestamp text with a time part is rejected.
            return Date.valueOf( value.toString().trim() );
        }
        catch( IllegalArgumentException e )
        {
            throw new SQLException( "no date: " + value, e );
        }
    }

    @Override
    public Date getDate( String p0 ) throws SQLException
    {
        return getDate( findColumn( p0 ) );
    }

    @Override
    public Time getTime( int p0 ) throws SQLException
    {
        Object value = value( p0 );
        if( value == null || value instanceof Time )
        {
            return (Time)value;
        }
        if( value instanceof java.util.Date )
        {
            return new Time( ((java.util.Date)value).getTime() );
        }
        try
        {
            // Text must have the hh:mm:ss form of Time.valueOf; "12:30" without seconds throws.
            return Time.valueOf( value.toString().trim() );
        }
        catch( IllegalArgumentException e )
        {
            throw new SQLException( "no time: " + value, e );
        }
    }

    @Override
    public Time getTime( String p0 ) throws SQLException
    {
        return getTime( findColumn( p0 ) );
    }

    @Override
    public Timestamp getTimestamp( int p0 ) throws SQLException
    {
        Object value = value( p0 );
        if( value == null || value instanceof Timestamp )
        {
            return (Timestamp)value;
        }
        if( value instanceof java.util.Date )
        {
            return new Timestamp( ((java.util.Date)value).getTime() );
        }
        try
        {
            // Text needs the yyyy-[m]m-[d]d hh:mm:ss[.f] form of Timestamp.valueOf; a date alone
            // such as "2020-01-05" throws.
            return Timestamp.valueOf( value.toString().trim() );
        }
        catch( IllegalArgumentException e )
        {
            throw new SQLException( "no timestamp: " + value, e );
        }
    }

    @Override
    public Timestamp getTimestamp( String p0 ) throws SQLException
    {
        return getTimestamp( findColumn( p0 ) );
    }

    @Override
    public <T> T unwrap( Class<T> p0 ) throws SQLException
    {
        // Only this object itself can be unwrapped, for example as ResultSet or SimpleResultSet;
        // any other class throws.
        if( p0.isInstance( this ) )
        {
            return p0.cast( this );
        }
        throw unsupported();
    }

    @Override
    public boolean isWrapperFor( Class<?> p0 ) throws SQLException
    {
        return p0.isInstance( this );
    }

    /**
     * Every method that changes or inspects row changes throws, matching the CONCUR_READ_ONLY
     * concurrency reported above.
     */
    @Override
    public void cancelRowUpdates() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        throw unsupported();
    }

    /**
     * Array, stream, LOB and byte getters all throw; values can only be read through the typed
     * getters above.
     */
    @Override
    public Array getArray( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Array getArray( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public InputStream getAsciiStream( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public InputStream getAsciiStream( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    /**
     * The variants with a scale argument throw; the one-argument getBigDecimal keeps the scale of
     * the stored value.
     */
    @Override
    public BigDecimal getBigDecimal( String p0, int p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public BigDecimal getBigDecimal( int p0, int p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public InputStream getBinaryStream( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public InputStream getBinaryStream( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Blob getBlob( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Blob getBlob( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public byte[] getBytes( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public byte[] getBytes( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Reader getCharacterStream( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Reader getCharacterStream( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Clob getClob( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Clob getClob( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public String getCursorName() throws SQLException
    {
        throw unsupported();
    }

    /**
     * The Calendar variants of the date and time getters throw, while the variants without a
     * Calendar convert as described above.
     */
    @Override
    public Date getDate( String p0, Calendar p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Date getDate( int p0, Calendar p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Reader getNCharacterStream( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Reader getNCharacterStream( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public NClob getNClob( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public NClob getNClob( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    /**
     * getNString throws even though getString reads the same value.
     */
    @Override
    public String getNString( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public String getNString( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    /**
     * Type maps are not supported; getObject without a map returns the raw value.
     */
    @Override
    public Object getObject( String p0, Map<String, Class<?>> p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Object getObject( int p0, Map<String, Class<?>> p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Ref getRef( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Ref getRef( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public RowId getRowId( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public RowId getRowId( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public SQLXML getSQLXML( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public SQLXML getSQLXML( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Time getTime( String p0, Calendar p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Time getTime( int p0, Calendar p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Timestamp getTimestamp( String p0, Calendar p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public Timestamp getTimestamp( int p0, Calendar p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public java.net.URL getURL( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public java.net.URL getURL( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public InputStream getUnicodeStream( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public InputStream getUnicodeStream( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    /**
     * Insert rows and refreshing are not available, since the rows are only added through addRow.
     */
    @Override
    public void insertRow() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void refreshRow() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        throw unsupported();
    }

    /**
     * Every update method, by index or by name, throws the same SQLException; rows can only be
     * changed through addRow or through the list passed in.
     */
    @Override
    public void updateArray( String p0, Array p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateArray( int p0, Array p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream( String p0, InputStream p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream( String p0, InputStream p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream( String p0, InputStream p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream( int p0, InputStream p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream( int p0, InputStream p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream( int p0, InputStream p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal( String p0, BigDecimal p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal( int p0, BigDecimal p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream( String p0, InputStream p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream( String p0, InputStream p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream( String p0, InputStream p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream( int p0, InputStream p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream( int p0, InputStream p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream( int p0, InputStream p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBlob( String p0, InputStream p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBlob( String p0, InputStream p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBlob( String p0, Blob p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBlob( int p0, InputStream p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBlob( int p0, InputStream p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBlob( int p0, Blob p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBoolean( String p0, boolean p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBoolean( int p0, boolean p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateByte( String p0, byte p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateByte( int p0, byte p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBytes( String p0, byte[] p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateBytes( int p0, byte[] p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream( String p0, Reader p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream( String p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream( String p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream( int p0, Reader p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream( int p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream( int p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateClob( String p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateClob( String p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateClob( String p0, Clob p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateClob( int p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateClob( int p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateClob( int p0, Clob p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateDate( String p0, Date p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateDate( int p0, Date p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateDouble( String p0, double p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateDouble( int p0, double p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateFloat( String p0, float p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateFloat( int p0, float p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateInt( String p0, int p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateInt( int p0, int p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateLong( String p0, long p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateLong( int p0, long p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream( String p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream( String p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream( int p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream( int p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNClob( String p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNClob( String p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNClob( String p0, NClob p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNClob( int p0, Reader p1, long p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNClob( int p0, Reader p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNClob( int p0, NClob p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNString( String p0, String p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNString( int p0, String p1 ) throws SQLException
    {
        throw unsupported();
    }

    /**
     * Setting a column to null throws as well; a row with null values has to be added with the
     * nulls already in place.
     */
    @Override
    public void updateNull( String p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateNull( int p0 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateObject( String p0, Object p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateObject( String p0, Object p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateObject( int p0, Object p1, int p2 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateObject( int p0, Object p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateRef( String p0, Ref p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateRef( int p0, Ref p1 ) throws SQLException
    {
        throw unsupported();
    }

    /**
     * updateRow throws too, so no change can be written back through this interface.
     */
    @Override
    public void updateRow() throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateRowId( String p0, RowId p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateRowId( int p0, RowId p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateSQLXML( String p0, SQLXML p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateSQLXML( int p0, SQLXML p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateShort( String p0, short p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateShort( int p0, short p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateString( String p0, String p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateString( int p0, String p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateTime( String p0, Time p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateTime( int p0, Time p1 ) throws SQLException
    {
        throw unsupported();
    }

    @Override
    public void updateTimestamp( String p0, Timestamp p1 ) throws SQLException
    {
        throw unsupported();
    }

    /**
     * The last update method follows the same rule: no value is changed through the ResultSet
     * interface.
     */
    @Override
    public void updateTimestamp( int p0, Timestamp p1 ) throws SQLException
    {
        throw unsupported();
    }
}
