/*
 * Empty abstract base implementing DriveEntry, extended by AbstractDriveItem; it adds no state or
 * behavior.
 */
package com.inet.drive.server;

import com.inet.drive.api.DriveEntry;

public abstract class AbstractDriveEntry implements DriveEntry
{
}
