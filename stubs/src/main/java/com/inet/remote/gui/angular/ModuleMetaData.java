// Stand-in for the host platform: what the page of a web GUI module shows (path, HTML template, name, scripts, PWA flags).
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Meta data of the page of a module.
 */
public class ModuleMetaData
{
    private final String path;

    private final URL template;

    private String name;

    private boolean pwaEnabled;

    private boolean showPwaPrompt;

    private final List<String> jsPaths = new ArrayList<>();

    /**
     * @param path the module path
     * @param template the HTML template, may be null
     */
    public ModuleMetaData( String path, URL template )
    {
        this.path = path;
        this.template = template;
    }

    /**
     * @return the module path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @return the HTML template or null
     */
    public URL getTemplate()
    {
        return template;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return true if the page is a progressive web app
     */
    public boolean isPWAEnabled()
    {
        return pwaEnabled;
    }

    /**
     * @param enabled true if the page is a progressive web app
     */
    public void setPWAEnabled( boolean enabled )
    {
        pwaEnabled = enabled;
    }

    /**
     * @return true if the page offers the installation
     */
    public boolean isShowPwaPrompt()
    {
        return showPwaPrompt;
    }

    /**
     * @param show true if the page offers the installation
     */
    public void setShowPwaPrompt( boolean show )
    {
        showPwaPrompt = show;
    }

    /**
     * @param jsPath a script of the page, relative to the module path
     */
    public void addJsPath( String jsPath )
    {
        jsPaths.add( jsPath );
    }

    /**
     * @return the scripts of the page
     */
    public List<String> getJsPaths()
    {
        return new ArrayList<>( jsPaths );
    }
}
