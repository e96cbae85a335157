// Stand-in for the host platform: base of the modules of the web GUI with plain defaults.
package com.inet.remote.gui;

import java.net.URL;

import com.inet.permissions.Permission;

/**
 * Base of a web GUI module.
 */
public abstract class AngularModule implements IModule
{
    @Override
    public String getDescription()
    {
        return "";
    }

    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public URL getBigIconUrl( int size )
    {
        return null;
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return null;
    }

    @Override
    public boolean authenticationRequired()
    {
        return true;
    }

    @Override
    public String getColor()
    {
        return null;
    }

    @Override
    public String getFeatureLicenseKey()
    {
        return null;
    }
}
