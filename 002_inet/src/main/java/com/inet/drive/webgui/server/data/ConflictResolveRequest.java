/*
 * Holds a client's per-entry choices for resolving a drive conflict (overwrite, skip or rename),
 * plus a polling ID, an optional source task ID and an optional rename map. The setters fill the
 * three ID lists, and toAPIResolutions turns them into SingleEntryConflict resolutions for the
 * drive API. toAPIResolutionsMap then keys those resolutions by entry ID. The class is abstract;
 * getSkipIDs is protected so subclasses can read the skip list.
 */
package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.webgui.server.utils.ConflictUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class is used to encapsulate the resolution requests for a {@link DriveOperationConflictException}.
 */
@JsonData
public abstract class ConflictResolveRequest
{
    /**
     * Each ID list stays null until its setter is called, and a null list simply contributes no
     * resolutions.
     */
    private List<@Nonnull String> overwriteIDs = null;

    private List<@Nonnull String> skipIDs = null;

    private List<@Nonnull String> renameIDs = null;

    private String pollingID;

    private String sourceTaskID; // optional

    // optional
    private ConflictUtils.RenameMap renameMap;

    protected ConflictResolveRequest()
    {
    }

    /**
     * Set the IDs of entries that should be overwritten
     *
     * @param overwriteIDs the IDs
     */
    public void setOverwriteIDs( List<@Nonnull String> overwriteIDs )
    {
        this.overwriteIDs = overwriteIDs;
    }

    /**
     * Set the IDs of entries that should be skipped
     *
     * @param skipIDs the IDs
     */
    public void setSkipIDs( List<@Nonnull String> skipIDs )
    {
        this.skipIDs = skipIDs;
    }

    protected List<@Nonnull String> getSkipIDs()
    {
        return skipIDs;
    }

    /**
     * Set the IDs of entries that should be renamed
     *
     * @param renameIDs the IDs
     */
    public void setRenameIDs( List<@Nonnull String> renameIDs )
    {
        this.renameIDs = renameIDs;
    }

    @Nonnull
    public List<SingleEntryConflict> toAPIResolutions()
    {
        // The result lists every overwrite first, then every skip, then every rename. An ID that
        // appears in two lists yields two entries.
        List<SingleEntryConflict> result = new ArrayList<>();

        if( overwriteIDs != null )
        {
            overwriteIDs.forEach( id -> result.add( new SingleEntryConflict( id, RESOLUTION.overwrite ) ) );
        }
        if( skipIDs != null )
        {
            skipIDs.forEach( id -> result.add( new SingleEntryConflict( id, RESOLUTION.skip ) ) );
        }
        if( renameIDs != null )
        {
            renameIDs.forEach( id -> result.add( new SingleEntryConflict( id, RESOLUTION.rename ) ) );
        }

        return result;
    }

    public Map<String, RESOLUTION> toAPIResolutionsMap()
    {
        List<SingleEntryConflict> apiResolutions = toAPIResolutions();
        Map<String, RESOLUTION> result = new HashMap<>();
        for( SingleEntryConflict apiResolution : apiResolutions )
        {
            // The key is the existing entry ID, or the replacement ID when that is null.
            String key = apiResolution.getExistingEntryID();
            if( key == null )
            {
                key = apiResolution.getReplacementEntryID();
            }
            // HashMap.put replaces earlier values, so when two resolutions share a key the later
            // one wins. Given the build order, rename beats skip and skip beats overwrite; for
            // example, "a" in both overwriteIDs and skipIDs maps to skip.
            result.put( key, apiResolution.getResolution() );
        }
        return result;
    }

    public String getPollingID()
    {
        return pollingID;
    }

    public void setPollingID( String value )
    {
        pollingID = value;
    }

    public String getSourceTaskID()
    {
        return sourceTaskID;
    }

    /**
     * May be null, because this field is optional.
     */
    @Nullable
    public ConflictUtils.RenameMap getRenameMap()
    {
        return renameMap;
    }
}
