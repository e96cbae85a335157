// Stand-in for the host platform: a globally unique ID. New IDs are 25 characters of [0-9a-z] (a random 128-bit
// number in base 36); any non-empty string of [0-9a-z] up to 25 characters is accepted as an ID.
package com.inet.id;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A globally unique ID, compared by its string form.
 */
public class GUID implements Serializable, Comparable<GUID>
{
    private static final long         serialVersionUID = 1L;

    /** Length of a generated ID. */
    public static final int           LENGTH           = 25;

    private static final SecureRandom RANDOM           = new SecureRandom();

    private final String              id;

    /**
     * Creates a GUID from its string form. The string is taken as it is.
     * @param id the string form
     * @throws IllegalArgumentException if id is null or empty
     */
    public GUID( String id )
    {
        if( id == null || id.isEmpty() )
        {
            throw new IllegalArgumentException( "empty GUID" );
        }
        this.id = id;
    }

    /**
     * Creates a new random ID.
     * @return the new ID
     */
    @Nonnull
    public static GUID generateNew()
    {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes( bytes );
        StringBuilder builder = new StringBuilder( new BigInteger( 1, bytes ).toString( 36 ) );
        while( builder.length() < LENGTH )
        {
            builder.insert( 0, '0' );
        }
        return new GUID( builder.toString() );
    }

    /**
     * Checks that a string is the form of an ID.
     * @param id the string
     * @throws IllegalArgumentException if it is not
     */
    public static void checkID( String id )
    {
        if( !isValid( id ) )
        {
            throw new IllegalArgumentException( "Not a GUID: " + id );
        }
    }

    /**
     * Parses an ID.
     * @param id the string form, can be null
     * @return the ID, or null if id is null or not the form of an ID
     */
    @Nullable
    public static GUID valueOf( @Nullable String id )
    {
        return isValid( id ) ? new GUID( id ) : null;
    }

    private static boolean isValid( String id )
    {
        if( id == null || id.isEmpty() || id.length() > LENGTH )
        {
            return false;
        }
        for( int i = 0; i < id.length(); i++ )
        {
            char c = id.charAt( i );
            if( !((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return id;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && ((GUID)obj).id.equals( id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public int compareTo( GUID other )
    {
        return id.compareTo( other.id );
    }
}
