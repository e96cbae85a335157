// Stand-in for the host platform: a key with its localized display name (JSON data for the clients); equal by key and name.
package com.inet.config.structure.model;

import java.util.Objects;

import com.inet.annotations.JsonData;

/**
 * A key and its display name.
 */
@JsonData
public class LocalizedKey
{
    private String key;

    private String displayName;

    /**
     * @param key the key
     * @param displayName the localized name
     */
    public LocalizedKey( String key, String displayName )
    {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the localized name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof LocalizedKey && Objects.equals( key, ((LocalizedKey)obj).key ) && Objects.equals( displayName, ((LocalizedKey)obj).displayName );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( key, displayName );
    }
}
