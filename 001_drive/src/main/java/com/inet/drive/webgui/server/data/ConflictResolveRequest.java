package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.webgui.server.utils.PathResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A request to resolve the conflict when an upload or copy operation was aborted because a
 * {@link DriveOperationConflictException} was thrown in a previous request.
 * <p/>
 * It contains the instructions of how to proceed for certain entries.
 */
@JsonData
public abstract class ConflictResolveRequest
{

    /**
     * Null means no entry got this resolution; toAPIResolutions treats null and empty lists alike.
     */
    private List<@Nonnull String> overwriteIDs = null;

    private List<@Nonnull String> skipIDs = null;

    private List<@Nonnull String> renameIDs = null;

    private String pollingID;

    /**
     * There is no setter for this field or renameMap; their values come only from the deserialized
     * request.
     */
    private String sourceTaskID;

    private PathResolver.RenameMap renameMap;

    /**
     * Create new a request.
     */
    protected ConflictResolveRequest()
    {
        //empty for JSON parser
    }

    /**
     * Set list of paths of the source of conflicts what should be replaced.
     *
     * @param overwriteIDs list of paths
     */
    public void setOverwriteIDs( List<@Nonnull String> overwriteIDs )
    {
        this.overwriteIDs = overwriteIDs;
    }

    /**
     * Set list of paths of the source of conflicts which will be skipped.
     *
     * @param skipIDs list of paths
     */
    public void setSkipIDs( List<@Nonnull String> skipIDs )
    {
        this.skipIDs = skipIDs;
    }

    /**
     * Get list of paths of the source of conflicts which will be skipped.
     *
     * @return list of paths
     */
    protected List<@Nonnull String> getSkipIDs()
    {
        return skipIDs;
    }

    /**
     * Set list of paths of the source of conflicts which will be renamed.
     *
     * @param renameIDs list of paths
     */
    public void setRenameIDs( List<@Nonnull String> renameIDs )
    {
        this.renameIDs = renameIDs;
    }

    /**
     * Convert all the lists with path ids to the general and path independent type
     * {@link com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict} which can be
     * sent to the actual DriveAPI call.
     *
     * @return list of conflict resolutions
     */
    public @Nonnull List<SingleEntryConflict> toAPIResolutions()
    {
        // The order is overwrite, then skip, then rename. An id listed in several lists yields one
        // conflict per list.
        ArrayList<SingleEntryConflict> list = new ArrayList<>();
        if( overwriteIDs != null )
        {
            overwriteIDs.forEach( id -> list.add( new SingleEntryConflict( id, RESOLUTION.overwrite ) ) );
        }
        if( skipIDs != null )
        {
            skipIDs.forEach( id -> list.add( new SingleEntryConflict( id, RESOLUTION.skip ) ) );
        }
        if( renameIDs != null )
        {
            renameIDs.forEach( id -> list.add( new SingleEntryConflict( id, RESOLUTION.rename ) ) );
        }
        return list;
    }

    /**
     * Map each conflicting entry id (the existing entry, else the replacement) to its resolution.
     *
     * @return map of entry id to resolution
     */
    public Map<String, RESOLUTION> toAPIResolutionsMap()
    {
        List<SingleEntryConflict> resolutions = toAPIResolutions();
        Map<String, RESOLUTION> ret = new HashMap<>();
        for( SingleEntryConflict singleEntryConflict : resolutions )
        {
            String key = singleEntryConflict.getExistingEntryID();
            // A conflict without an existing entry id is keyed by its replacement id instead.
            if( key == null )
            {
                key = singleEntryConflict.getReplacementEntryID();
            }
            // HashMap.put keeps the last value, so an id in several lists maps to the later
            // resolution: rename beats skip, and skip beats overwrite.
            ret.put( key, singleEntryConflict.getResolution() );
        }
        return ret;
    }

    /**
     * Get hash for a polling task.
     *
     * @return hash or null
     */
    public String getPollingID()
    {
        return pollingID;
    }

    /**
     * Set the hash of the polling task.
     *
     * @param pollingID hash or null
     */
    public void setPollingID( String pollingID )
    {
        this.pollingID = pollingID;
    }

    /**
     * Get the id of the source task the request comes from.
     *
     * @return id or null
     */
    public String getSourceTaskID()
    {
        return sourceTaskID;
    }

    /**
     * Get the rename mapping.
     *
     * @return renameMapping or null
     */
    public @Nullable PathResolver.RenameMap getRenameMap()
    {
        return renameMap;
    }
}
