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
 * Client side representation of a {@link DriveEntry}.
 * <p>
 * From the DriveEntry only name, size and id is used. From {@link #lastmodified} the formated date.
 */
@JsonData
public class DriveGuiEntry
{

    /**
     * The type of an entry in the web GUI.
     */
    public enum EntryType
    {

        /**
         * Normal content type
         */
        CONTENT( 5 ),
        /**
         * The system home folder
         */
        HOME( 2 ),
        /**
         * All folders that can have sub entries( includes HOME, ROOT, SHARE and the MOUNT ROOTS)
         */
        FOLDER( 3 ),
        /**
         * An "Drive" folder above HOME.
         * "SharedWithMe" is used for sharing.
         */
        ROOT( 2 ),
        /**
         * A mount point. e.g. a group or user folder
         */
        MOUNT( 4 ),
        /**
         * A mount point with configuration problems.
         */
        MOUNT_ERROR( 4 ),
        /**
         * The shared folder above.
         */
        SHARE( 3 ),
        /**
         * A virtual folder
         */
        FOLDER_UP( 1 );

        /**
         * Several types share a value: HOME and ROOT both use 2, FOLDER and SHARE both 3, MOUNT
         * and MOUNT_ERROR both 4.
         */
        private int actionPriority;

        private EntryType( int actionPriority )
        {
            this.actionPriority = actionPriority;
        }

        public int getActionPriority()
        {
            return actionPriority;
        }

        /**
         * @param entry the entry
         * @return the type of this entry or {@link #CONTENT} as fallback
         */
        public static @Nonnull EntryType fromEntry( DriveEntry entry )
        {
            @Nonnull
            EntryType entryType = CONTENT;
            // This is set by mount storage, IO and access failures, but it is read only for a
            // LinkDriveEntry.
            boolean mountProblem = false;
            try
            {
                // only the root folder are mount content
                entryType = entry.executeFeatureNN( Mount.class, mount -> mount.isLinkRoot() ? MOUNT : CONTENT,
                                                  () -> CONTENT );
                // Content overrides whatever the Mount lookup above returned, so an entry with
                // content ends as CONTENT unless an exception follows.
                if( entry.hasFeature( Content.class ) )
                {
                    entryType = CONTENT;
                }
                else if( entry.hasFeature( Folder.class ) )
                {
                    @Nonnull
                    String id = entry.getID();
                    // The fixed ids and the s_ prefix return early, skipping both the Home check
                    // and the mount lookup below.
                    if( "Drive".equals( id ) )
                    {
                        return ROOT;
                    }
                    else if( "SharedWithMe".equals( id ) )
                    {
                        return SHARE;
                    }
                    else if( id.startsWith( "s_" ) )
                    {
                        return FOLDER;
                    }
                    else if( "Home".equals( entry.getName() ) && entry.hasFeature( MetaData.class ) )
                    {
                        GUID homefolder = entry.getMetaData( MetaData.HOMEFOLDER );
                        // Only the current user's own Home directly under Drive becomes HOME. Any
                        // other folder named Home falls through to the mount lookup.
                        if( homefolder != null && homefolder.equals( UserManager.getInstance().getCurrentUserAccountID() )
                            && "Drive".equals( entry.getMetaData( MetaData.PARENT_ID ) ) )
                        {
                            return HOME;
                        }
                    }
                    Mount mount = entry.getFeature( DriveEntry.MOUNT );
                    // This walks to the innermost Mount of the chain; only that one's link root
                    // flag decides between MOUNT and FOLDER.
                    while( mount != null && mount.getChild() != null )
                    {
                        mount = mount.getChild();
                    }
                    // only the root folder are mount content
                    if( mount != null && mount.isLinkRoot() )
                    {
                        entryType = MOUNT;
                    }
                    else
                    {
                        entryType = FOLDER;
                    }
                }
            }
            catch( MountManager.MountStorageException ex )
            {
                // this will render an error in the UI
                DrivePlugin.LOGGER.info( ex );
                entryType = MOUNT_ERROR;
                mountProblem = true;
            }
            catch( DriveIOException e )
            {
                // An IO failure keeps the type set before the failure, but still flags the problem
                // for a LinkDriveEntry.
                DrivePlugin.LOGGER.info( e );
                mountProblem = true;
            }
            catch( AccessDeniedException e )
            {
                // this will render an error in the UI
                DrivePlugin.LOGGER.info( e );
                entryType = MOUNT_ERROR;
                mountProblem = true;
            }
            catch( Throwable e )
            {
                // no show stopper.
                // if the entry can not be loaded it will
                // show an error instead.
                DrivePlugin.LOGGER.info( e );
                // Any other failure resets to CONTENT and leaves mountProblem false.
                entryType = CONTENT;
            }
            // This runs after the try block, so a LinkDriveEntry that did not take an early return
            // ends as MOUNT or MOUNT_ERROR, even after an unexpected Throwable.
            if( entry instanceof LinkDriveEntry )
            {
                return mountProblem ? MOUNT_ERROR : MOUNT;
            }
            return entryType;
        }

    }

    @Nonnull
    private EntryType type;

    /**
     * the name of the entry.
     */
    @Nonnull
    private String name;

    /**
     * the title if the file has an title. Used for shortcuts and mounts root folder.
     */
    @Nullable
    private String title;

    /**
     * lower case mimeKey for the icon. In most cases the extension in lower case and the type name.
     */
    @Nonnull
    private String mimeKey;

    private boolean writable;

    @Nullable
    private CapabilitiesData capabilities;

    /**
     * This is null for entries from the folder constructor; setType with a non-CONTENT type sets
     * -1 instead.
     */
    @Nullable
    private Long size;

    @Nonnull
    private String id;

    /**
     * The formated date.
     */
    @Nonnull
    private String lastmodified;

    /**
     * List of plugin ids to determine if the extensions are active.
     */
    private List<Integer> activeExtensions;

    /**
     * the default action extension
     */
    private int defaultAction = -1;

    /**
     * If this is an image, this is the id of the small thumbnail.
     */
    private long thumbSmallID = -1;

    /**
     * If this is an image, this is the id of the large thumbnail.
     */
    private long thumbLargeID = -1;

    @Nullable
    private Map<String, Object> pluginMetaData;

    /**
     * The annotation leaves this field out while it is null; setPasswordRequired sets it to the
     * string "true".
     */
    @JsonExcludeNull
    private String passwordRequired = null;

    /**
     * This is the shared constructor. The public ones differ only in passing a size for content or
     * an explicit type with a null size.
     */
    private DriveGuiEntry( @Nonnull EntryType type,
                           @Nonnull String name,
                           @Nonnull String id,
                           @Nullable Long size,
                           @Nonnull String lastmodified,
                           long thumbSmallID,
                           long thumbLargeID )
    {
        this.type = type;
        this.name = name;
        this.id = id;
        this.size = size;
        this.lastmodified = lastmodified;
        // For content, the mime key is the text after the last dot, in lower case. For
        // example, "report.tar.gz" gives "gz", and a name without a dot gives "content", as does the
        // missing name of a conflict placeholder (ConflictEvent.addConflicts without a source name).
        if( type == EntryType.CONTENT )
        {
            int pointPos = name != null ? name.lastIndexOf( '.' ) : -1;
            if( pointPos >= 0 )
            {
                mimeKey = name.substring( pointPos + 1 ).toLowerCase();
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
        this.thumbSmallID = thumbSmallID;
        this.thumbLargeID = thumbLargeID;
    }

    /**
     * Create an Content Entry.
     * 
     * The name of the file is used to calculate the mime type based on the extension.
     * 
     * @param name The full file name.
     * @param id The id
     * @param size The size
     * @param lastmodified The last modified date
     * @param thumbSmallID id of the small thumbnail for images
     * @param thumbLargeID id of the large thumbnail for images
     */
    public DriveGuiEntry( @Nonnull String name,
                          @Nonnull String id,
                          @Nullable Long size,
                          @Nonnull String lastmodified,
                          long thumbSmallID,
                          long thumbLargeID )
    {
        // The type is fixed to CONTENT, so the mime key always comes from the name's extension
        // here.
        this( EntryType.CONTENT, name, id, size, lastmodified, thumbSmallID, thumbLargeID );
    }

    /**
     * Set the translation key for the mime type.
     *
     * @param mimeKey The new translation key.
     */
    public void setMimeKey( @Nonnull String mimeKey )
    {
        this.mimeKey = mimeKey;
    }

    /**
     * Create a directory.
     * 
     * @param name The name of the directory.
     * @param id The id of the directory.
     * @param lastmodified The last modified date
     * @param type the entry type
     * @param thumbSmallID id of the small thumbnail for images
     * @param thumbLargeID id of the large thumbnail for images
     */
    public DriveGuiEntry( @Nonnull String name,
                          @Nonnull String id,
                          @Nonnull String lastmodified,
                          @Nonnull EntryType type,
                          long thumbSmallID,
                          long thumbLargeID )
    {
        this( type, name, id, null, lastmodified, thumbSmallID, thumbLargeID );
    }

    /**
     * @param title the title
     */
    public void setTitle( @Nullable String title )
    {
        this.title = title;
    }

    /**
     * Mark that a password is required for this entry.
     */
    public void setPasswordRequired()
    {
        this.passwordRequired = "true";
    }

    /**
     * @return the title
     */
    public @Nullable String getTitle()
    {
        return title;
    }

    /**
     * @return the type of the entry
     */
    public @Nonnull EntryType getType()
    {
        return type;
    }

    /**
     * @param type sets the type of the entry
     */
    public void setType( @Nonnull EntryType type )
    {
        this.type = type;
        // Non-content types get size -1 here, not the null the folder constructor leaves.
        if( type != EntryType.CONTENT )
        {
            size = -1L;
        }
        if( type == EntryType.CONTENT )
        {
            // As in the constructor, a content name without a dot falls back to "content".
            int pointPos = name.lastIndexOf( '.' );
            if( pointPos >= 0 )
            {
                mimeKey = name.substring( pointPos + 1 ).toLowerCase();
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
     * @return the name
     */
    public @Nonnull String getName()
    {
        return name;
    }

    /**
     * @return the size
     */
    public Long getSize()
    {
        return size;
    }

    /**
     * @param size sets the size
     */
    public void setSize( @Nullable Long size )
    {
        this.size = size;
    }

    /**
     * @return Return the entry id
     */
    public @Nonnull String getId()
    {
        return id;
    }

    /**
     * @return Get the last modified date.
     */
    public @Nonnull String getLastmodified()
    {
        return this.lastmodified;
    }

    /**
     * Set the active plugins
     *
     * @param activePlugins list with all active plugin ids
     * @param defaultAction the default action extension
     */
    public void setActiveExtensions( List<Integer> activePlugins, Integer defaultAction )
    {
        this.activeExtensions = activePlugins;
        // A null default action is stored as -1, the same value as the field default.
        this.defaultAction = defaultAction != null ? defaultAction : -1;
    }

    /**
     * @param isWritable if true the entry is writable in the client
     */
    public void setWritable( boolean isWritable )
    {
        this.writable = isWritable;
    }

    /**
     * Set the permissions for the entry.
     * @param capabilities the capabilities
     */
    public void setCapabilities( @Nullable CapabilitiesData capabilities )
    {
        this.capabilities = capabilities;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String toString()
    {
        return type + " " + name;
    }

    /**
     * Set the plugin meta data
     *
     * @param metaData meta data of the entry
     */
    public void setPluginMetaData( @Nullable Map<String, Object> metaData )
    {
        pluginMetaData = metaData;
    }

}
