package com.inet.drive.webgui.server.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.mount.MountManager;
import com.inet.drive.server.persistence.LinkDriveEntry;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A drive entry as presented to the gui.
 *
 */
@JsonData
public class DriveGuiEntry
{

    /**
     * The type of a DriveEntry as displayed by the GUI. It is derived from the features of the entry and represents a
     * fixed set of types, each with a rank.
     */
    public static enum EntryType
    {
        // content: supports Content
        CONTENT( 5 ),
        // home: the home folder of the current user
        HOME( 2 ),
        // folder: supports Folder
        FOLDER( 3 ),
        // root: the entry id is Drive
        ROOT( 2 ),
        // mount: contains a mount entry
        MOUNT( 4 ),
        // mount error: contains a mount entry but initilazing the mount failed
        MOUNT_ERROR( 4 ),
        // share: the entry id is SharedWithMe
        SHARE( 3 ),
        /**
         * Has the lowest rank and is never returned by typeOf. Ranks are not unique: HOME and ROOT
         * share 2, FOLDER and SHARE 3, MOUNT and MOUNT_ERROR 4.
         */
        FOLDER_UP( 1 );

        private int rank;

        private EntryType( int rank )
        {
            this.rank = rank;
        }

        public int getRank()
        {
            return rank;
        }

        /**
         * Get the type of the entry
         *
         * @param de the entry
         * @return the type
         */
        public static @Nonnull EntryType typeOf( DriveEntry de )
        {
            // Set only by the three known exception types. The LinkDriveEntry override at the end
            // reads it.
            boolean error = false;
            @Nonnull EntryType ret = CONTENT;
            try
            {
                // First guess from the Mount feature: MOUNT for a link root, otherwise CONTENT,
                // and CONTENT when there is no mount.
                ret = de.executeFeatureNN( Mount.class, mount -> {
                    return mount.isLinkRoot() ? EntryType.MOUNT : CONTENT;
                }, () -> CONTENT );
                // A Content feature overrides any mount result.
                if( de.hasFeature( Content.class ) )
                {
                    ret = CONTENT;
                }
                else if( de.hasFeature( Folder.class ) )
                {
                    @Nonnull
                    String id = de.getID();
                    // The fixed ids return right away, so the LinkDriveEntry override below never
                    // applies to them.
                    if( "Drive".equals( id ) )
                    {
                        return ROOT;
                    }
                    if( "SharedWithMe".equals( id ) )
                    {
                        return SHARE;
                    }
                    // Ids starting with "s_" are always FOLDER, bypassing the home and mount
                    // checks and the link override.
                    if( id.startsWith( "s_" ) )
                    {
                        return FOLDER;
                    }

                    // HOME only when the name is "Home", the home-folder owner is the current user
                    // and the parent is "Drive". Another user's home folder ends up as FOLDER or
                    // MOUNT.
                    if( "Home".equals( de.getName() ) && de.hasFeature( MetaData.class ) )
                    {
                        GUID uaccID = de.getMetaData( MetaData.HOMEFOLDER );
                        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
                        if( uaccID != null && uaccID.equals( currentUserAccountID ) )
                        {
                            String parentID = de.getMetaData( MetaData.PARENT_ID );
                            if( "Drive".equals( parentID ) )
                            {
                                return HOME;
                            }
                        }
                    }
                    Mount mount = de.getFeature( DriveEntry.MOUNT );
                    // Follows the mount chain to its innermost mount; only that mount decides
                    // between MOUNT and FOLDER.
                    while( mount != null && mount.getChild() != null )
                    {
                        mount = mount.getChild();
                    }
                    if( mount != null && mount.isLinkRoot() )
                    {
                        ret = MOUNT;
                    }
                    else
                    {
                        ret = FOLDER;
                    }
                }
            }
            catch( MountManager.MountDriveException e )
            {
                // A mount that failed to initialise is shown as MOUNT_ERROR.
                DrivePlugin.LOGGER.info( e );
                error = true;
                ret = MOUNT_ERROR;
            }
            catch( DriveIOException e )
            {
                DrivePlugin.LOGGER.info( e );
                // Keeps whatever type was found before the failure but marks the error.
                error = true;
            }
            catch( AccessDeniedException e )
            {
                DrivePlugin.LOGGER.info( e );
                error = true;
                ret = MOUNT_ERROR;
            }
            catch( Throwable e )
            {
                DrivePlugin.LOGGER.info( e );
                // Any other failure falls back to CONTENT and is not counted as an error.
                ret = CONTENT;
            }
            // A LinkDriveEntry always ends up as MOUNT, or MOUNT_ERROR after one of the three
            // known exceptions. This replaces an earlier CONTENT or FOLDER.
            if( de instanceof LinkDriveEntry )
            {
                ret = error ? MOUNT_ERROR : MOUNT;
            }
            return ret;
        }
    }

    private @Nonnull EntryType type;

    private @Nonnull String name;

    private @Nullable String title;

    private @Nonnull String mimeKey;

    private boolean writable;

    private @Nullable CapabilitiesData capabilities;

    private @Nullable Long size;

    private @Nonnull String id;

    private @Nonnull String lastmodified;

    /**
     * -1 means no default action.
     */
    private int defaultAction = -1;

    private List<Integer> activeExtensions;

    private long thumbSmallID = -1;

    private long thumbLargeID = -1;

    private @Nullable Map<String, Object> pluginMetaData;

    /**
     * Left out of the JSON until setPasswordRequired is called. Once set, it cannot be cleared.
     */
    @JsonExcludeNull
    private String passwordRequired = null;

