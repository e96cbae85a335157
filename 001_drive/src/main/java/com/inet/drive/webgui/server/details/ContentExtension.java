/*
 * Builds the Content section of the details panel for a drive entry. appliesTo accepts entries
 * with the content, meta data or folder feature, and getEntryData hands off to buildEntries, which
 * assembles a list of ContentListEntry rows. buildEntries adds title, name, author and producer,
 * and in search mode the parent link. It then adds file type, path, size, permissions and, last,
 * the remaining meta data, so addMetaData can skip keys already present. Each step runs in its own
 * try block and adds failures to a shared exception set instead of aborting, so a failing feature
 * only loses its own rows.
 */
package com.inet.drive.webgui.server.details;

import com.inet.annotations.JsonData;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DrivePermissionType;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.permission.PermissionChecker;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Standard entry that displays the meta data of the selected entry in the details panel.
 */
public class ContentExtension implements DetailsPanelExtension
{

    /**
     * meta data in this set is considered basic and thus not displayed in the generic meta data list
     */
    private static final Set<@Nonnull MetaKey<?>> basicMetaKeys =
        new HashSet<>( Arrays.asList( MetaData.CREATE, MetaData.CREATOR, MetaData.CREATOR_ID, MetaData.FILETYPE,
                                      MetaData.ID, MetaData.MODIFIED, MetaData.MODIFIEDBY, MetaData.NAME,
                                      MetaData.PARENT_ID, MetaData.PATH, MetaData.SIZE, MetaData.AUTHOR, MetaData.PRODUCER) );

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getExtensionName()
    {
        return "detailspanel.content";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.displayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getTemplateURL()
    {
        return getClass().getResource( "/com/inet/drive/webgui/client/details/contentextension.html" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean appliesTo( @Nonnull DriveEntry entry )
    {
        DriveIDUtils.getSourceID( entry );
        // The first two feature checks swallow runtime exceptions, so a failing check falls
        // through to the next one. The folder check lets its exception reach the caller.
        try
        {
            if( entry.hasFeature( DriveEntry.CONTENT ) )
            {
                return true;
            }
        }
        catch( RuntimeException e )
        {
            // ignore, check the next feature
        }
        try
        {
            if( entry.hasFeature( DriveEntry.META_DATA ) )
            {
                return true;
            }
        }
        catch( RuntimeException e )
        {
            // see above
        }
        try
        {
            if( entry.hasFeature( DriveEntry.FOLDER ) )
            {
                return true;
            }
        }
        catch( RuntimeException e )
        {
            throw e;
        }
        return false;
    }

    public List<ContentListEntry> buildEntries( @Nonnull DriveEntry dataEntry, @Nonnull List<String> errorList,
                                                @Nonnull SelectionMode selectionMode )
    {
        // Exceptions are keyed by message, with null messages sorted first, so failures with the
        // same text are reported once. For example, two exceptions both saying "timeout" leave one
        // entry, and the messages reach errorList in sorted order.
        Set<Exception> exceptionSet = new TreeSet<>( Comparator.comparing( Throwable::getMessage,
                                                         Comparator.nullsFirst( String::compareTo ) ) );
        List<ContentListEntry> dataList = new ArrayList<>();
        try
        {
            // The title row is added only when formatValue yields non-null text.
            String title = MetaData.TITLE.formatValue( dataEntry.getMetaData( MetaData.TITLE ) );
            if( title != null )
            {
                dataList.add( new ContentListEntry( MetaData.TITLE, title ) );
            }
        }
        catch( RuntimeException e )
        {
            exceptionSet.add( e );
        }
        try
        {
            String entryName = dataEntry.getName();
            // A missing or blank name still produces a name row. The root with ID "Drive" gets the
            // localized root label, and any other entry gets a no-name placeholder.
            if( entryName == null || entryName.isBlank() )
            {
                if( "Drive".equals( dataEntry.getID() ) )
                {
                    dataList.add( new ContentListEntry( MetaData.NAME,
                                                        DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.root" ) ) );
                }
                else
                {
                    dataList.add( new ContentListEntry( MetaData.NAME,
                                                        DrivePlugin.MSG_SERVER.getMsg( "drive.entry.noname" ) ) );
                }
            }
            else
            {
                // The label tells file from folder: an entry without the Folder feature is labeled
                // as a file.
                dataList.add( new ContentListEntry( entryName, !dataEntry.hasFeature( Folder.class ) ) );
            }
        }
        catch( RuntimeException e )
        {
            exceptionSet.add( e );
            // A placeholder name row is still added when reading the name fails, so a failure here
            // does not drop the name row.
            dataList.add( new ContentListEntry( MetaData.NAME, DrivePlugin.MSG_SERVER.getMsg( "drive.entry.noname" ) ) );
        }

        try
        {
            // Author and producer share one try, so a failure reading the author also skips the
            // producer. Null or blank values add no row.
            String author = dataEntry.getMetaData( MetaData.AUTHOR );
            if( author != null && !author.isBlank() )
            {
                dataList.add( new ContentListEntry( MetaData.AUTHOR, author ) );
            }
            String producer = dataEntry.getMetaData( MetaData.PRODUCER );
            if( producer != null && !producer.isBlank() )
            {
                dataList.add( new ContentListEntry( MetaData.PRODUCER, producer ) );
            }
        }
        catch( RuntimeException e )
        {
            exceptionSet.add( e );
        }

        // The parent is shown only for a single entry reached through search, as an entryReference
        // row carrying the parent's display text and its ID. A parent with ID "Drive" is shown
        // with the localized root label.
        if( selectionMode == SelectionMode.singleEntrySearch )
        {
            try
            {
                DriveEntry parent = dataEntry.getParent();
                if( parent != null )
                {
                    if( "Drive".equals( parent.getID() ) )
                    {
                        dataList.add( new ContentListEntry( MetaData.PARENT_ID,
                                                            DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.root" ),
                                                            parent.getID() ) );
                    }
                    else
                    {
                        dataList.add( new ContentListEntry( MetaData.PARENT_ID, parent.getName(), parent.getID() ) );
                    }
                }
            }
            catch( RuntimeException e )
            {
                exceptionSet.add( e );
            }
        }

        addFileType( dataEntry, exceptionSet, dataList );
        try
        {
            // The path row gets EntryType path through the two-argument constructor, because its
            // key is MetaData.PATH.
            dataList.add( new ContentListEntry( MetaData.PATH, dataEntry.getPath() ) );
        }
        catch( Exception e )
        {
            exceptionSet.add( e );
        }
        try
        {
            // Size is listed only for entries with the content feature, formatted by SizeFormatter
            // from Content.getSize().
            if( dataEntry.hasFeature( DriveEntry.CONTENT ) )
            {
                Content content = dataEntry.getFeature( DriveEntry.CONTENT );
                if( content != null )
                {
                    dataList.add( new ContentListEntry( MetaData.SIZE, SizeFormatter.format( content.getSize() ) ) );
                }
            }
        }
        catch( Exception e )
        {
            exceptionSet.add( e );
        }

        // Permissions and then meta data come last because addMetaData skips every key already in
        // dataList, so the generic list does not repeat the rows added above.
        addPermissions( dataEntry, exceptionSet, dataList );
        addMetaData( dataEntry, exceptionSet, dataList );

        // An empty result returns null, as does a result holding just one row keyed like
        // MetaData.ID. In those cases the collected errors are not copied to errorList.
        if( dataList.size() == 0 || dataList.size() == 1 && dataList.get( 0 ).key == MetaData.ID.getKey() )
        {
            return null;
        }
        else
        {
            if( !exceptionSet.isEmpty() )
            {
                // Each remaining exception is logged at debug level and turned into a
                // user-friendly message before being appended to the caller's list.
                errorList.addAll( exceptionSet.stream().map( ( e ) ->
                {
                    DrivePlugin.LOGGER.debug( e );
                    return StringFunctions.getUserFriendlyErrorMessage( e );
                } ).collect( Collectors.toList() ) );
            }
            return dataList;
        }
    }

    /**
     * Chooses one file type row in this order: a mount link root, then a folder, then an entry
     * with meta data, otherwise the generic file text. For meta data entries the registered
     * DriveFileTypeHandlers are asked first. The first handler that accepts the entry for the
     * filetype feature and returns a non-null name supplies the row and ends the method early.
     */
    private void addFileType( DriveEntry dataEntry, Set<Exception> exceptionSet, List<ContentListEntry> dataList )
    {
        try
        {
            String fileType = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.file" );
            if( dataEntry.executeFeature( Mount.class, m -> m.isLinkRoot(), false ) )
            {
                fileType = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.mount" );
            }
            else if( dataEntry.hasFeature( DriveEntry.FOLDER ) )
            {
                fileType = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.folder" );
            }
            else if( dataEntry.hasFeature( DriveEntry.META_DATA ) )
            {
                List<DriveFileTypeHandler> driveTypeHandler = DriveUtils.getDriveTypeHandler();
                for( DriveFileTypeHandler handler : driveTypeHandler )
                {
                    if( handler.acceptFileTyp( dataEntry, DriveFileTypeHandler.FEATURE.filetype ) )
                    {
                        String fileName = handler.getFileTypeName( dataEntry );
                        if( fileName != null )
                        {
                            dataList.add( new ContentListEntry( MetaData.FILETYPE, fileName ) );
                            return;
                        }
                    }
                }
                // Without a handler result, the FILETYPE meta value picks the message. A dedicated
                // key "drive.entry.filetype." plus the value is used when it exists for the
                // client's thread locale; otherwise the generic message is used with the value
                // filled in. For example, a value "pdf" first looks up "drive.entry.filetype.pdf".
                Object metaData = dataEntry.getMetaData( MetaData.FILETYPE );
                if( metaData != null && !metaData.toString().isBlank() )
                {
                    String msgKey = "drive.entry.filetype." + metaData.toString();
                    if( DrivePlugin.MSG_SERVER.hasMsg( msgKey, ClientLocale.getThreadLocale() ) )
                    {
                        fileType = DrivePlugin.MSG_SERVER.getMsg( msgKey );
                    }
                    else
                    {
                        fileType = DrivePlugin.MSG_SERVER.getMsg( "drive.entry.filetype", metaData.toString() );
                    }
                }
                else
                {
                    fileType = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.file" );
                }
            }
            dataList.add( new ContentListEntry( MetaData.FILETYPE, fileType ) );
        }
        catch( Exception e )
        {
            // If any step fails, no file type row is added and the exception is only recorded.
            exceptionSet.add( e );
        }
    }

    /**
     * Runs inside the META_DATA feature callback. It adds the creator, creation date, modification
     * date and modifier, then every registered meta key not yet shown. Failures of single dates or
     * keys are recorded and the rest continues; anything escaping the callback or runFeature is
     * caught at the end.
     */
    private void addMetaData( DriveEntry dataEntry, Set<Exception> exceptionSet, List<ContentListEntry> dataList )
    {
        try
        {
            dataEntry.runFeature( DriveEntry.META_DATA, ( meta ) ->
            {
                GUID creatorID = meta.getMetaData( MetaData.CREATOR_ID );
                // Nothing about the creator is shown when it is the privileged account. A creator
                // ID row is added only if that user account still exists. Otherwise creatorID
                // becomes null, so the stored creator text is shown instead.
                if( !UserManager.PRIVILEGED_ACCOUNT_ID.equals( creatorID ) )
                {
                    String creatorText = meta.getMetaData( MetaData.CREATOR );
                    if( creatorID != null )
                    {
                        if( UserManager.getInstance().getUserAccount( creatorID ) != null )
                        {
                            dataList.add( new ContentListEntry( MetaData.CREATOR_ID,
                                                                MetaData.CREATOR_ID.formatValue( creatorID ) ) );
                        }
                        else
                        {
                            creatorID = null;
                        }
                    }
                    if( creatorText != null && creatorID == null )
                    {
                        dataList.add( new ContentListEntry( MetaData.CREATOR, creatorText ) );
                    }
                }

                // create is declared outside the try so the modified date can be compared against
                // it below.
                Long create = null;
                try
                {
                    create = dataEntry.getMetaData( MetaData.CREATE );
                    // Only positive timestamps count; zero or negative values add no creation row.
                    if( create != null && create > 0L )
                    {
                        dataList.add( new ContentListEntry( MetaData.CREATE, MetaData.MODIFIED.formatValue( create ) ) );
                    }
                }
                catch( Exception e )
                {
                    exceptionSet.add( e );
                }

                try
                {
                    long modifiedDate = dataEntry.getLastModified();
                    // The modified row is left out when it equals the creation time. For example,
                    // create 1000 and modified 1000 show only the creation row, while modified
                    // 2000 shows both.
                    if( modifiedDate > 0 && ( create == null || create.longValue() != modifiedDate ) )
                    {
                        dataList.add(
                                      new ContentListEntry( MetaData.MODIFIED, MetaData.MODIFIED.formatValue( modifiedDate ) ) );
                    }
                }
                catch( Exception e )
                {
                    exceptionSet.add( e );
                }

                Object modifiedByObj = meta.getMetaData( MetaData.MODIFIEDBY );
                // MODIFIEDBY is parsed from its string form into a GUID. It is hidden for the
                // privileged account and when it equals creatorID. Because creatorID was set to
                // null for a missing creator account, a modifier equal to that creator is then
                // still shown.
                GUID modifiedBy = modifiedByObj != null ? GUID.valueOf( modifiedByObj.toString() ) : null;
                if( modifiedBy != null && !UserManager.PRIVILEGED_ACCOUNT_ID.equals( modifiedBy )
                        && !modifiedBy.equals( creatorID ) )
                {
                    dataList.add(
                                  new ContentListEntry( MetaData.MODIFIEDBY, MetaData.MODIFIEDBY.formatValue( modifiedBy ) ) );
                }
                // With JVM assertions enabled, every registered key not yet in the list is shown,
                // including basic keys and keys not flagged for details. Otherwise only keys
                // outside basicMetaKeys that report isDisplayInDetails are shown.
                boolean hasAssertions = assertionsEnabled();

                // Rows already present are mapped back to MetaKeys through the registry by their
                // string key. Rows whose key has no registered MetaKey map to null and are
                // dropped.
                Set<MetaKey<?>> metaKeys = dataList.stream()
                                                   .map( e -> MetaKeyRegistry.getMetaKey( e.key ) )
                                                   .filter( key -> key != null )
                                                   .collect( Collectors.toSet() );
                Collection<@Nonnull MetaKey<?>> allMetaKeys = MetaKeyRegistry.getAllMetaKeys();
                for( @Nonnull
                MetaKey key : allMetaKeys )
                {
                    if( !metaKeys.contains( key ) )
                    {
                        if( hasAssertions || !basicMetaKeys.contains( key ) && key.isDisplayInDetails() )
                        {
                            // An AccessDeniedException skips the key silently, other failures are
                            // recorded, and the loop continues either way. A null value adds no
                            // row.
                            try
                            {
                                Object metaData = meta.getMetaData( key );
                                if( metaData != null )
                                {
                                    dataList.add( new ContentListEntry( key, key.formatValue( metaData ) ) );
                                }
                            }
                            catch( AccessDeniedException e )
                            {
                                // ignore that, user does not have access
                            }
                            catch( Exception e )
                            {
                                exceptionSet.add( e );
                            }
                        }
                    }
                }
            } );
        }
        catch( Exception e )
        {
            exceptionSet.add( e );
        }
    }

    /**
     * Detects whether the JVM runs this class with assertions enabled: the assert statement throws
     * AssertionError only then, which sets the flag. Because the method is protected, a subclass
     * can override the result.
     */
    protected boolean assertionsEnabled()
    {
        // code to check if assertions are enabled
        boolean assertionsEnabled = false;
        try
        {
            assert false;
        }
        catch( AssertionError e )
        {
            assertionsEnabled = true;
        }
        return assertionsEnabled;
    }

    /**
     * Adds permission information to the details panel for the given entry.
     *
     * @param dataEntry  drive entry to display permissions for
     * @param exceptionSet set to collect exceptions during permission checks
     * @param dataList   list to which the permission entry is added
     */
    private void addPermissions( @Nonnull DriveEntry dataEntry, Set<Exception> exceptionSet, List<ContentListEntry> dataList )
    {
        try
        {
            // Each DrivePermissionType registered with the plugin manager is checked against the
            // entry's ID, and granted type names are collected in a set.
            PermissionChecker checker = Drive.getInstance().getPermissionChecker();
            @Nonnull
            List<DrivePermissionType> permissionTypes = ServerPluginManager.getInstance().get( DrivePermissionType.class );
            Set<String> permissions = new HashSet<>();
            for( DrivePermissionType type : permissionTypes )
            {
                String permissionName = type.getPermissionTypeName();
                if( checker.hasPermission( dataEntry.getID(), false, permissionName ) )
                {
                    permissions.add( permissionName );
                }
            }
            // When not every registered type is granted directly, context menu extensions may add
            // implicit permission names for this entry. Null lists are ignored.
            if( permissions.size() < permissionTypes.size() )
            {
                List<ContextMenuExtension> contextMenuExts = ServerPluginManager.getInstance().get( ContextMenuExtension.class );
                for( ContextMenuExtension ext : contextMenuExts )
                {
                    List<String> permissionTypeList = ext.getImplicitPermissions( dataEntry );
                    if( permissionTypeList != null )
                    {
                        permissions.addAll( permissionTypeList );
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            int displayedPermissions = 0;
            int additionalPermissions = 0;
            // Display follows the registered type order, and only names matching a registered type
            // are shown, so implicit names without a type never appear. The first three granted
            // names are joined with ", " and the rest are counted. For example, five granted types
            // give three names plus the "more" message with 2.
            for( DrivePermissionType type : permissionTypes )
            {
                if( permissions.contains( type.getPermissionTypeName() ) )
                {
                    if( displayedPermissions < 3 )
                    {
                        if( !sb.isEmpty() )
                        {
                            sb.append( ", " );
                        }
                        sb.append( type.getDisplayName() );
                        displayedPermissions++;
                    }
                    else
                    {
                        additionalPermissions++;
                    }
                }
            }
            if( additionalPermissions > 0 )
            {
                sb.append( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.permissions.more", additionalPermissions ) );
            }
            // The permissions row is added even when nothing is granted, with an empty value.
            dataList.add( new ContentListEntry( "permissions",
                                                DrivePlugin.MSG_SERVER.getMsg( "permissions.label" ),
                                                sb.toString() ) );
            // The mount point hint is added only when the entry's mount has provider key
            // PERSISTENCE_PROVIDER, EDITOR is among the permissions, and ownership by the current
            // user is not TRUE. A null ownership result therefore also gets the hint.
            if( dataEntry.executeFeature( Mount.class, m -> m.getProviderKey().equals( "PERSISTENCE_PROVIDER" ), false ) )
            {
                if( permissions.contains( "EDITOR" ) && DriveEntryHelper.isOwnedByCurrentUser( dataEntry ) != Boolean.TRUE )
                {
                    dataList.add( new ContentListEntry( "permissions.hint",
                                                        null,
                                                        DrivePlugin.MSG_SERVER.getMsg( "permissions.info.mountpoint" ) ) );
                }
            }
        }
        catch( Exception e )
        {
            exceptionSet.add( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getEntryData( @Nonnull DriveEntry entry, @Nonnull List errorList,
                                @Nonnull SelectionMode selectionMode )
    {
        // Passes straight to buildEntries, so the returned object can be null.
        return buildEntries( entry, errorList, selectionMode );
    }

    /**
     * One row of the content panel: a key, a display label, a list of values, and an EntryType
     * that tells the client how to render them. The type defaults to label. The three-argument
     * MetaKey constructor makes an entryReference, and the two-argument MetaKey constructor
     * switches to path for MetaData.PATH.
     */
    @JsonData
    static class ContentListEntry
    {

        public static enum EntryType {
            /**
             * (default) label is displayed as text
             */
            label,
            /**
             * value has 2 entries: label text and entryID for a link
             */
            entryReference,
            /**
             * entryID is displayed as link
             */
            id,
            /**
             * render as path
             */
            path
        }

        private String key;

        private String label;

        /**
         * getValue joins these with ", ". For example, an entryReference with text "Docs" and ID
         * "x1" yields "Docs, x1".
         */
        private List<String> values = new ArrayList<>();

        private EntryType type = EntryType.label;

        /**
         * values holds two items here, the display text first and the entry ID second, in the
         * order the entryReference type describes.
         */
        public ContentListEntry( MetaKey<?> key, String value, String entryID )
        {
            this.key = key.getKey();
            this.label = key.getLabel();
            this.values.add( value );
            this.values.add( entryID );
            this.type = EntryType.entryReference;
        }

        public ContentListEntry( MetaKey<?> key, String value )
        {
            this.key = key.getKey();
            this.label = key.getLabel();
            this.values.add( value );
            if( key == MetaData.PATH )
            {
                this.type = EntryType.path;
            }
        }

        /**
         * Name row whose label message key ends in FILE or FOLDER depending on isFile.
         */
        public ContentListEntry( String value, boolean isFile )
        {
            this.key = MetaData.NAME.getKey();
            this.label = DrivePlugin.MSG_SERVER.getMsg( "meta.key.NAME." + ( isFile ? "FILE" : "FOLDER" ) );
            this.values.add( value );
        }

        /**
         * Row with a free string key, used for the permission rows; the label may be null, as for
         * the mount point hint.
         */
        public ContentListEntry( String key, String label, String value )
        {
            this.key = key;
            this.label = label;
            this.values.add( value );
        }

        /**
         * Special DriveEntry id format
         *
         * @param id as guid
         */
        public ContentListEntry( String id )
        {
            // The ID serves as both key and only value, with no label, and the id type has the
            // client render it as a link.
            this.type = EntryType.id;
            this.key = id;
            this.label = null;
            this.values.add( id );
        }

        public String getKey()
        {
            return key;
        }

        public String getLabel()
        {
            return label;
        }

        public EntryType getType()
        {
            return type;
        }

        String getValue()
        {
            // Joins all values with ", ", falling back to an empty string if the list is null.
            return values != null ? values.stream().collect( Collectors.joining( ", " ) ) : "";
        }

    }

}
