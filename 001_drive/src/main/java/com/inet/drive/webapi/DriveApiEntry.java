package com.inet.drive.webapi;

import com.inet.annotations.JsonData;

/**
 * 
 * Entry information as sent to the caller of the web API
 *
 */
@JsonData
public class DriveApiEntry
{
    /**
     * There are no accessors; the values are only read as serialized JSON.
     */
    private String name;
    private String author;
    private long created;
    private long lastModified;
    private long sizeInBytes;
}
