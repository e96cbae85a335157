package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * Contains the data of a entry information
 */
@JsonData
public class IDandName extends SingleIDData
{

    /**
     * A alternative name
     */
    private String name;

    /**
     * @return the name
     */
    public @Nullable String getName()
    {
        // There is no setter or constructor for name, so it is null unless filled by
        // deserialization.
        return name;
    }
}
