// Stand-in for the host platform: reflection helpers of Json and Bon: the serialized fields of a class (private
// and inherited ones, by name; @JsonField renames; static, transient and synthetic fields are left out), creating
// instances (also with a private no-arg constructor) and converting read values to a target type.
package com.inet.lib.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import com.inet.annotations.JsonExcludeNull;
import com.inet.annotations.JsonField;
import com.inet.id.GUID;

/**
 * Reflection helpers of Json and Bon.
 */
final class Beans
{
    /**
     * A serialized field.
     */
    static final class BeanField
    {
        final String  name;

        final Field   field;

        final boolean excludeNull;

        BeanField( String name, Field field, boolean excludeNull )
        {
            this.name = name;
            this.field = field;
            this.excludeNull = excludeNull;
        }

        Object get( Object bean )
        {
            try
            {
                return field.get( bean );
            }
            catch( IllegalAccessException e )
            {
                throw new JsonException( "Cannot read field " + field, e );
            }
        }

        void set( Object bean, Object value )
        {
            try
            {
                if( value == null && field.getType().isPrimitive() )
                {
                    return;
                }
                field.set( bean, value );
            }
            catch( IllegalAccessException | IllegalArgumentException e )
            {
                throw new JsonException( "Cannot set field " + field, e );
            }
        }
    }

    private static final Map<Class<?>, Map<String, BeanField>> FIELDS = new ConcurrentHashMap<>();

    private Beans()
    {
    }

    /**
     * @return true for values that are written as a single value (not as object or array)
     */
    static boolean isSimple( Class<?> type )
    {
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom( type ) || type == Boolean.class
            || type == Character.class || type.isEnum() || type == GUID.class || Date.class.isAssignableFrom( type ) || type == URL.class
            || type == URI.class || type == Locale.class || type == Class.class
            || (type.getSuperclass() != null && type.getSuperclass().isEnum());
    }

    /**
     * @return the serialized fields of a class by JSON name, superclass fields first
     */
    static Map<String, BeanField> fields( Class<?> type )
    {
        return FIELDS.computeIfAbsent( type, t -> {
            List<Class<?>> chain = new ArrayList<>();
            for( Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass() )
            {
                chain.add( 0, c );
            }
            Map<String, BeanField> result = new LinkedHashMap<>();
            for( Class<?> c : chain )
            {
                boolean classExcludeNull = c.isAnnotationPresent( JsonExcludeNull.class );
                for( Field field : c.getDeclaredFields() )
                {
                    int mod = field.getModifiers();
                    if( Modifier.isStatic( mod ) || Modifier.isTransient( mod ) || field.isSynthetic() )
                    {
                        continue;
                    }
                    try
                    {
                        field.setAccessible( true );
                    }
                    catch( RuntimeException e )
                    {
                        continue; // a field of a closed module
                    }
                    JsonField jsonField = field.getAnnotation( JsonField.class );
                    String name = jsonField != null ? jsonField.name() : field.getName();
                    result.put( name, new BeanField( name, field, classExcludeNull || field.isAnnotationPresent( JsonExcludeNull.class ) ) );
                }
            }
            return result;
        } );
    }

    /**
     * Creates an instance: with the no-arg constructor (any visibility), else without any constructor.
     */
    @SuppressWarnings( "unchecked" )
    static <T> T newInstance( Class<T> type )
    {
        if( type.isInterface() || Modifier.isAbstract( type.getModifiers() ) )
        {
            throw new JsonException( "Cannot create an instance of " + type.getName() );
        }
        try
        {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible( true );
            return ctor.newInstance();
        }
        catch( NoSuchMethodException e )
        {
            // without a no-arg constructor: the constructor with the fewest parameters, given null, 0 or false;
            // the fields are set afterwards
            Constructor<?>[] ctors = type.getDeclaredConstructors();
            java.util.Arrays.sort( ctors, java.util.Comparator.comparingInt( Constructor::getParameterCount ) );
            for( Constructor<?> ctor : ctors )
            {
                Class<?>[] params = ctor.getParameterTypes();
                Object[] args = new Object[params.length];
                for( int i = 0; i < params.length; i++ )
                {
                    args[i] = defaultPrimitive( params[i] );
                }
                try
                {
                    ctor.setAccessible( true );
                    return (T)ctor.newInstance( args );
                }
                catch( ReflectiveOperationException | RuntimeException ex )
                {
                    // try the next constructor
                }
            }
            throw new JsonException( "Cannot create an instance of " + type.getName(), e );
        }
        catch( ReflectiveOperationException | RuntimeException e )
        {
            throw new JsonException( "Cannot create an instance of " + type.getName(), e );
        }
    }

