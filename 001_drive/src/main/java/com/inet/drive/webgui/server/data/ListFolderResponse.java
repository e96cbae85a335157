package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.drive.api.feature.Capabilities;
import com.inet.drive.server.utils.FlagCapabilities;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Model data to provide the found entries to the client
 */
@JsonData
public class ListFolderResponse
{

    @Nonnull
    private List<DriveGuiEntry> entries;

    private boolean hasMore;

    private boolean replace;

    @Nonnull
    private CapabilitiesData capabilities;

    private boolean canLink;

    private boolean canReload;

    /**
     * Only ever null or "true", and only the three-argument error constructor with
     * passwordRequired set assigns it.
     */
    @JsonExcludeNull
    private String passwordRequired;

    private String parentID;

    private String actualParentID;

    /**
     * Stays -1 when either error constructor is used, because only the first constructor assigns a
     * total.
     */
    private int total = -1;

    private boolean totalTruncated = false;

    private List<Integer> activeExtensions;

    private String errorMessage;

    /**
     * @param entries
     * @param parentID the parent id
     * @param actualParentID the actual id that was used. If parentId equals actualParentID then the requested
     *            informations are provided and the attribute may be stored in browser history. Otherwise it means that
     *            another directory was returned (perhaps a recent directory).
     * @param hasMore
     * @param capabilities
     * @param canReload
     * @param replace
     * @param activeExtensions the active extensions
     */
    public ListFolderResponse( @Nonnull List<DriveGuiEntry> entries, String parentID, String actualParentID,
                               boolean hasMore, int total, @Nullable Capabilities capabilities, boolean canLink,
                               boolean canReload, boolean replace, List<Integer> activeExtensions )
    {
        // The entries list is stored as passed, not copied.
        this.entries = entries;
        this.parentID = parentID;
        this.actualParentID = actualParentID;
        this.hasMore = hasMore;
        this.total = total;
        // A null capabilities argument is replaced, so the @Nonnull field is never null.
        this.capabilities = new CapabilitiesData( capabilities != null ? capabilities : new FlagCapabilities( false ) );
        this.canLink = canLink;
        this.canReload = canReload;
        this.replace = replace;
        this.activeExtensions = activeExtensions;
    }

    /**
     * @param errorMessage the error message
     * @param parentID the parent id that was requested
     * @param passwordRequired true if the error was caused by missing passwords
     */
    public ListFolderResponse( String errorMessage, String parentID, boolean passwordRequired )
    {
        this.errorMessage = errorMessage;
        this.parentID = parentID;
        // Error responses get empty lists so toString's size() calls and the @Nonnull entries
        // field hold.
        this.entries = new ArrayList<>();
        this.activeExtensions = new ArrayList<>();
        // An error response always sets replace, the flag the client reads as "replace the old
        // folder".
        this.replace = true;
        this.capabilities = new CapabilitiesData( new FlagCapabilities( false ) );
        if( passwordRequired )
        {
            this.passwordRequired = "true";
        }
    }

    /**
     * @param errorMessage the error message
     * @param parentID the parent id that was requested
     */
    public ListFolderResponse( String errorMessage, String parentID )
    {
        this.errorMessage = errorMessage;
        this.parentID = parentID;
        this.entries = new ArrayList<>();
        this.activeExtensions = new ArrayList<>();
        this.replace = true;
        this.capabilities = new CapabilitiesData( new FlagCapabilities( false ) );
    }

    /**
     * @param totalTruncated true if total was gathered and was truncated by a server setting
     */
    public void setTotalTruncated( boolean totalTruncated )
    {
        // Only meaningful when total was gathered; the constructors never set it, so it stays
        // false unless called.
        this.totalTruncated = totalTruncated;
    }

    /**
     * @return the entries
     */
    public List<DriveGuiEntry> getEntries()
    {
        return entries;
    }

    /**
     * @return hasMore
     */
    public boolean hasMore()
    {
        return hasMore;
    }

    /**
     * @return true if the old folder must be replaced
     */
    public boolean isReplace()
    {
        return replace;
    }

    /**
     * @return true, if the session can create public links
     */
    public boolean isCanLink()
    {
        return canLink;
    }

    /**
     * @return true, if the folder can be reloaded. false if search or filter is active.
     */
    public boolean isCanReload()
    {
        return canReload;
    }

    @Override
    public @Nonnull String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "ParentID: " ).append( parentID ).append( ", " );
        sb.append( "entries: " ).append( entries.size() );
        if( replace )
        {
            sb.append( " replace" );
        }
        if( hasMore )
        {
            sb.append( " hasMore" );
        }
        sb.append( ", extensions: " ).append( activeExtensions.size() );
        return sb.toString();
    }
}
