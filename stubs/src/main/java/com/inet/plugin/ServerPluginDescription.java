// Stand-in for the host platform: the description of a loaded plug-in (its id and the class loader of its classes;
// the stand-in host loads all plug-ins with one class loader).
package com.inet.plugin;

/**
 * Description of a loaded plug-in.
 */
public class ServerPluginDescription
{
    private final String      id;

    private final ClassLoader classLoader;

    /**
     * @param id the plug-in id
     * @param classLoader the class loader of its classes
     */
    public ServerPluginDescription( String id, ClassLoader classLoader )
    {
        this.id = id;
        this.classLoader = classLoader;
    }

    /** @return the plug-in id */
    public String getId()
    {
        return id;
    }

    /** @return the class loader of the plug-in's classes */
    public ClassLoader getClassLoader()
    {
        return classLoader;
    }
}
