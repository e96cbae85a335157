// Stand-in for the host platform: a key with its localized display name (JSON data for the clients).
package com.inet.config.structure.model;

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
}
