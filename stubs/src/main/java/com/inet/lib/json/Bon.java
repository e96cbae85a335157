// Stand-in for the host platform: a typed binary encoding ("Bon") for stored data. Every value carries its type,
// so Long stays Long, Integer stays Integer, GUID stays GUID, enums, beans (field by field, like Json) and the
// classes of maps and collections (e.g. a HashMap subclass) come back as they were written. Format (big endian,
// java.io.DataOutput): the byte 'B', the version 1, then one value: a tag byte followed by its data (see the TAG_
// constants); strings and class names are an int length plus UTF-8 bytes.
package com.inet.lib.json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;

/**
 * Typed binary encoding of objects.
 */
public class Bon
{
    private static final int TAG_NULL       = 0;

    private static final int TAG_BOOLEAN    = 1;

    private static final int TAG_BYTE       = 2;

    private static final int TAG_SHORT      = 3;

    private static final int TAG_INT        = 4;

    private static final int TAG_LONG       = 5;

    private static final int TAG_FLOAT      = 6;

    private static final int TAG_DOUBLE     = 7;

    private static final int TAG_CHAR       = 8;

    private static final int TAG_STRING     = 9;

    private static final int TAG_GUID       = 10;

    /** enum: class name, constant name */
    private static final int TAG_ENUM       = 11;

    /** collection: class name, kind ('S' set, 'L' other), count, items */
    private static final int TAG_COLLECTION = 12;

    /** map: class name, count, key and value pairs */
    private static final int TAG_MAP        = 13;

    /** array: component class name, count, items */
    private static final int TAG_ARRAY      = 14;

    /** bean: class name, field count, field name and value pairs */
    private static final int TAG_BEAN       = 15;

    private static final int TAG_BYTES      = 16;

    private static final int TAG_DATE       = 17;

    private static final int TAG_BIGINTEGER = 18;

    private static final int TAG_BIGDECIMAL = 19;

    private static final int TAG_URL        = 20;

    private static final int TAG_URI        = 21;

    private static final int TAG_LOCALE     = 22;

    private static final int VERSION        = 1;

    /**
     * Creates an encoder/decoder.
     */
    public Bon()
    {
    }

