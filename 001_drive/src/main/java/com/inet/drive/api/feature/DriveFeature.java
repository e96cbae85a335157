package com.inet.drive.api.feature;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

/**
 * Interface of modules that implement a certain feature 
 * <p>
 * This feature is an internal API and might be changed in future releases.
 * </p>
 */
@InternalApi
public interface DriveFeature extends NamedExtension
{

}
