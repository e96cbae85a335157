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

    /** The activated plug-ins as JSON map id -> boolean (default empty map: the plug-ins' own defaults). */
    public static final ConfigKey PLUGINS_ACTIVATED                     = new ConfigKey( "plugins.activated", "{}", String.class );

    /** Legacy: whether ad hoc reporting was enabled (read by config migration only). */
    public static final ConfigKey ADHOC_ENABLED                         = new ConfigKey( "adhoc.enabled", "true", Boolean.class );

    /** Legacy: whether the remote interface was enabled (read by config migration only). */
    public static final ConfigKey REMOTEINTERFACE_ENABLED               = new ConfigKey( "remoteinterface.enabled", "true", Boolean.class );

    /** Legacy: whether the scheduler was activated (read by config migration only). */
    public static final ConfigKey SCHEDULER_ACTIVATED                   = new ConfigKey( "scheduler.activated", "true", Boolean.class );

    /** Legacy: the login type, e.g. "internal", "ldap" (read by config migration only). */
    public static final ConfigKey PERMISSION_LOGINTYPE                  = new ConfigKey( "permission.logintype", "", String.class );

    /** Legacy: the login URL (read by config migration only). */
    public static final ConfigKey PERMISSION_LOGINURL                   = new ConfigKey( "permission.loginurl", "", String.class );

    /** Legacy: whether the old permission system was enabled (read by config migration only). */
    public static final ConfigKey PERMISSION_ENABLED                    = new ConfigKey( "permission.enabled", "false", Boolean.class );

    /** Legacy: the old permission XML (read by config migration only). */
    public static final ConfigKey PERMISSION                            = new ConfigKey( "permission", "", String.class );

    /** The system permissions of users and groups, as text. */
    public static final ConfigKey SYSTEMPERMISSIONS                     = new ConfigKey( "systempermissions", "", String.class );

    /** The export format used when a report is opened without a format (default "html"). */
    public static final ConfigKey DEFAULT_RENDERING_FORMAT              = new ConfigKey( "default.rendering.format", "html", String.class );

    /** Whether reports may only be run from the repository locations (default false). */
    public static final ConfigKey REPOSITORY_ENABLED                    = new ConfigKey( "repository.enabled", "false", Boolean.class );

    /** Whether the drive is a report location ("repo:" URLs) (default true). */
    public static final ConfigKey REPOLOCATION_ENABLED                  = new ConfigKey( "repolocation.enabled", "true", Boolean.class );

    /** The public URL of the server (default empty). */
    public static final ConfigKey SERVER_URL                            = new ConfigKey( "server.url", "", String.class );

    /** The font that documents (DOCX, RTF ...) use for the generic font name SERIF (default Times New Roman). */
    public static final ConfigKey FONTMAPPING_DOCUMENT_SERIF            = new ConfigKey( "fontmapping.document.serif", "Times New Roman", String.class );

    /** The font that documents use for the generic font name SANSSERIF (default Arial). */
    public static final ConfigKey FONTMAPPING_DOCUMENT_SANSSERIF        = new ConfigKey( "fontmapping.document.sansserif", "Arial", String.class );

    /** The font that documents use for the generic font name MONOSPACED (default Courier New). */
    public static final ConfigKey FONTMAPPING_DOCUMENT_MONOSPACED       = new ConfigKey( "fontmapping.document.monospaced", "Courier New", String.class );

    /** The maximum count of pooled JDBC connections per data source, 0 for no limit (default 0). */
    public static final ConfigKey MAX_CONNECTIONS                       = new ConfigKey( "maxconnections", "0", Integer.class );

    /** The minutes after which an idle pooled JDBC connection is closed, 0 to keep them (default 10). */
    public static final ConfigKey CONNECTION_POOL_TIMEOUT               = new ConfigKey( "connectionpool.timeout", "10", Double.class );

    /** The seconds to wait for a free pooled JDBC connection, 0 to wait without limit (default 10). */
    public static final ConfigKey LOGIN_TIMEOUT                         = new ConfigKey( "logintimeout", "10", Integer.class );

    /** Whether the Java viewer scales fonts to fit (default false). */
    public static final ConfigKey FONT_AUTO_SCALING                     = new ConfigKey( "font.auto.scaling", "false", Boolean.class );

    private final String          key;

    private final String          defaultValue;

    private final Class<?>        type;

    public ConfigKey( String key, String defaultValue, Class<?> type )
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
