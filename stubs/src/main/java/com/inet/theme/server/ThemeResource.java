// Stand-in for the host platform: a style sheet (LESS) that a plug-in adds to the theme of a host application; kept, not compiled.
package com.inet.theme.server;

import java.net.URL;

/**
 * A theme resource.
 */
public class ThemeResource
{
    private final String application;

    private final URL resource;

    /**
     * @param application the application, e.g. "remotegui"
     * @param resource the style sheet, may be null if missing
     */
    public ThemeResource( String application, URL resource )
    {
        this.application = application;
        this.resource = resource;
    }

    /**
     * @return the application
     */
    public String getApplication()
    {
        return application;
    }

    /**
     * @return the style sheet or null
     */
    public URL getResource()
    {
        return resource;
    }
}
