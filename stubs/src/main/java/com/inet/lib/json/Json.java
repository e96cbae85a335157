// Stand-in for the host platform: JSON writing and reading by reflection. Beans are written field by field
// (private and inherited fields by name, see Beans; @JsonField renames, @JsonExcludeNull leaves out nulls), enums
// by name, GUIDs as strings, Maps as objects, Collections and arrays as arrays. Reading fills beans through their
// (also private) no-arg constructor and converts to the generic field types; untyped numbers become Integer, Long
// or Double.
package com.inet.lib.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * JSON writer and reader.
 */
public class Json
{
    /** Reading option: the read data may hold null values in maps (the stand-in reader always keeps them). */
    public static final Map<String, ?> NULL_MAP = java.util.Collections.singletonMap( "nullMap", Boolean.TRUE );

    /**
     * Creates a JSON writer and reader.
     */
    public Json()
    {
    }

    /**
     * Writes an object as JSON.
     * @param value the object, can be null
     * @return the JSON text
     * @throws JsonException if the object cannot be written (e.g. a cycle)
     */
    @Nonnull
    public String toJson( @Nullable Object value )
    {
        StringBuilder builder = new StringBuilder();
        write( builder, value, new IdentityHashMap<>() );
        return builder.toString();
    }

    /**
     * Writes an object as JSON (UTF-8) into a stream; the stream is not closed.
     * @param value the object, can be null
     * @param out the stream
     * @throws JsonException if the object cannot be written
     * @throws IOException on I/O errors
     */
    public void toJson( @Nullable Object value, @Nonnull OutputStream out ) throws IOException
    {
        out.write( toJson( value ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Reads JSON into an object of a class.
     * @param json the JSON text
     * @param type the class
     * @param <T> the type
     * @return the object (null for "null")
     * @throws JsonException on syntax errors or if the data does not fit the class
     */
    @SuppressWarnings( "unchecked" )
    public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> type )
    {
        return (T)Beans.convert( parse( json ), type );
    }

    /**
     * Reads JSON into an object of a (generic) type.
     * @param json the JSON text
     * @param type the type, e.g. a JsonParameterizedType
     * @param <T> the type
     * @return the object (null for "null")
     * @throws JsonException on syntax errors or if the data does not fit the type
     */
    @SuppressWarnings( "unchecked" )
    public <T> T fromJson( @Nonnull String json, @Nonnull Type type )
    {
        return (T)Beans.convert( parse( json ), type );
    }

    /**
     * Reads JSON into an object of a class.
     * @param json the JSON text
     * @param type the class
     * @param options reading options (none are supported by this host; may be empty or null)
     * @param <T> the type
     * @return the object (null for "null")
     * @throws JsonException on syntax errors or if the data does not fit the class
     */
    public <T> T fromJson( @Nonnull String json, @Nonnull Class<T> type, @Nullable Map<String, ?> options )
    {
        return fromJson( json, type );
    }

    /**
     * Reads JSON (UTF-8) from a stream into an object of a type; the stream is read to its end, not closed.
     * @param in the stream
     * @param type the type
     * @param options reading options (none are supported by this host; may be empty or null)
     * @param context further reading context (unused by this host; may be null)
     * @param <T> the type
     * @return the object (null for "null")
     * @throws JsonException on syntax errors or if the data does not fit the type
     * @throws IOException on I/O errors
     */
    public <T> T fromJson( @Nonnull InputStream in, @Nonnull Type type, @Nullable Map<String, ?> options, @Nullable Object context )
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo( out );
        return fromJson( new String( out.toByteArray(), StandardCharsets.UTF_8 ), type );
    }

    /**
     * Writes an object as JSON into a character destination (a Writer, a StringBuilder ...).
     * @param value the object, can be null
     * @param out the destination
     * @throws JsonException if the object cannot be written
     * @throws UncheckedIOException on I/O errors
     */
    public void toJson( @Nullable Object value, @Nonnull Appendable out )
    {
        try
        {
            out.append( toJson( value ) );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Reads JSON from a reader (to its end, not closed) into an object of a class.
     * @param in the reader
     * @param type the class
     * @param resolver resolver of polymorphic types (unused by this host; may be null)
     * @param <T> the type
     * @return the object (null for "null")
     * @throws IOException on I/O errors
     */
    public <T> T fromJson( @Nonnull java.io.Reader in, @Nonnull Class<T> type, @Nullable JsonTypeResolver resolver ) throws IOException
    {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for( int n; (n = in.read( buf )) >= 0; )
        {
            text.append( buf, 0, n );
        }
        return fromJson( text.toString(), type );
    }

    /**
     * Reads JSON (UTF-8) from a stream (to its end, not closed) into a generic class with type arguments.
     * @param in the stream
     * @param rawType the class, e.g. HashMap.class
     * @param typeArguments its type arguments, e.g. String.class, Object.class
     * @param <T> the type
     * @return the object (null for "null")
     * @throws IOException on I/O errors
     */
    public <T> T fromJson( @Nonnull InputStream in, @Nonnull Class<?> rawType, @Nonnull Type... typeArguments ) throws IOException
    {
        Type type = typeArguments.length == 0 ? rawType : new JsonParameterizedType( rawType, typeArguments );
        return fromJson( in, type, null, null );
    }

    // ---------------------------------------------------------------------------------------------------- writing

    private static void write( StringBuilder out, Object value, IdentityHashMap<Object, Boolean> active )
    {
        if( value == null )
        {
            out.append( "null" );
            return;
        }
        if( value instanceof String || value instanceof Character || value instanceof GUID || value instanceof URL || value instanceof URI
            || value instanceof Locale || value instanceof java.io.File || value instanceof java.nio.file.Path
            || value instanceof java.time.temporal.TemporalAccessor || value instanceof java.time.temporal.TemporalAmount )
        {
            writeString( out, value.toString() );
            return;
        }
        if( value instanceof Boolean )
        {
            out.append( value.toString() );
            return;
        }
        if( value instanceof Number )
        {
            writeNumber( out, (Number)value );
            return;
        }
        if( value instanceof Enum )
        {
            writeString( out, ((Enum<?>)value).name() );
            return;
        }
        if( value instanceof Date )
        {
            out.append( ((Date)value).getTime() );
            return;
        }
        if( value instanceof Class )
        {
            writeString( out, ((Class<?>)value).getName() );
            return;
        }
        if( active.put( value, Boolean.TRUE ) != null )
        {
            throw new JsonException( "Cycle in the data at " + value.getClass().getName() );
        }
        try
        {
            if( value instanceof Map )
            {
                out.append( '{' );
                boolean first = true;
                for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() )
                {
                    if( !first )
                    {
                        out.append( ',' );
                    }
                    first = false;
                    Object key = entry.getKey();
                    writeString( out, key instanceof Enum ? ((Enum<?>)key).name() : String.valueOf( key ) );
                    out.append( ':' );
                    write( out, entry.getValue(), active );
                }
                out.append( '}' );
            }
            else if( value instanceof Collection || value instanceof Iterable )
            {
                out.append( '[' );
                boolean first = true;
                for( Object item : (Iterable<?>)value )
                {
                    if( !first )
                    {
                        out.append( ',' );
                    }
                    first = false;
                    write( out, item, active );
                }
                out.append( ']' );
            }
            else if( value.getClass().isArray() )
            {
                out.append( '[' );
                int length = Array.getLength( value );
                for( int i = 0; i < length; i++ )
                {
                    if( i > 0 )
                    {
                        out.append( ',' );
                    }
                    write( out, Array.get( value, i ), active );
                }
                out.append( ']' );
            }
            else if( isJdkValue( value ) )
            {
                // a JDK class without a JSON form of its own: its text
                writeString( out, value.toString() );
            }
            else
            {
                out.append( '{' );
                boolean first = true;
                for( Beans.BeanField field : Beans.fields( value.getClass() ).values() )
                {
                    Object fieldValue = field.get( value );
                    if( fieldValue == null && field.excludeNull )
                    {
                        continue;
                    }
                    if( !first )
                    {
                        out.append( ',' );
                    }
                    first = false;
                    writeString( out, field.name );
                    out.append( ':' );
                    write( out, fieldValue, active );
                }
                out.append( '}' );
            }
        }
        finally
        {
            active.remove( value );
        }
    }

    private static boolean isJdkValue( Object value )
    {
        String name = value.getClass().getName();
        return name.startsWith( "java." ) || name.startsWith( "javax." ) || name.startsWith( "jdk." ) || name.startsWith( "sun." );
    }

    private static void writeNumber( StringBuilder out, Number number )
    {
        if( number instanceof Double || number instanceof Float )
        {
            double d = number.doubleValue();
            if( Double.isNaN( d ) || Double.isInfinite( d ) )
            {
                out.append( "null" );
                return;
            }
            if( d == Math.rint( d ) && Math.abs( d ) < 1e15 )
            {
                out.append( (long)d );
                return;
            }
            out.append( number instanceof Float ? Float.toString( number.floatValue() ) : Double.toString( d ) );
            return;
        }
        if( number instanceof BigDecimal )
        {
            out.append( ((BigDecimal)number).toPlainString() );
            return;
        }
        out.append( number.toString() );
    }

    private static void writeString( StringBuilder out, String text )
    {
        out.append( '"' );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            switch( c )
            {
                case '"':
                    out.append( "\\\"" );
                    break;
                case '\\':
                    out.append( "\\\\" );
                    break;
                case '\n':
                    out.append( "\\n" );
                    break;
                case '\r':
                    out.append( "\\r" );
                    break;
                case '\t':
                    out.append( "\\t" );
                    break;
                case '\b':
                    out.append( "\\b" );
                    break;
                case '\f':
                    out.append( "\\f" );
                    break;
                default:
                    if( c < 0x20 || c == '\u2028' || c == '\u2029' )
                    {
                        out.append( String.format( "\\u%04x", (int)c ) );
                    }
                    else
                    {
                        out.append( c );
                    }
            }
        }
        out.append( '"' );
    }

    // ---------------------------------------------------------------------------------------------------- reading

    /**
     * Parses JSON text into Map (LinkedHashMap), List (ArrayList), String, Number, Boolean or null.
     */
    static Object parse( String json )
    {
        Parser parser = new Parser( json );
        parser.skipSpace();
        Object value = parser.value();
        parser.skipSpace();
        if( parser.pos < json.length() )
        {
            throw parser.error( "Unexpected text after the value" );
        }
        return value;
    }

    /**
     * A recursive descent JSON parser.
     */
    private static final class Parser
    {
        private final String text;

        private int          pos;

        private Parser( String text )
        {
            this.text = text.startsWith( "\uFEFF" ) ? text.substring( 1 ) : text;
        }

        private JsonException error( String message )
        {
            return new JsonException( message + " at position " + pos );
        }

        private void skipSpace()
        {
            while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) )
            {
                pos++;
            }
        }

