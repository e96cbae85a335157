package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.webgui.server.DriveHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A general multi selection request with a parent id fallback
 *
 */
@JsonData
public class MultipleEntriesRequest extends ConflictResolveRequest
{

    private String parentID;

    private Set<String> ids;

    /**
     * default constructor needed for JSON
     */
    protected MultipleEntriesRequest()
    {
        // needed for JSON de serialization
    }

    /**
     * @param useParentFallback true if the parentID should be used if no DriveEntry was selected
     * @param ignoreConflicts if true no Exception is thrown of a Conflict is detected
     * @return the selected entries if any
     * @throws DriveOperationConflictException if a selected entry was not found and conflicts are not ignored
     */
    public @Nonnull List<DriveEntry> getSelectedEntries( boolean useParentFallback, boolean ignoreConflicts )
        throws DriveOperationConflictException
    {
        Set<String> ids = getIds();
        Drive drive = DriveHolder.getDrive();
        List<DriveEntry> entries = new ArrayList<>();
        // An empty selection falls back to the parent. If parentID is null, the loop skips it and
        // the result is empty.
        if( ids.isEmpty() && useParentFallback )
        {
            ids.add( parentID );
        }
        List<DriveOperationConflictException.SingleEntryConflict> conflicts = new ArrayList<>();
        for( String id : ids )
        {
            // Null IDs are skipped without a conflict.
            if( id == null )
            {
                continue;
            }
            DriveEntry entry = drive.resolve( id );
            if( entry != null )
            {
                entries.add( entry );
            }
            else if( getSkipIDs() == null || !getSkipIDs().contains( id ) )
            {
                conflicts.add( new DriveOperationConflictException.SingleEntryConflict( id,
                                DriveOperationConflictException.CONFLICT.sourceNotFound ) );
            }
        }
        // All conflicts are collected first, so one exception lists every missing ID. With
        // ignoreConflicts, only the entries found are returned.
        if( !conflicts.isEmpty() && !ignoreConflicts )
        {
            throw new DriveOperationConflictException( false, conflicts );
        }
        return entries;
    }

    /**
     * 
     * @return all selected drive entries IDs
     */
    public @Nonnull Set<String> getIds()
    {
        // Never null; with no IDs from JSON a fresh empty set is returned each call.
        return ids != null ? ids : new HashSet<>();
    }
}
