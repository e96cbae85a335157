package com.inet.drive.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.webgui.server.DriveHolder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Response for conflict responses
 */
@JsonData
@Schema(description = "Response data for drive operation conflicts")
public class DriveConflictResponseData
{

    /**
     * Never null and starts empty; both add methods only append, so conflicts keep insertion
     * order.
     */
    @Schema(description = "List of conflicts that occurred during the operation")
    @Nonnull
    private List<SingleConflict> conflicts = new ArrayList<>();

    /**
     * Adds one conflict from an exception
     *
     * @param source the source exception data
     * @param path the path if available, otherwise null
     * @return this
     */
    @Nonnull
    public DriveConflictResponseData add( @Nonnull DriveOperationConflictException.SingleEntryConflict source, @Nullable String path )
    {
        // Returns this so several conflicts can be added in one chained expression.
        conflicts.add( new SingleConflict( source, path ) );
        return this;
    }

    /**
     * Add all entries to this data
     * 
     * @param otherData all entries of it are added
     */
    public void add( @Nonnull DriveConflictResponseData otherData )
    {
        // Copies the references only; otherData keeps its own list, and both lists share the same
        // SingleConflict objects.
        conflicts.addAll( otherData.conflicts );
    }

    /**
     * @return true if conflicts is not empty, otherwise false
     */
    public boolean hasData()
    {
        return !conflicts.isEmpty();
    }

    /**
     * Represent one conflict
     */
    @JsonData
    @Schema(description = "Details of a single drive operation conflict")
    public static class SingleConflict
    {

        @Schema(description = "ID of the existing entry that caused the conflict")
        private String id;

        @Schema(description = "Type of conflict that occurred")
        @Nullable
        private DriveOperationConflictException.CONFLICT conflict;

        @Schema(description = "Path or name of the conflicting entry")
        private String path;

        @Schema(description = "Human-readable message describing the conflict")
        private String message;

        /**
         * Create a new conflict from a {@link DriveOperationConflictException.SingleEntryConflict}
         * 
         * @param source the source exception data
         * @param path the path if available, otherwise null
         */
        public SingleConflict( @Nonnull DriveOperationConflictException.SingleEntryConflict source, @Nullable String path )
        {
            id = source.getExistingEntryID();
            conflict = source.getConflict();
            this.path = path;
            message = source.toMessage();
            // A missing path, or one that is only an ID, is replaced by the existing entry's
            // location when that entry resolves; otherwise the given value stays, possibly null.
            if( path == null || DriveIDUtils.isID( path ) )
            {
                @Nullable
                DriveEntry entry = DriveHolder.getDrive().resolve( id );
                if( entry != null )
                {
                    // The name is set first so it remains the fallback when getPath throws.
                    this.path = entry.getName();
                    try
                    {
                        this.path = entry.getPath();
                    }
                    catch( Exception e )
                    {
                        // A failing path lookup must not break building the response; the name is
                        // kept.
                        DrivePlugin.LOGGER.debug( e ); // Exception is used only for logging
                    }
                }
            }

        }

        /**
         * @return the conflict
         */
        @Nullable
        public DriveOperationConflictException.CONFLICT getConflict()
        {
            return conflict;
        }

    }

    /**
     * @return the conflicts
     */
    @Nonnull
    public List<SingleConflict> getConflicts()
    {
        return conflicts;
    }

}
