// Stand-in for the host platform: a ParameterizedType built at run time, to tell Json the element types of a
// generic target type, e.g. new JsonParameterizedType( HashSet.class, new Type[]{ GUID.class } ).
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A parameterized type.
 */
public class JsonParameterizedType implements ParameterizedType
{
    private final Class<?> rawType;

    private final Type[]   typeArguments;

    /**
     * @param rawType the generic class
     * @param typeArguments its type arguments
     */
    public JsonParameterizedType( @Nonnull Class<?> rawType, @Nonnull Type[] typeArguments )
    {
        this.rawType = rawType;
        this.typeArguments = typeArguments.clone();
    }

    @Override
    public Type[] getActualTypeArguments()
    {
        return typeArguments.clone();
    }

    @Override
    public Type getRawType()
    {
        return rawType;
    }

    @Override
    public Type getOwnerType()
    {
        return null;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !(obj instanceof ParameterizedType) )
        {
            return false;
        }
        ParameterizedType other = (ParameterizedType)obj;
        return rawType.equals( other.getRawType() ) && other.getOwnerType() == null && Arrays.equals( typeArguments, other.getActualTypeArguments() );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( typeArguments ) ^ rawType.hashCode();
    }

    @Override
    public String toString()
    {
        return rawType.getName() + Arrays.toString( typeArguments ).replace( '[', '<' ).replace( ']', '>' );
    }
}
