/*
 * Declares the configuration key for the maximum image pixel count, stored as an Integer with
 * default 16777216.
 */
package com.inet.report.plugins.structure;

import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Configuration meta data.
 */
public final class StructureConfig {

    @Nonnull
    public static final ConfigKey MAX_IMAGE_PIXELS = new ConfigKey("maxImagePixels", "16777216", Integer.class);

}