    /**
     * Encodes an object.
     * @param value the object, can be null
     * @return the encoded bytes
     * @throws JsonException if the object cannot be encoded
     */
    @Nonnull
    public byte[] toBinary( @Nullable Object value )
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeByte( 'B' );
            out.writeByte( VERSION );
            write( out, value, new IdentityHashMap<>() );
            out.flush();
            return bytes.toByteArray();
        }
        catch( IOException e )
        {
            throw new JsonException( "Cannot encode " + value, e );
        }
    }

    /**
     * Decodes an object.
     * @param data the encoded bytes
     * @param type the expected class; a value of another type is converted to it if possible
     * @param <T> the type
     * @return the object; null for null or empty data
     * @throws JsonException if the data is corrupt or does not fit the type
     */
    public <T> T fromBinary( @Nullable byte[] data, @Nonnull Class<T> type )
    {
        return fromBinary( data, type, null );
    }

    /**
     * Decodes a collection or map of objects.
     * @param data the encoded bytes
     * @param type the expected class
     * @param elementClass the expected class of the elements (values of maps), or null
     * @param <T> the type
     * @return the object; null for null or empty data
     * @throws JsonException if the data is corrupt or does not fit the type
     */
    @SuppressWarnings( "unchecked" )
    public <T> T fromBinary( @Nullable byte[] data, @Nonnull Class<T> type, @Nullable Class<?> elementClass )
    {
        if( data == null || data.length == 0 )
        {
            return null;
        }
        Object value;
        try
        {
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
            if( in.readUnsignedByte() != 'B' || in.readUnsignedByte() != VERSION )
            {
                throw new JsonException( "Not Bon data" );
            }
            value = read( in );
            if( in.read() >= 0 )
            {
                throw new JsonException( "Unexpected bytes after the Bon value" );
            }
        }
        catch( EOFException e )
        {
            throw new JsonException( "Bon data is truncated", e );
        }
        catch( IOException e )
        {
            throw new JsonException( "Cannot decode Bon data", e );
        }
        if( value == null )
        {
            return null;
        }
        Type target = type;
        if( elementClass != null )
        {
            target = Map.class.isAssignableFrom( type ) ? new JsonParameterizedType( type, new Type[] { Object.class, elementClass } )
                            : new JsonParameterizedType( type, new Type[] { elementClass } );
            if( type.isInstance( value ) && elementsFit( value, elementClass ) )
            {
                return (T)value;
            }
        }
        else if( type.isInstance( value ) )
        {
            return (T)value;
        }
        return (T)Beans.convert( value, target );
    }

    private static boolean elementsFit( Object value, Class<?> elementClass )
    {
        Iterable<?> items = value instanceof Map ? ((Map<?, ?>)value).values() : value instanceof Collection ? (Collection<?>)value : null;
        if( items == null )
        {
            return true;
        }
        for( Object item : items )
        {
            if( item != null && !Beans.box( elementClass ).isInstance( item ) )
            {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------------- writing

    private static void writeText( DataOutputStream out, String text ) throws IOException
    {
        byte[] bytes = text.getBytes( StandardCharsets.UTF_8 );
        out.writeInt( bytes.length );
        out.write( bytes );
    }

    private static void write( DataOutputStream out, Object value, IdentityHashMap<Object, Boolean> active ) throws IOException
    {
        if( value == null )
        {
            out.writeByte( TAG_NULL );
        }
        else if( value instanceof String )
        {
            out.writeByte( TAG_STRING );
            writeText( out, (String)value );
        }
        else if( value instanceof Integer )
        {
            out.writeByte( TAG_INT );
            out.writeInt( (Integer)value );
        }
        else if( value instanceof Long )
        {
            out.writeByte( TAG_LONG );
            out.writeLong( (Long)value );
        }
        else if( value instanceof Boolean )
        {
            out.writeByte( TAG_BOOLEAN );
            out.writeBoolean( (Boolean)value );
        }
        else if( value instanceof Double )
        {
            out.writeByte( TAG_DOUBLE );
            out.writeDouble( (Double)value );
        }
        else if( value instanceof Float )
        {
            out.writeByte( TAG_FLOAT );
            out.writeFloat( (Float)value );
        }
        else if( value instanceof Short )
        {
            out.writeByte( TAG_SHORT );
            out.writeShort( (Short)value );
        }
        else if( value instanceof Byte )
        {
            out.writeByte( TAG_BYTE );
            out.writeByte( (Byte)value );
        }
        else if( value instanceof Character )
        {
            out.writeByte( TAG_CHAR );
            out.writeChar( (Character)value );
        }
        else if( value instanceof GUID )
        {
            out.writeByte( TAG_GUID );
            writeText( out, value.toString() );
        }
        else if( value instanceof Enum )
        {
            out.writeByte( TAG_ENUM );
            writeText( out, ((Enum<?>)value).getDeclaringClass().getName() );
            writeText( out, ((Enum<?>)value).name() );
        }
        else if( value instanceof byte[] )
        {
            out.writeByte( TAG_BYTES );
            out.writeInt( ((byte[])value).length );
            out.write( (byte[])value );
        }
        else if( value instanceof Date )
        {
            out.writeByte( TAG_DATE );
            out.writeLong( ((Date)value).getTime() );
        }
        else if( value instanceof BigInteger )
        {
            out.writeByte( TAG_BIGINTEGER );
            writeText( out, value.toString() );
        }
        else if( value instanceof BigDecimal )
        {
            out.writeByte( TAG_BIGDECIMAL );
            writeText( out, value.toString() );
        }
        else if( value instanceof URL )
        {
            out.writeByte( TAG_URL );
            writeText( out, value.toString() );
        }
        else if( value instanceof URI )
        {
            out.writeByte( TAG_URI );
            writeText( out, value.toString() );
        }
        else if( value instanceof Locale )
        {
            out.writeByte( TAG_LOCALE );
            writeText( out, ((Locale)value).toLanguageTag() );
        }
        else
        {
            if( active.put( value, Boolean.TRUE ) != null )
            {
                throw new JsonException( "Cycle in the data at " + value.getClass().getName() );
            }
            try
            {
                writeContainer( out, value, active );
            }
            finally
            {
                active.remove( value );
            }
        }
    }

    private static void writeContainer( DataOutputStream out, Object value, IdentityHashMap<Object, Boolean> active ) throws IOException
    {
        if( value instanceof Map )
        {
            Map<?, ?> map = (Map<?, ?>)value;
            List<Map.Entry<?, ?>> entries = new ArrayList<>( map.entrySet() );
            out.writeByte( TAG_MAP );
            writeText( out, value.getClass().getName() );
            out.writeInt( entries.size() );
            for( Map.Entry<?, ?> entry : entries )
            {
                write( out, entry.getKey(), active );
                write( out, entry.getValue(), active );
            }
        }
        else if( value instanceof Collection )
        {
            List<?> items = new ArrayList<>( (Collection<?>)value );
            out.writeByte( TAG_COLLECTION );
            writeText( out, value.getClass().getName() );
            out.writeByte( value instanceof Set ? 'S' : 'L' );
            out.writeInt( items.size() );
            for( Object item : items )
            {
                write( out, item, active );
            }
        }
        else if( value.getClass().isArray() )
        {
            int length = Array.getLength( value );
            out.writeByte( TAG_ARRAY );
            writeText( out, value.getClass().getComponentType().getName() );
            out.writeInt( length );
            for( int i = 0; i < length; i++ )
            {
                write( out, Array.get( value, i ), active );
            }
        }
        else
        {
            Map<String, Beans.BeanField> fields = Beans.fields( value.getClass() );
            out.writeByte( TAG_BEAN );
            writeText( out, value.getClass().getName() );
            out.writeInt( fields.size() );
            for( Beans.BeanField field : fields.values() )
            {
                writeText( out, field.name );
                write( out, field.get( value ), active );
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------- reading

    private static String readText( DataInputStream in ) throws IOException
    {
        int length = in.readInt();
        if( length < 0 || length > in.available() )
        {
            throw new JsonException( "Corrupt Bon data (text length " + length + ")" );
        }
        byte[] bytes = new byte[length];
        in.readFully( bytes );
        return new String( bytes, StandardCharsets.UTF_8 );
    }

    private static int readCount( DataInputStream in ) throws IOException
    {
        int count = in.readInt();
        if( count < 0 || count > in.available() )
        {
            throw new JsonException( "Corrupt Bon data (count " + count + ")" );
        }
        return count;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static Object read( DataInputStream in ) throws IOException
    {
        int tag = in.readUnsignedByte();
        switch( tag )
        {
            case TAG_NULL:
                return null;
            case TAG_BOOLEAN:
                return in.readBoolean();
            case TAG_BYTE:
                return in.readByte();
            case TAG_SHORT:
                return in.readShort();
            case TAG_INT:
                return in.readInt();
            case TAG_LONG:
                return in.readLong();
            case TAG_FLOAT:
                return in.readFloat();
            case TAG_DOUBLE:
                return in.readDouble();
            case TAG_CHAR:
                return in.readChar();
            case TAG_STRING:
                return readText( in );
            case TAG_GUID:
                return new GUID( readText( in ) );
            case TAG_ENUM:
            {
                Class<?> type = loadClass( readText( in ) );
                String name = readText( in );
                if( !type.isEnum() )
                {
                    throw new JsonException( "Not an enum: " + type.getName() );
                }
                return Enum.valueOf( (Class)type, name );
            }
            case TAG_BYTES:
            {
                byte[] bytes = new byte[readCount( in )];
                in.readFully( bytes );
                return bytes;
            }
            case TAG_DATE:
                return new Date( in.readLong() );
            case TAG_BIGINTEGER:
                return new BigInteger( readText( in ) );
            case TAG_BIGDECIMAL:
                return new BigDecimal( readText( in ) );
            case TAG_URL:
                return new URL( readText( in ) );
            case TAG_URI:
                return URI.create( readText( in ) );
            case TAG_LOCALE:
                return Locale.forLanguageTag( readText( in ) );
            case TAG_MAP:
            {
                Map map = newMap( readText( in ) );
                int count = readCount( in );
                for( int i = 0; i < count; i++ )
                {
                    Object key = read( in );
                    map.put( key, read( in ) );
                }
                return map;
            }
            case TAG_COLLECTION:
            {
                String className = readText( in );
                boolean set = in.readUnsignedByte() == 'S';
                Collection collection = newCollection( className, set );
                int count = readCount( in );
                for( int i = 0; i < count; i++ )
                {
                    collection.add( read( in ) );
                }
                return collection;
            }
            case TAG_ARRAY:
            {
                Class<?> componentType = loadClass( readText( in ) );
                int count = readCount( in );
                Object array = Array.newInstance( componentType, count );
                for( int i = 0; i < count; i++ )
                {
                    Object item = read( in );
                    Array.set( array, i, componentType.isInstance( item ) || item == null && !componentType.isPrimitive() ? item
                                    : Beans.convert( item, componentType ) );
                }
                return array;
            }
            case TAG_BEAN:
            {
                Class<?> type = loadClass( readText( in ) );
                if( isJdkClass( type.getName() ) )
                {
                    throw new JsonException( "Bon does not create " + type.getName() );
                }
                Object bean = Beans.newInstance( type );
                Map<String, Beans.BeanField> fields = Beans.fields( type );
                int count = readCount( in );
                for( int i = 0; i < count; i++ )
                {
                    String name = readText( in );
                    Object value = read( in );
                    Beans.BeanField field = fields.get( name );
                    if( field != null )
                    {
                        Class<?> fieldType = Beans.box( field.field.getType() );
                        field.set( bean, value == null || fieldType.isInstance( value ) ? value
                                        : Beans.convert( value, Beans.fieldType( field.field, type ) ) );
                    }
                }
                return bean;
            }
            default:
                throw new JsonException( "Corrupt Bon data (tag " + tag + ")" );
        }
    }

    private static boolean isJdkClass( String name )
    {
        return name.startsWith( "java." ) || name.startsWith( "javax." ) || name.startsWith( "jdk." ) || name.startsWith( "sun." )
            || name.startsWith( "com.sun." );
    }

    private static Class<?> loadClass( String name )
    {
        switch( name )
        {
            case "int":
                return int.class;
            case "long":
                return long.class;
            case "boolean":
                return boolean.class;
            case "double":
                return double.class;
            case "float":
                return float.class;
            case "short":
                return short.class;
            case "byte":
                return byte.class;
            case "char":
                return char.class;
            default:
        }
        try
        {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            try
            {
                return Class.forName( name, false, Bon.class.getClassLoader() );
            }
            catch( ClassNotFoundException e )
            {
                if( context == null )
                {
                    throw e;
                }
                return Class.forName( name, false, context );
            }
        }
        catch( ClassNotFoundException e )
        {
            throw new JsonException( "Unknown class in Bon data: " + name, e );
        }
    }

    /**
     * Loads a class for a map or collection: a public JDK class with a public no-arg constructor or a non-JDK class;
     * null if the class cannot be used (e.g. the immutable collections of List.of).
     */
    private static Class<?> containerClass( String name )
    {
        try
        {
            Class<?> type = loadClass( name );
            if( isJdkClass( name ) )
            {
                if( !Modifier.isPublic( type.getModifiers() ) || Modifier.isAbstract( type.getModifiers() ) )
                {
                    return null;
                }
                type.getConstructor();
            }
            return type;
        }
        catch( JsonException | NoSuchMethodException e )
        {
            return null;
        }
    }

    @SuppressWarnings( "unchecked" )
    private static Map<Object, Object> newMap( String className )
    {
        Class<?> type = containerClass( className );
        if( type != null && Map.class.isAssignableFrom( type ) )
        {
            try
            {
                return (Map<Object, Object>)Beans.newInstance( type );
            }
            catch( JsonException e )
            {
                // fall back
            }
        }
        return new HashMap<>();
    }

    @SuppressWarnings( "unchecked" )
    private static Collection<Object> newCollection( String className, boolean set )
    {
        Class<?> type = containerClass( className );
        if( type != null && Collection.class.isAssignableFrom( type ) )
        {
            try
            {
                return (Collection<Object>)Beans.newInstance( type );
            }
            catch( JsonException e )
            {
                // fall back
            }
        }
        return set ? new LinkedHashSet<>() : new ArrayList<>();
    }
}
