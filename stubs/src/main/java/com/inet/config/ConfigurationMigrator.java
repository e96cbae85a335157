// Stand-in for the host platform: a plug-in's migration of older configuration values, run on the current configuration.
package com.inet.config;

/**
 * Migrates older configuration values.
 */
public interface ConfigurationMigrator
{
    /**
     * @param config the configuration to migrate
     */
    void migrate( Configuration config );
}
