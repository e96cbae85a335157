package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.server.utils.FlagCapabilities;

import javax.annotation.Nonnull;

/**
 * Data representation of a {@link Capabilities}, so in case an actual instance of the feature does
 * not exist or is not valid, flags can be emulated.
 *
 */
@JsonData
public class CapabilitiesData
{
    private boolean canReadContent;

    private boolean canModifyContent;

    private boolean canCopy;

    private boolean canMove;

    private boolean canRename;

    private boolean canShare;

    private boolean canDelete;

    private boolean canAddChildren;

    private boolean canListChildren;

    private boolean canDeleteChildren;

    /**
     * Create a new instance with the same capability flags for all methods.
     *
     * @param canWrite capabilities
     */
    public CapabilitiesData( boolean canWrite )
    {
        // FlagCapabilities supplies the single flag, so every field is filled by the same copy
        // path as for a real feature.
        this( new FlagCapabilities( canWrite ) );
    }

    /**
     * Create new instances and initialize it with capability flag values from another feature.
     *
     * @param source source of the capability flags
     */
    public CapabilitiesData( @Nonnull Capabilities source )
    {
        // The flags are read once here, so later changes to the source do not reach this snapshot,
        // which can be sent without the feature.
        canReadContent = source.canReadContent();
        canModifyContent = source.canModifyContent();

        canCopy = source.canCopy();
        canMove = source.canMove();
        canRename = source.canRename();
        canShare = source.canShare();
        canDelete = source.canDelete();

        canAddChildren = source.canAddChildren();
        canListChildren = source.canListChildren();
        canDeleteChildren = source.canDeleteChildren();
    }
}
