// Stand-in for the host platform: an extension with a unique name, looked up by ServerPluginManager.getSingleInstanceByName.
package com.inet.plugin;

/**
 * An extension with a name.
 */
public interface NamedExtension
{
    /**
     * @return the unique name of the extension
     */
    public String getExtensionName();
}