        private Object value()
        {
            if( pos >= text.length() )
            {
                throw error( "Unexpected end of JSON" );
            }
            char c = text.charAt( pos );
            switch( c )
            {
                case '{':
                    return object();
                case '[':
                    return array();
                case '"':
                    return string();
                case 't':
                    return literal( "true", Boolean.TRUE );
                case 'f':
                    return literal( "false", Boolean.FALSE );
                case 'n':
                    return literal( "null", null );
                default:
                    if( c == '-' || (c >= '0' && c <= '9') )
                    {
                        return number();
                    }
                    throw error( "Unexpected character '" + c + "'" );
            }
        }

        private Object literal( String word, Object value )
        {
            if( !text.startsWith( word, pos ) )
            {
                throw error( "Expected " + word );
            }
            pos += word.length();
            return value;
        }

        private Map<String, Object> object()
        {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if( pos < text.length() && text.charAt( pos ) == '}' )
            {
                pos++;
                return map;
            }
            while( true )
            {
                skipSpace();
                if( pos >= text.length() || text.charAt( pos ) != '"' )
                {
                    throw error( "Expected a property name" );
                }
                String key = string();
                skipSpace();
                if( pos >= text.length() || text.charAt( pos ) != ':' )
                {
                    throw error( "Expected ':'" );
                }
                pos++;
                skipSpace();
                map.put( key, value() );
                skipSpace();
                if( pos >= text.length() )
                {
                    throw error( "Unexpected end of JSON" );
                }
                char c = text.charAt( pos++ );
                if( c == '}' )
                {
                    return map;
                }
                if( c != ',' )
                {
                    throw error( "Expected ',' or '}'" );
                }
            }
        }

