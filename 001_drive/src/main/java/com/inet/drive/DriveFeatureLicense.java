/*
 * Declares the licensable "drive" feature, whose display name is looked up from the plugin's
 * message resources.
 */
package com.inet.drive;

import com.inet.plugin.FeatureLicenseInformation;

import javax.annotation.Nonnull;

/**
 * License information of the Drive
 *
 */
public class DriveFeatureLicense implements FeatureLicenseInformation
{

  @Override
  public @Nonnull String getFeature()
  {
    return "drive";
  }

  @Override
  public @Nonnull String getDisplayName()
  {
    return DrivePlugin.MSG.getMsg("module.id");
  }
}
