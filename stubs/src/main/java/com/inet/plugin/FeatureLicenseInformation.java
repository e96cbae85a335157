// Stand-in for the host platform: describes a licensed feature of a plug-in (key and display name). It grants nothing.
package com.inet.plugin;

/**
 * Information about a licensed feature.
 */
public interface FeatureLicenseInformation
{
    /**
     * @return the feature key
     */
    public String getFeature();

    /**
     * @return the display name
     */
    public String getDisplayName();
}