    /**
     * @return the raw class of a type
     */
    static Class<?> raw( Type type )
    {
        if( type instanceof Class )
        {
            return (Class<?>)type;
        }
        if( type instanceof ParameterizedType )
        {
            return raw( ((ParameterizedType)type).getRawType() );
        }
        if( type instanceof GenericArrayType )
        {
            return Array.newInstance( raw( ((GenericArrayType)type).getGenericComponentType() ), 0 ).getClass();
        }
        if( type instanceof WildcardType )
        {
            Type[] upper = ((WildcardType)type).getUpperBounds();
            return upper.length > 0 ? raw( upper[0] ) : Object.class;
        }
        if( type instanceof TypeVariable )
        {
            Type[] bounds = ((TypeVariable<?>)type).getBounds();
            return bounds.length > 0 ? raw( bounds[0] ) : Object.class;
        }
        return Object.class;
    }

    /**
     * @return the type argument of a parameterized type, Object if unknown
     */
    static Type typeArgument( Type type, int index )
    {
        if( type instanceof ParameterizedType )
        {
            Type[] args = ((ParameterizedType)type).getActualTypeArguments();
            if( index < args.length )
            {
                return args[index];
            }
        }
        return Object.class;
    }

    /**
     * Resolves the generic type of a field against the concrete class that holds it.
     */
    static Type fieldType( Field field, Type owner )
    {
        Type type = field.getGenericType();
        return resolve( type, owner, field.getDeclaringClass() );
    }

    private static Type resolve( Type type, Type owner, Class<?> declaringClass )
    {
        if( type instanceof TypeVariable )
        {
            TypeVariable<?> variable = (TypeVariable<?>)type;
            Type found = findVariable( variable, owner, declaringClass );
            return found != null ? found : type;
        }
        if( type instanceof ParameterizedType )
        {
            ParameterizedType pt = (ParameterizedType)type;
            Type[] args = pt.getActualTypeArguments();
            Type[] resolved = new Type[args.length];
            boolean changed = false;
            for( int i = 0; i < args.length; i++ )
            {
                resolved[i] = resolve( args[i], owner, declaringClass );
                changed |= resolved[i] != args[i];
            }
            return changed ? new JsonParameterizedType( (Class<?>)pt.getRawType(), resolved ) : type;
        }
        return type;
    }

    /**
     * Finds the value of a type variable of declaringClass in the generic superclass chain of owner.
     */
    private static Type findVariable( TypeVariable<?> variable, Type owner, Class<?> declaringClass )
    {
        if( !(variable.getGenericDeclaration() instanceof Class) )
        {
            return null;
        }
        Type current = owner;
        while( current != null && current != Object.class )
        {
            Class<?> rawCurrent = raw( current );
            if( rawCurrent == declaringClass )
            {
                if( current instanceof ParameterizedType )
                {
                    TypeVariable<?>[] params = declaringClass.getTypeParameters();
                    for( int i = 0; i < params.length; i++ )
                    {
                        if( params[i].getName().equals( variable.getName() ) )
                        {
                            return ((ParameterizedType)current).getActualTypeArguments()[i];
                        }
                    }
                }
                return null;
            }
            Type superType = rawCurrent.getGenericSuperclass();
            if( superType instanceof ParameterizedType && current instanceof ParameterizedType )
            {
                superType = resolve( superType, current, rawCurrent );
            }
            current = superType;
        }
        return null;
    }

