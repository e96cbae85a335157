package com.inet.drive.server.persistence;

/**
 * Marker for a drive entry whose content must not be offered for download. The web GUI shows no download action
 * for entries that implement it.
 */
public interface NonDownloadableEntry
{
}