    private DriveGuiEntry( @Nonnull EntryType type, @Nonnull String name, @Nonnull String id, @Nullable Long size,
                           @Nonnull String lastmodified, long thumbSmallID, long thumbLargeID )
    {
        this.type = type;
        this.name = name;
        this.id = id;
        this.size = size;
        this.lastmodified = lastmodified;
        // Content uses the text after the last dot, e.g. "report.final.pdf" gives "pdf". A name
        // without a dot gives "content".
        if( type == EntryType.CONTENT )
        {
            int last = name.lastIndexOf( '.' );
            if( last >= 0 )
            {
                mimeKey = name.substring( last + 1 ).toLowerCase();
            }
            else
            {
                mimeKey = type.name().toLowerCase();
            }
        }
        else
        {
            // Other types use the lower-case type name, e.g. MOUNT_ERROR gives "mount_error".
            mimeKey = type.name().toLowerCase();
        }
        this.thumbSmallID = thumbSmallID;
        this.thumbLargeID = thumbLargeID;
    }

    /**
     * Create a new instance
     *
     * @param name the name of the entry
     * @param id the id of the entry
     * @param size the size
     * @param lastmodified the formatted last modified date
     * @param thumbSmallID id for the content of an image preview (small)
     * @param thumbLargeID id for the content of an image preview (large)
     */
    public DriveGuiEntry( @Nonnull String name, @Nonnull String id, @Nullable Long size, @Nonnull String lastmodified,
                          long thumbSmallID, long thumbLargeID )
    {
        this( EntryType.CONTENT, name, id, size, lastmodified, thumbSmallID, thumbLargeID );
    }

    /**
     * Sets the key that should be used to identify the mime type.
     *
     * @param mimeKey the mime type key
     */
    public void setMimeKey( @Nonnull String mimeKey )
    {
        this.mimeKey = mimeKey;
    }

    /**
     * Create a new instance
     *
     * @param name the name of the entry
     * @param id the id of the entry
     * @param lastmodified the formatted last modified date
     * @param type the type of the entry
     * @param thumbSmallID id for the content of an image preview (small)
     * @param thumbLargeID id for the content of an image preview (large)
     */
    public DriveGuiEntry( @Nonnull String name, @Nonnull String id, @Nonnull String lastmodified,
                          @Nonnull EntryType type, long thumbSmallID, long thumbLargeID )
    {
        this( type, name, id, null, lastmodified, thumbSmallID, thumbLargeID );
    }

    /**
     * Set the title
     * 
     * @param title the title
     */
    public void setTitle( @Nullable String title )
    {
        this.title = title;
    }

    /**
     * Set that this entry can only be accessed via password or login.
     */
    public void setPasswordRequired()
    {
        this.passwordRequired = "true";
    }

    /**
     * Get the title
     *
     * @return the title
     */
    public @Nullable String getTitle()
    {
        return title;
    }

    /**
     * Get the type of the entry
     *
     * @return the type
     */
    public @Nonnull EntryType getType()
    {
        return type;
    }

    /**
     * Sets the type of this object. If a type is not content, the {@link #size} will be set to -1 to indicate that the size
     * can not be shown.
     * 
     * @param type the type of the entry
     */
    public void setType( @Nonnull EntryType type )
    {
        this.type = type;
        if( type != EntryType.CONTENT )
        {
            // Any non-content type overwrites the size with -1. Switching back to CONTENT does not
            // restore it.
            size = -1L;
        }
        if( type == EntryType.CONTENT )
        {
            // As in the constructor, a name without a dot gives "content".
            int last = name.lastIndexOf( '.' );
            if( last >= 0 )
            {
                mimeKey = name.substring( last + 1 ).toLowerCase();
            }
            else
            {
                mimeKey = type.name().toLowerCase();
            }
        }
        else
        {
            mimeKey = type.name().toLowerCase();
        }
    }

    /**
     * Get the name of the entry
     *
     * @return the name
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * Get the size of the content
     *
     * @return the size
     */
    public Long getSize()
    {
        return size;
    }

    /**
     * Get the id of the entry
     *
     * @return the id
     */
    public @Nonnull String getId()
    {
        return id;
    }

    /**
     * Get the formatted last modified date of the entry
     *
     * @return the last modified date
     */
    public @Nonnull String getLastmodified()
    {
        return lastmodified;
    }

    /**
     * Sets the active extensions and the ID of the default action, or -1 for no action
     *
     * @param activeExtensions list of extensions that are active for this entry
     * @param defaultAction id of the action or null if no action exists
     */
    public void setActiveExtensions( List<Integer> activeExtensions, Integer defaultAction )
    {
        this.activeExtensions = activeExtensions;
        // Null maps to -1, meaning no default action.
        this.defaultAction = defaultAction != null ? defaultAction : -1;
    }

    /**
     * Sets whether this entry is writable.
     * 
     * @param writable true if this entry is writable
     */
    public void setWritable( boolean writable )
    {
        this.writable = writable;
    }

    /**
     * Set a new instance of capabilities
     */
    public void setCapabilities( @Nullable CapabilitiesData capabilities )
    {
        this.capabilities = capabilities;
    }

    @Override
    public @Nonnull String toString()
    {
        return type + " " + name;
    }

    /**
     * Sets plugin data.
     *
     * @param data a map containing all plugin metadata to add to the entry.
     */
    public void setPluginMetaData( @Nullable Map<String, Object> data )
    {
        pluginMetaData = data;
    }
}
