package com.inet.drive.server.search;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;

import java.util.Collection;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * A Registry for the active MetaKeys
 */
public class MetaKeyRegistry
{

    private static HashMap<String, @Nonnull MetaKey<@Nonnull ?>> metaKeyMap = new HashMap<>();

    /**
     * True only while the static initializer runs, so register returns true just for keys
     * registered while MetaData is being initialized.
     */
    private static boolean initializing = true;

    // enforce MetaData initialization to register existing MetaKeys
    static {
        MetaKey key = MetaData.NAME;
        // Registrations from here on return false.
        initializing = false;
    }

    /**
     * Register the given key
     * 
     * @param key the key to register
     * @return true, if it was registered during initialization
     */
    public static boolean register( @Nonnull MetaKey<@Nonnull ?> key )
    {
        // A key with the same string replaces the MetaKey registered earlier.
        metaKeyMap.put( key.getKey(), key );
        DrivePlugin.LOGGER.debug( "Metakey added " + key.getKey() );
        return initializing;
    }

    /**
     * Get the MetaKey by a defined key
     *
     * @param key to get the MetaKey
     * @return the MetaKey
     */
    public static MetaKey<?> getMetaKey( String key )
    {
        return metaKeyMap.get( key );
    }

    /**
     * @return all registered MetaKeys
     */
    public static @Nonnull Collection<@Nonnull MetaKey<@Nonnull ?>> getAllMetaKeys()
    {
        // This is the live values view of the map, not a copy. Later registrations show up in it.
        return metaKeyMap.values();
    }

}
