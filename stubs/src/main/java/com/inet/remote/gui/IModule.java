// Stand-in for the host platform: an application module of the web GUI (name, path, icons, permission), listed by the host.
package com.inet.remote.gui;

import java.net.URL;

import com.inet.permissions.Permission;

/**
 * A module of the web GUI.
 */
public interface IModule
{
    /**
     * @return the display name
     */
    public String getName();

    /**
     * @return the path of the module, e.g. "/drive"
     */
    public String getPath();

    /**
     * @return the description
     */
    public String getDescription();

    /**
     * @return the path of the icon
     */
    public String getIconUrl();

    /**
     * @param size the wanted size
     * @return a bigger icon
     */
    public URL getBigIconUrl( int size );

    /**
     * @return true if the module is not shown to users
     */
    public boolean isInternal();

    /**
     * @return the permission needed for the module or null
     */
    public Permission getRequiredPermission();

    /**
     * @return true if a user must sign in
     */
    public boolean authenticationRequired();

    /**
     * @return the color of the module
     */
    public String getColor();

    /**
     * @return the key of the licensed feature or null
     */
    public String getFeatureLicenseKey();
}
