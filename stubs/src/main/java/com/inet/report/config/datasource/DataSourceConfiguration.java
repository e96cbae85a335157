// Stand-in for the host platform: a named data source configuration of the report engine (properties, user, password); kept in memory.
package com.inet.report.config.datasource;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * A named data source configuration: string properties such as a path, URL or driver, with the user and password in
 * the properties "user" and "password".
 */
public class DataSourceConfiguration
{
    @Nonnull
    private final String name;

    @Nonnull
    private final Properties properties = new Properties();

    /**
     * @param name the name of the configuration
     */
    public DataSourceConfiguration( @Nonnull String name )
    {
        this.name = name;
    }

    /** @return the name of the configuration */
    @Nonnull
    public String getConfigurationName()
    {
        return name;
    }

    /**
     * @param key the property name
     * @return the value, an empty string if it is not set
     */
    @Nonnull
    public String getProperty( String key )
    {
        return properties.getProperty( key, "" );
    }

    /**
     * Sets a property.
     * @param key the property name
     * @param value the value
     */
    public void addProperty( String key, String value )
    {
        properties.setProperty( key, value );
    }

    /** @return the user for the connection, empty if none */
    @Nonnull
    public String getUser()
    {
        return getProperty( "user" );
    }

    /** @return the password for the connection, empty if none */
    @Nonnull
    public String getPassword()
    {
        return getProperty( "password" );
    }

    /**
     * Stores the configuration. The stand-in keeps configurations only in memory, so there is nothing to write.
     */
    public void save()
    {
        // kept in memory only
    }
}
