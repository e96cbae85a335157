// Stand-in for the host platform: the keys of the host configuration that the plug-ins read, each with its
// value type and default. The values come from Java system properties of the same name (see Configuration).
package com.inet.config;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A configuration key.
 */
public final class ConfigKey
{
    /** Whether users get home folders (default true). */
    public static final ConfigKey USERDIRECTORIES_ENABLED               = new ConfigKey( "userdirectories.enabled", "true", Boolean.class );

    /** Whether guest accounts get home folders (default false). */
    public static final ConfigKey USERDIRECTORIES_GUEST_ACCOUNT_ENABLED = new ConfigKey( "userdirectories.guestaccount.enabled", "false", Boolean.class );

    /** The list of report repositories, "uri;active|uri;active" (default empty). */
    public static final ConfigKey CCREPOSITORY_PATHLIST                 = new ConfigKey( "ccrepository.pathlist", "", String.class );

    /** Whether system permissions are checked (default true). */
    public static final ConfigKey SYSTEMPERMISSION_ENABLED              = new ConfigKey( "systempermission.enabled", "true", Boolean.class );

    private final String          key;

    private final String          defaultValue;

    private final Class<?>        type;

    private ConfigKey( String key, String defaultValue, Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * @return the name of the key
     */
    @Nonnull
    public String getKey()
    {
        return key;
    }

    /**
     * @return the default value as text
     */
    @Nullable
    public String getDefault()
    {
        return defaultValue;
    }

    /**
     * @return the type of the value (Boolean, Integer or String)
     */
    @Nonnull
    public Class<?> getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
