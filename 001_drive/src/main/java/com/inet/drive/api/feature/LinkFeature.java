package com.inet.drive.api.feature;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;

import javax.annotation.Nonnull;

/**
 * The LinkFeature allows the creation of a link inside a DriveEntry that refer to another DriveEntry.
 */
public interface LinkFeature extends DriveFeature {

    @Override
    default @Nonnull String getExtensionName() {
        // Fixed extension name for link creation. Implementations inherit it unless they override
        // it, so keep it stable for callers that refer to it.
        return "link";
    }

    /**
     * Create a Link entry in a drive entry.
     *
     * @param linkName the name of the link.
     * @param parent the DriveEntry for the link
     * @return the new DriveEntry
     * @throws DriveOperationConflictException if the link can not be created
     */
    DriveEntry createLink( @Nonnull String linkName, DriveEntry parent ) throws DriveOperationConflictException;
}