    /**
     * Converts a read value (String, Number, Boolean, Map, List, or already typed) to a target type.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static Object convert( Object value, Type type )
    {
        Class<?> target = raw( type );
        if( value == null )
        {
            return defaultPrimitive( target );
        }
        if( target == Object.class && !(type instanceof ParameterizedType) )
        {
            return value;
        }
        if( target.isPrimitive() )
        {
            target = box( target );
        }
        if( target == String.class )
        {
            return value instanceof Enum ? ((Enum<?>)value).name() : value.toString();
        }
        if( Number.class.isAssignableFrom( target ) || target == Number.class )
        {
            return toNumber( value, target );
        }
        if( target == Boolean.class )
        {
            return value instanceof Boolean ? value : Boolean.valueOf( value.toString() );
        }
        if( target == Character.class )
        {
            String text = value.toString();
            return text.isEmpty() ? null : text.charAt( 0 );
        }
        if( target.isEnum() )
        {
            if( target.isInstance( value ) )
            {
                return value;
            }
            String name = value.toString();
            for( Object constant : target.getEnumConstants() )
            {
                if( ((Enum<?>)constant).name().equals( name ) )
                {
                    return constant;
                }
            }
            for( Object constant : target.getEnumConstants() )
            {
                if( ((Enum<?>)constant).name().equalsIgnoreCase( name ) )
                {
                    return constant;
                }
            }
            return null;
        }
        if( target == GUID.class )
        {
            return value instanceof GUID ? value : new GUID( value.toString() );
        }
        if( Date.class.isAssignableFrom( target ) )
        {
            return value instanceof Date ? value : new Date( ((Number)toNumber( value, Long.class )).longValue() );
        }
        if( target == URL.class )
        {
            try
            {
                return value instanceof URL ? value : new URL( value.toString() );
            }
            catch( java.net.MalformedURLException e )
            {
                throw new JsonException( "Not a URL: " + value, e );
            }
        }
        if( target == URI.class )
        {
            return value instanceof URI ? value : URI.create( value.toString() );
        }
        if( target == Locale.class )
        {
            return value instanceof Locale ? value : Locale.forLanguageTag( value.toString().replace( '_', '-' ) );
        }
        if( target.isArray() )
        {
            Type componentType = type instanceof GenericArrayType ? ((GenericArrayType)type).getGenericComponentType() : target.getComponentType();
            Collection<?> items = asCollection( value );
            Object array = Array.newInstance( target.getComponentType(), items.size() );
            int i = 0;
            for( Object item : items )
            {
                Array.set( array, i++, convert( item, componentType ) );
            }
            return array;
        }
        if( Map.class.isAssignableFrom( target ) )
        {
            if( !(value instanceof Map) )
            {
                throw new JsonException( "Not an object for " + type + ": " + value );
            }
            Type keyType = typeArgument( type, 0 );
            Type valueType = typeArgument( type, 1 );
            if( target.isInstance( value ) && keyType == Object.class && valueType == Object.class )
            {
                return value;
            }
            Map map = newMap( target, keyType );
            for( Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet() )
            {
                map.put( convert( entry.getKey(), keyType ), convert( entry.getValue(), valueType ) );
            }
            return map;
        }
        if( Collection.class.isAssignableFrom( target ) )
        {
            Type elementType = typeArgument( type, 0 );
            if( target.isInstance( value ) && elementType == Object.class )
            {
                return value;
            }
            Collection collection = newCollection( target, elementType );
            for( Object item : asCollection( value ) )
            {
                collection.add( convert( item, elementType ) );
            }
            return collection;
        }
        if( target.isInstance( value ) && !(value instanceof Map) )
        {
            return value;
        }
        if( value instanceof Map )
        {
            return toBean( (Map<?, ?>)value, type, target );
        }
        if( target.isInstance( value ) )
        {
            return value;
        }
        throw new JsonException( "Cannot convert " + value.getClass().getName() + " to " + type );
    }

    private static Object toBean( Map<?, ?> values, Type type, Class<?> target )
    {
        if( target.isRecord() )
        {
            RecordComponent[] components = target.getRecordComponents();
            Class<?>[] types = new Class<?>[components.length];
            Object[] args = new Object[components.length];
            for( int i = 0; i < components.length; i++ )
            {
                types[i] = components[i].getType();
                args[i] = convert( values.get( components[i].getName() ), components[i].getGenericType() );
            }
            try
            {
                Constructor<?> ctor = target.getDeclaredConstructor( types );
                ctor.setAccessible( true );
                return ctor.newInstance( args );
            }
            catch( ReflectiveOperationException e )
            {
                throw new JsonException( "Cannot create " + target.getName(), e );
            }
        }
        Object bean = newInstance( target );
        Map<String, BeanField> fields = fields( target );
        for( Map.Entry<?, ?> entry : values.entrySet() )
        {
            BeanField field = fields.get( String.valueOf( entry.getKey() ) );
            if( field != null )
            {
                field.set( bean, convert( entry.getValue(), fieldType( field.field, type ) ) );
            }
        }
        return bean;
    }

    private static Collection<?> asCollection( Object value )
    {
        if( value instanceof Collection )
        {
            return (Collection<?>)value;
        }
        if( value.getClass().isArray() )
        {
            int length = Array.getLength( value );
            List<Object> list = new ArrayList<>( length );
            for( int i = 0; i < length; i++ )
            {
                list.add( Array.get( value, i ) );
            }
            return list;
        }
        throw new JsonException( "Not an array: " + value );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static Map<Object, Object> newMap( Class<?> target, Type keyType )
    {
        if( !target.isInterface() && !Modifier.isAbstract( target.getModifiers() ) && target != EnumMap.class )
        {
            try
            {
                return (Map<Object, Object>)newInstance( target );
            }
            catch( JsonException e )
            {
                // fall back to a standard map
            }
        }
        if( target == EnumMap.class && raw( keyType ).isEnum() )
        {
            return new EnumMap( raw( keyType ) );
        }
        if( SortedMap.class.isAssignableFrom( target ) )
        {
            return new TreeMap<>();
        }
        if( ConcurrentMap.class.isAssignableFrom( target ) )
        {
            return new ConcurrentHashMap<>();
        }
        if( target == LinkedHashMap.class || target == Map.class )
        {
            return new LinkedHashMap<>();
        }
        return new HashMap<>();
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static Collection<Object> newCollection( Class<?> target, Type elementType )
    {
        if( !target.isInterface() && !Modifier.isAbstract( target.getModifiers() ) && !EnumSet.class.isAssignableFrom( target ) )
        {
            try
            {
                return (Collection<Object>)newInstance( target );
            }
            catch( JsonException e )
            {
                // fall back to a standard collection
            }
        }
        if( EnumSet.class.isAssignableFrom( target ) && raw( elementType ).isEnum() )
        {
            return (Collection)EnumSet.noneOf( (Class)raw( elementType ) );
        }
        if( SortedSet.class.isAssignableFrom( target ) )
        {
            return new TreeSet<>();
        }
        if( Set.class.isAssignableFrom( target ) )
        {
            return new LinkedHashSet<>();
        }
        if( Queue.class.isAssignableFrom( target ) )
        {
            return new java.util.ArrayDeque<>();
        }
        return new ArrayList<>();
    }

    static Class<?> box( Class<?> type )
    {
        if( type == int.class )
        {
            return Integer.class;
        }
        if( type == long.class )
        {
            return Long.class;
        }
        if( type == boolean.class )
        {
            return Boolean.class;
        }
        if( type == double.class )
        {
            return Double.class;
        }
        if( type == float.class )
        {
            return Float.class;
        }
        if( type == short.class )
        {
            return Short.class;
        }
        if( type == byte.class )
        {
            return Byte.class;
        }
        if( type == char.class )
        {
            return Character.class;
        }
        return type;
    }

    private static Object defaultPrimitive( Class<?> target )
    {
        if( !target.isPrimitive() )
        {
            return null;
        }
        if( target == boolean.class )
        {
            return Boolean.FALSE;
        }
        if( target == char.class )
        {
            return (char)0;
        }
        return toNumber( 0, box( target ) );
    }

    private static Object toNumber( Object value, Class<?> target )
    {
        Number number;
        if( value instanceof Number )
        {
            number = (Number)value;
        }
        else if( value instanceof Boolean )
        {
            number = ((Boolean)value) ? 1 : 0;
        }
        else if( value instanceof Date )
        {
            number = ((Date)value).getTime();
        }
        else
        {
            String text = value.toString().trim();
            try
            {
                number = new BigDecimal( text );
            }
            catch( NumberFormatException e )
            {
                throw new JsonException( "Not a number: " + text, e );
            }
        }
        if( target.isInstance( number ) )
        {
            return number;
        }
        if( target == Integer.class )
        {
            return number.intValue();
        }
        if( target == Long.class )
        {
            return number.longValue();
        }
        if( target == Double.class )
        {
            return number.doubleValue();
        }
        if( target == Float.class )
        {
            return number.floatValue();
        }
        if( target == Short.class )
        {
            return number.shortValue();
        }
        if( target == Byte.class )
        {
            return number.byteValue();
        }
        if( target == BigInteger.class )
        {
            return number instanceof BigDecimal ? ((BigDecimal)number).toBigInteger() : BigInteger.valueOf( number.longValue() );
        }
        if( target == BigDecimal.class )
        {
            return number instanceof BigInteger ? new BigDecimal( (BigInteger)number ) : new BigDecimal( number.toString() );
        }
        return number;
    }
}
