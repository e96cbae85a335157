/*
 * Serves an entry's metadata values from its current DropboxMetadata response and supports one
 * change: renaming. getMetaData maps each key to a response or entry value and returns null for a
 * deleted entry. setMetaData renames by checking the parent folder for a sibling with the new
 * name, sending a Move request, storing the returned metadata as the entry's response, then
 * refreshing the entry and moving its cache keys from the old path to the new one.
 */
package com.inet.drive.server.dropbox;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.dropbox.request.Move;
import com.inet.lib.json.Json;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Meta Data feature of a dropbox entry
 */
public class DropboxMetaData implements MetaData
{

    /**
     * The entry whose response supplies all values and which is refreshed after a rename.
     */
    private DropboxEntry entry;

    /**
     * Create a new MetaData of a dropbox entry
     *
     * @param entry the response
     */
    public DropboxMetaData( DropboxEntry entry )
    {
        this.entry = entry;
    }

    /**
     * Get the size of the drive entry
     * @return the size
     */
    long getSize()
    {
        // Folders have no SIZE value, so they report 0 here.
        Number nr = getMetaData( SIZE );
        if( nr == null )
        {
            return 0;
        }
        return nr.longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> void setMetaData( @Nonnull MetaKey<T> key, @Nullable T value )
        throws DriveEntry.UnmodifiableEntryException,
        DriveOperationConflictException
    {
        // NAME is the only writable key; every other key ends in an UnmodifiableEntryException.
        if( key == NAME )
        {
            // The root has no parent, so it cannot be renamed.
            if( entry.getParent() == null )
            {
                throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangename", entry.getName(),
                                                                       value ) );
            }
            // A null or blank name is reported as an invalidName conflict.
            if( value == null || value.toString().isBlank() || entry.getParent() == null )
            {
                throw DriveOperationConflictException.createSingleConflictException( false, new DriveOperationConflictException.SingleEntryConflict( //
                                                                                                                    null, //
                                                                                                                    entry.getID(),
                                                                                                                    DriveOperationConflictException.CONFLICT.invalidName, //
                                                                                                                    DrivePlugin.MSG_SERVER.getMsg( "drive.entry.cannotchangename",
                                                                                                                                       entry.getName(),
                                                                                                                                       value ) ) );
            }
            // Setting the current name is a no-op, with no request and no cache change.
            if( !value.toString().equals( entry.getName() ) )
            {
                String originPath = entry.getPath();
                // do first an inspection of folder, of the new name is available in the current folder
                DriveEntry parent = entry.getParent();
                // The sibling check runs before the move so a name clash is reported as an
                // already-exists conflict.
                DriveEntry sameNameEntry = DropboxErrors.findChildByName( parent, value.toString() );
                // A match that is the entry itself still lets the rename go ahead.
                if( sameNameEntry == null || sameNameEntry.getID().equals( entry.getID() ) )
                {
                    // The parent path ends with a slash, so "/docs/" plus "b.txt" gives
                    // "/docs/b.txt".
                    String newPath = parent.getPath() + value.toString();
                    byte[] result;
                    try
                    {
                        // The move is sent by old and new path, not by ID.
                        result = entry.executeJson( new Move( originPath, newPath ) );
                    }
                    catch( Throwable e )
                    {

                        var conflictEntry = entry.getEntryCache().lookup( newPath );
                        if( conflictEntry != null )
                        {
                            Mount mount = conflictEntry.getFeature( DriveEntry.MOUNT );
                            if( mount != null )
                            {
                                mount.getOriginID();
                            }
                        }

                        // throwConflict may turn the failure into a conflict for the new name;
                        // otherwise the original error is rethrown.
                        DropboxErrors.throwConflict( e, value.toString(), entry.getParent(), entry.getID() );
                        throw e;
                    }
                    Json json = new Json();
                    // The move response nests the moved entry under "metadata"; without it the
                    // response is left as it was and only the refresh below updates the entry.
                    HashMap<String, Object> mapByKey = json.fromJson( new String( result ), HashMap.class );
                    if( mapByKey.get( "metadata" ) != null )
                    {
                        @SuppressWarnings( "unchecked" )
                        HashMap<String, Object> metaData = (HashMap<String, Object>)mapByKey.get( "metadata" );
                        entry.setResponse( new com.inet.drive.server.dropbox.response.DropboxMetadata( metaData,
                                                                                                    parent.getID() ) );
                    }
                    // refresh rebuilds the response and drops the folder, metadata and content
                    // features, so they are recreated for the new name.
                    entry.refresh();
                    // Both the slash and no-slash forms of the old path are removed, so the old
                    // path no longer resolves to this entry.
                    entry.getEntryCache().evictPath( originPath );
                    // Stored again after refresh so the cache keys use the new path.
                    entry.getEntryCache().store( entry );
                }
                else
                {
                    // Another sibling already has the name, so the conflict names both entries,
                    // the new name and the existing path.
                    throw DriveOperationConflictException.createSingleConflictException( false, //
                                                                                         DriveOperationConflictException.createAlreadyExistConflict( //
                                                                                                                     sameNameEntry.getID(),
                                                                                                                     entry.getID(),
                                                                                                                     value.toString(),
                                                                                                                     sameNameEntry.getPath(),
                                                                                                                     sameNameEntry.hasFeature( DriveEntry.FOLDER ) ) );
                }

            }

        }
        else
        {
            // Changes to any key other than NAME are refused.
            throw new DriveEntry.UnmodifiableEntryException( entry );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public <T> @Nullable T getMetaData( @Nonnull MetaKey<T> key )
    {
        com.inet.drive.server.dropbox.response.DropboxMetadata response = entry.getResponse();
        // A deleted entry has no values at all, not even ID or name.
        if( response == null )
        {
            return null;
        }
        if( key == ID )
        {
            return (T)entry.getID();
        }
        if( key == PATH )
        {
            return (T)entry.getPath();
        }
        if( key == NAME )
        {
            return (T)entry.getName();
        }
        // FILETYPE and SIZE are given only for files; for folders these keys fall through to null.
        if( key == FILETYPE && //
            response.isFile() )
        {
            String fileName = response.getName();
            int pos = fileName.indexOf( '.' );
            // The type is everything after the first dot: "report.tar.gz" gives "tar.gz",
            // ".bashrc" gives "bashrc", and "README" or "name." give an empty string.
            if( pos >= 0 && pos < fileName.length() - 1 )
            {
                return (T)fileName.substring( pos + 1 );
            }
            else
            {
                return (T)"";
            }
        }
        if( key == SIZE && //
            response.isFile() )
        {
            return (T)Long.valueOf( response.getSize() );
        }
        // The modification time is given for files and folders alike.
        if( key == MODIFIED )
        {
            return (T)Long.valueOf( response.getLastModified() );
        }

        // Keys not handled above yield null.
        return null;
    }
}
