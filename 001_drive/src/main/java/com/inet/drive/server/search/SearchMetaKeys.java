package com.inet.drive.server.search;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;

import java.util.Collection;
import java.util.HashMap;

/**
 * A static class for all metaKeys.
 *
 */
public class SearchMetaKeys
{
    /**
     * Keyed by MetaKey.getKey(). Registering a key again replaces the earlier MetaKey.
     */
    private static HashMap<String, MetaKey<?>> metaKeys = new HashMap<>();

    private static boolean registeredDuringInit = false;

    /**
     * While this block runs, register returns true. Touching MetaData.NAME initializes MetaData
     * here, so registrations made during that initialization are flagged.
     */
    static
    {
        registeredDuringInit = true;

        // touch MetaData so that its keys register during this initialization
        MetaKey<?> key = MetaData.NAME;

        registeredDuringInit = false;
    }

    /**
     * Register a MetaKey to get him to the search data cache.
     *
     * @param metaKey MetaKey to add.
     * @return true if the registration happened during the initialization of this class, else false
     */
    public static boolean register( MetaKey<?> metaKey )
    {
        metaKeys.put( metaKey.getKey(), metaKey );
        DrivePlugin.LOGGER.debug( "Metakey added " + metaKey.getKey() );
        // Keys registered later are still stored, but they return false.
        return registeredDuringInit;
    }

    /**
     * Get the MetaKey to an string key.
     *
     * @param key MetaKey key
     * @return the MetaKey
     */
    public static MetaKey<?> getMetaKey( String key )
    {
        return metaKeys.get( key );
    }

    /**
     * Get all MetaKeys.
     *
     * @return the key list.
     */
    public static Collection<MetaKey<?>> getAllMetaKeys()
    {
        // A live view of the map, so later registrations appear in it.
        return metaKeys.values();
    }
}
