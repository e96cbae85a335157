// Stand-in for the host platform: the central settings of the stand-in host. Settings are Java system properties
// with defaults (e.g. drive.data.dir = data folder, default ./data).
package com.inet.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Settings of the stand-in host, read from Java system properties.
 */
public final class HostSettings
{
    /** System property naming the data folder. */
    public static final String DATA_DIR = "drive.data.dir";

    private HostSettings()
    {
    }

    /**
     * Returns the value of a setting.
     * @param key the system property name
     * @param def the value when the property is not set
     * @return the value or def
     */
    public static String get( String key, String def )
    {
        String value = System.getProperty( key );
        return value == null ? def : value;
    }

    /**
     * Returns a boolean setting.
     * @param key the system property name
     * @param def the value when the property is not set
     * @return the value or def
     */
    public static boolean getBoolean( String key, boolean def )
    {
        String value = System.getProperty( key );
        return value == null || value.trim().isEmpty() ? def : Boolean.parseBoolean( value.trim() );
    }

    /**
     * Returns the data folder of the host (setting drive.data.dir, default ./data). It is not created here.
     * @return the absolute path of the data folder
     */
    public static Path dataDir()
    {
        return Paths.get( get( DATA_DIR, "data" ) ).toAbsolutePath().normalize();
    }
}
