package com.inet.drive.server.dropbox;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;

import java.util.List;

/**
 * Special error handling for the Dropbox connection.
 *
 */
public class DropboxErrorHandler
{

    /**
     * Convert a Dropbox error into a usable conflict exception.
     *
     * @param ex the exception of the failed request.
     * @param name the file or folder name that cannot be renamed or created.
     * @param parent the parent entry
     * @throws DriveOperationConflictException the resulting exception
     */
    public static void handleConflict( Throwable ex, String name, DriveEntry parent )
        throws DriveOperationConflictException
    {
        handleConflict( ex, name, parent, null );
    }

    /**
     * Convert a Dropbox error into a usable conflict exception.
     * @param ex the exception of the failed request.
     * @param name the file or folder name that cannot be renamed or created.
     * @param parent the parent entry
     * @param sourceID the ID of the source entry if an rename was part of the operation
     * @throws DriveOperationConflictException the resulting exception
     */
    public static void handleConflict( Throwable ex, String name, DriveEntry parent, String sourceID )
        throws DriveOperationConflictException
    {
        // A conflict is detected by this exact JSON text, spacing included, in the message. Other
        // errors return normally so the caller can rethrow them.
        if( ex.getMessage() != null && ex.getMessage().contains( "\".tag\": \"conflict\"" ) )
        {
            // This is only a first guess from the message. An existing child with the same name
            // overrides it.
            boolean isDir = ex.getMessage().contains( "\".tag\": \"folder\"" );
            // This value stays in place when no child with that name is found.
            String alreadyExistingEntryID = "not found";
            Folder parentFolder = parent.getFeature( DriveEntry.FOLDER );
            if( parentFolder != null )
            {
                // Listing the children may send a remote request when they are not cached.
                List<DriveEntry> children = parentFolder.getChildren();
                for( DriveEntry child : children )
                {
                    if( child.getName().equals( name ) )
                    {
                        isDir = child.hasFeature( DriveEntry.FOLDER );
                        alreadyExistingEntryID = child.getID();
                        break;
                    }
                }
            }
            throw DriveOperationConflictException.createSingleConflictException( true,
                DriveOperationConflictException.createAlreadyExistConflict( alreadyExistingEntryID, sourceID, name, parent.getPath(), isDir ) );
        }
    }
}