        private List<Object> array()
        {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if( pos < text.length() && text.charAt( pos ) == ']' )
            {
                pos++;
                return list;
            }
            while( true )
            {
                skipSpace();
                list.add( value() );
                skipSpace();
                if( pos >= text.length() )
                {
                    throw error( "Unexpected end of JSON" );
                }
                char c = text.charAt( pos++ );
                if( c == ']' )
                {
                    return list;
                }
                if( c != ',' )
                {
                    throw error( "Expected ',' or ']'" );
                }
            }
        }

        private String string()
        {
            pos++; // opening quote
            StringBuilder builder = new StringBuilder();
            while( true )
            {
                if( pos >= text.length() )
                {
                    throw error( "Unterminated string" );
                }
                char c = text.charAt( pos++ );
                if( c == '"' )
                {
                    return builder.toString();
                }
                if( c != '\\' )
                {
                    builder.append( c );
                    continue;
                }
                if( pos >= text.length() )
                {
                    throw error( "Unterminated string" );
                }
                char e = text.charAt( pos++ );
                switch( e )
                {
                    case 'n':
                        builder.append( '\n' );
                        break;
                    case 'r':
                        builder.append( '\r' );
                        break;
                    case 't':
                        builder.append( '\t' );
                        break;
                    case 'b':
                        builder.append( '\b' );
                        break;
                    case 'f':
                        builder.append( '\f' );
                        break;
                    case 'u':
                        if( pos + 4 > text.length() )
                        {
                            throw error( "Bad unicode escape" );
                        }
                        try
                        {
                            builder.append( (char)Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
                        }
                        catch( NumberFormatException ex )
                        {
                            throw error( "Bad unicode escape" );
                        }
                        pos += 4;
                        break;
                    default:
                        builder.append( e );
                }
            }
        }

        private Number number()
        {
            int start = pos;
            if( text.charAt( pos ) == '-' )
            {
                pos++;
            }
            boolean decimal = false;
            while( pos < text.length() )
            {
                char c = text.charAt( pos );
                if( c >= '0' && c <= '9' )
                {
                    pos++;
                }
                else if( c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-' )
                {
                    decimal = true;
                    pos++;
                }
                else
                {
                    break;
                }
            }
            String number = text.substring( start, pos );
            try
            {
                if( decimal )
                {
                    return Double.valueOf( number );
                }
                BigInteger big = new BigInteger( number );
                if( big.bitLength() < 32 )
                {
                    return big.intValue();
                }
                if( big.bitLength() < 64 )
                {
                    return big.longValue();
                }
                return big;
            }
            catch( NumberFormatException e )
            {
                throw error( "Bad number " + number );
            }
        }
    }
}
