/*
 * Reports Drive as a licensed feature, with a fixed feature key and a display name looked up
 * through DrivePlugin.MSG under "module.id".
 */
package com.inet.drive;

import com.inet.plugin.FeatureLicenseInformation;

import javax.annotation.Nonnull;

/**
 * Provide the Drive license information
 */
public class DriveFeatureLicenseInformation implements FeatureLicenseInformation
{

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getFeature()
    {
        return "drive";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        return DrivePlugin.MSG.getMsg( "module.id" );
    }

}
