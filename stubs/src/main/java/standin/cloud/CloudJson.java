// Stand-in for the cloud storage services (Google Drive, Dropbox, Microsoft Graph): the plain JSON reader and writer
// that the stand-in servers use for request and response bodies. Objects are LinkedHashMaps, arrays Lists,
// numbers Long or Double.
package standin.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON text reader and writer, independent of the host's JSON stand-in.
 */
public final class CloudJson
{
    private final String text;

    private int pos;

    private CloudJson( String text )
    {
        this.text = text;
    }

    /**
     * Parses a JSON text.
     * @param text the JSON text
     * @return a Map, List, String, Long, Double, Boolean or null
     * @throws IllegalArgumentException if the text is no valid JSON
     */
    public static Object parse( String text )
    {
        CloudJson reader = new CloudJson( text );
        Object value = reader.value();
        reader.skipSpace();
        if( reader.pos != text.length() )
        {
            throw reader.error( "end of text expected" );
        }
        return value;
    }

    /**
     * Parses a JSON object text.
     * @param text the JSON text, null or empty gives an empty map
     * @return the object
     * @throws IllegalArgumentException if the text is no JSON object
     */
    @SuppressWarnings( "unchecked" )
    public static Map<String, Object> parseObject( String text )
    {
        if( text == null || text.isBlank() )
        {
            return new LinkedHashMap<>();
        }
        Object value = parse( text );
        if( !(value instanceof Map) )
        {
            throw new IllegalArgumentException( "JSON object expected" );
        }
        return (Map<String, Object>)value;
    }

    /**
     * Writes a value as JSON text.
     * @param value a Map, Iterable, array of objects, String, Number, Boolean or null
     * @return the JSON text
     */
    public static String write( Object value )
    {
        StringBuilder sb = new StringBuilder();
        write( value, sb );
        return sb.toString();
    }

    private static void write( Object value, StringBuilder sb )
    {
        if( value == null )
        {
            sb.append( "null" );
        }
        else if( value instanceof String )
        {
            quote( (String)value, sb );
        }
        else if( value instanceof Number || value instanceof Boolean )
        {
            sb.append( value );
        }
        else if( value instanceof Map )
        {
            sb.append( '{' );
            boolean first = true;
            for( Map.Entry<?, ?> e : ((Map<?, ?>)value).entrySet() )
            {
                if( !first )
                {
                    sb.append( ',' );
                }
                first = false;
                quote( String.valueOf( e.getKey() ), sb );
                sb.append( ':' );
                write( e.getValue(), sb );
            }
            sb.append( '}' );
        }
        else if( value instanceof Iterable || value instanceof Object[] )
        {
            Iterable<?> items = value instanceof Object[] ? List.of( (Object[])value ) : (Iterable<?>)value;
            sb.append( '[' );
            boolean first = true;
            for( Object item : items )
            {
                if( !first )
                {
                    sb.append( ',' );
                }
                first = false;
                write( item, sb );
            }
            sb.append( ']' );
        }
        else
        {
            quote( value.toString(), sb );
        }
    }

    private static void quote( String s, StringBuilder sb )
    {
        sb.append( '"' );
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                case '"':
                    sb.append( "\\\"" );
                    break;
                case '\\':
                    sb.append( "\\\\" );
                    break;
                case '\n':
                    sb.append( "\\n" );
                    break;
                case '\r':
                    sb.append( "\\r" );
                    break;
                case '\t':
                    sb.append( "\\t" );
                    break;
                default:
                    if( c < 0x20 || c > 0x7e )
                    {
                        sb.append( String.format( "\\u%04x", (int)c ) );
                    }
                    else
                    {
                        sb.append( c );
                    }
            }
        }
        sb.append( '"' );
    }

    private IllegalArgumentException error( String message )
    {
        return new IllegalArgumentException( "Invalid JSON at " + pos + ": " + message );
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
        skipSpace();
        if( pos >= text.length() )
        {
            throw error( "value expected" );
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
            default:
                if( text.startsWith( "true", pos ) )
                {
                    pos += 4;
                    return Boolean.TRUE;
                }
                if( text.startsWith( "false", pos ) )
                {
                    pos += 5;
                    return Boolean.FALSE;
                }
                if( text.startsWith( "null", pos ) )
                {
                    pos += 4;
                    return null;
                }
                return number();
        }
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
                throw error( "name expected" );
            }
            String name = string();
            skipSpace();
            if( pos >= text.length() || text.charAt( pos ) != ':' )
            {
                throw error( "':' expected" );
            }
            pos++;
            map.put( name, value() );
            skipSpace();
            if( pos < text.length() && text.charAt( pos ) == ',' )
            {
                pos++;
                continue;
            }
            if( pos < text.length() && text.charAt( pos ) == '}' )
            {
                pos++;
                return map;
            }
            throw error( "',' or '}' expected" );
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
            list.add( value() );
            skipSpace();
            if( pos < text.length() && text.charAt( pos ) == ',' )
            {
                pos++;
                continue;
            }
            if( pos < text.length() && text.charAt( pos ) == ']' )
            {
                pos++;
                return list;
            }
            throw error( "',' or ']' expected" );
        }
    }

    private String string()
    {
        StringBuilder sb = new StringBuilder();
        pos++;
        while( pos < text.length() )
        {
            char c = text.charAt( pos++ );
            if( c == '"' )
            {
                return sb.toString();
            }
            if( c != '\\' )
            {
                sb.append( c );
                continue;
            }
            if( pos >= text.length() )
            {
                break;
            }
            char e = text.charAt( pos++ );
            switch( e )
            {
                case 'n':
                    sb.append( '\n' );
                    break;
                case 'r':
                    sb.append( '\r' );
                    break;
                case 't':
                    sb.append( '\t' );
                    break;
                case 'b':
                    sb.append( '\b' );
                    break;
                case 'f':
                    sb.append( '\f' );
                    break;
                case 'u':
                    if( pos + 4 > text.length() )
                    {
                        throw error( "bad unicode escape" );
                    }
                    sb.append( (char)Integer.parseInt( text.substring( pos, pos + 4 ), 16 ) );
                    pos += 4;
                    break;
                default:
                    sb.append( e );
            }
        }
        throw error( "unterminated string" );
    }

    private Object number()
    {
        int start = pos;
        while( pos < text.length() && "+-0123456789.eE".indexOf( text.charAt( pos ) ) >= 0 )
        {
            pos++;
        }
        String num = text.substring( start, pos );
        if( num.isEmpty() )
        {
            throw error( "value expected" );
        }
        try
        {
            if( num.contains( "." ) || num.contains( "e" ) || num.contains( "E" ) )
            {
                return Double.valueOf( num );
            }
            return Long.valueOf( num );
        }
        catch( NumberFormatException ex )
        {
            throw error( "bad number " + num );
        }
    }
}
