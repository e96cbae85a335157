/*
 * Builds the data for the "content" details panel of a drive entry: a list of labelled rows
 * (title, name, parent, type, path, size, permissions and remaining metadata) that getEntryData
 * returns for serialization, while appliesTo decides whether the panel applies at all. Each
 * section runs in its own try block, so a failing section only adds its exception message to an
 * ordered, duplicate-free set and the later sections still run. Those messages reach the caller's
 * errors list only when a list is returned. The metadata section runs last because it skips every
 * key already present in the rows built before it.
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
import com.inet.drive.webgui.server.utils.EntryFlags;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Show all meta data
 *
 */
public class ContentExtension implements DetailsPanelExtension
{

  /**
   * Keys that the fixed sections already render or that are not meant for the generic metadata
   * rows; addMetaDataEntries skips them unless assertions are enabled.
   */
  private static final Set<MetaKey<?>> standardMetaKeys = new HashSet<>( Arrays.asList( MetaData.CREATE,
                                                                                        MetaData.CREATOR,
                                                                                        MetaData.CREATOR_ID,
                                                                                        MetaData.FILETYPE, MetaData.ID,
                                                                                        MetaData.MODIFIED,
                                                                                        MetaData.MODIFIEDBY,
                                                                                        MetaData.NAME,
                                                                                        MetaData.PARENT_ID,
                                                                                        MetaData.PATH, MetaData.SIZE,
                                                                                        MetaData.AUTHOR, MetaData.PRODUCER ) );

  @Override
  public @Nonnull String getExtensionName()
  {
    return "detailspanel.content";
  }

  @Override
  public String getDisplayName()
  {

    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.displayname" );
  }

  @Override
  public String getDescription()
  {
    return DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.description" );
  }

  @Override
  public URL getTemplateURL()
  {
    return getClass().getResource( "/com/inet/drive/webgui/client/details/contentextension.html" );
  }

  /**
   * Applies to entries with content, meta data or a folder
   */
  @Override
  public boolean appliesTo( @Nonnull DriveEntry driveEntry )
  {
    DriveIDUtils.getSourceID( driveEntry );
    // The features are checked in the order content, metadata, folder. A RuntimeException from the
    // first two checks is swallowed and the next check runs, while one from the folder check is
    // rethrown to the caller.
    try
    {
      if( driveEntry.hasFeature( DriveEntry.CONTENT ) )
      {
        return true;
      }
    }
    catch( RuntimeException ex )
    {
      // check the next feature
    }
    try
    {
      if( driveEntry.hasFeature( DriveEntry.META_DATA ) )
      {
        return true;
      }
    }
    catch( RuntimeException ex )
    {
      // check the next feature
    }
    try
    {
      if( driveEntry.hasFeature( DriveEntry.FOLDER ) )
      {
        return true;
      }
    }
    catch( RuntimeException _ex )
    {
      throw _ex;
    }
    // Reached only when the entry has none of the three features.
    return false;
  }

  /**
   * One display row of the panel, serialized as JSON. The type tells the client how to render the
   * values: plain label, a reference to another entry, an id or a path.
   */
  @JsonData
  static class ContentListEntry
  {
    public enum EntryType
    {
      /**
       * label
       */
      label,

      /**
       * entry reference
       */
      entryReference,

      /**
       * id
       */
      id,
      /**
       * path
       */
      path;

    }

    private String key;

    private String label;

    private List<String> values = new ArrayList<>();

    private EntryType type = EntryType.label;

    /**
     * Reference row: values holds the display text first and then the ID to resolve, e.g.
     * ["Reports", "<parent id>"] for a parent row.
     */
    public ContentListEntry( MetaKey<?> key, String value, String resolveID )
    {
      this.key = key.getKey();
      this.label = key.getLabel();
      this.values.add( value );
      this.values.add( resolveID );
      this.type = EntryType.entryReference;
    }

    /**
     * Only MetaData.PATH, compared by identity, turns the row into a path row; every other key
     * stays a label row.
     */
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

    public ContentListEntry( String name, boolean isFile )
    {
      key = MetaData.NAME.getKey();
      // The label key depends on the entry kind, "meta.key.NAME.FILE" or "meta.key.NAME.FOLDER",
      // so files and folders get different captions.
      label = DrivePlugin.MSG_SERVER.getMsg( "meta.key.NAME." + (isFile ? "FILE" : "FOLDER") );
      values.add( name );
    }

    public ContentListEntry( String key, String label, String value )
    {
      this.key = key;
      this.label = label;
      this.values.add( value );
    }

    public ContentListEntry( String id )
    {
      // Key and the single value are both the id, and there is no label.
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

    /**
     * @return the type
     */
    public EntryType getType()
    {
      return type;
    }

    String getValue()
    {
      // Joins all values with ", ", so a reference row with ["Reports", "abc"] yields "Reports,
      // abc".
      return values != null ? values.stream().collect( Collectors.joining( ", " ) ) : "";
    }
  }

  /**
   * Returns the rows in a fixed order: title, name, author/producer, parent (search mode only),
   * type, path, size, permissions, other metadata. Returns null instead of a list when there is
   * nothing or only an ID row; in that case the collected messages are not added to errors.
   */
  @SuppressWarnings("unchecked")
  public List<ContentListEntry> buildContentList( @Nonnull DriveEntry driveEntry, @Nonnull List<String> errors,
                                                  @Nonnull Mode mode )
  {
    // A LinkedHashSet drops repeated messages from several sections but keeps them in first-seen
    // order.
    Set<String> errorMessages = new LinkedHashSet<>();
    List<ContentListEntry> result = new ArrayList<>();

    // Title
    try
    {
      String title = driveEntry.getMetaData( MetaData.TITLE );
      if( title != null )
      {
        result.add( new ContentListEntry( MetaData.TITLE, title ) );
      }
    }
    catch( RuntimeException ex )
    {
      errorMessages.add( ex.getMessage() );
    }

    // Name
    try
    {
      String name = driveEntry.getName();
      if( name != null && !name.isBlank() )
      {
        // The isFile flag is true whenever the entry lacks the Folder feature, so the row label
        // says file or folder.
        result.add( new ContentListEntry( name, !driveEntry.hasFeature( Folder.class ) ) );
      }
      else
      {
        // A blank name gets a placeholder: the root entry with ID "Drive" shows the localized root
        // label, any other entry the "no name" text.
        if( "Drive".equals( driveEntry.getID() ) )
        {
          result.add( new ContentListEntry( MetaData.NAME,
                                            DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.root" ) ) );
        }
        else
        {
          result.add( new ContentListEntry( MetaData.NAME,
                                            DrivePlugin.MSG_SERVER.getMsg( "drive.entry.noname" ) ) );
        }
      }
    }
    catch( RuntimeException e )
    {
      errorMessages.add( e.getMessage( ) );
      // Even when reading the name fails, a name row with the placeholder is still added.
      result.add( new ContentListEntry( MetaData.NAME,
                                        DrivePlugin.MSG_SERVER.getMsg( "drive.entry.noname" ) ) );
    }

    // Author and Producer
    try
    {
      // Author and producer share one try block, so an exception while reading the author also
      // skips the producer.
      String author = driveEntry.getMetaData( MetaData.AUTHOR );
      if( author != null && !author.isBlank() )
      {
        result.add( new ContentListEntry( MetaData.AUTHOR, author ) );
      }
      String producer = driveEntry.getMetaData( MetaData.PRODUCER );
      if( producer != null && !producer.isBlank() )
      {
        result.add( new ContentListEntry( MetaData.PRODUCER, producer ) );
      }
    }
    catch( RuntimeException ex )
    {
      errorMessages.add( ex.getMessage() );
    }

    // Parent
    if( mode == Mode.singleEntrySearch )
    {
      // Only in singleEntrySearch mode. An exception from getParent is collected like in the
      // other sections.
      DriveEntry parent = null;
      // getParent is guarded separately so a failure leaves parent null and the parent row is just
      // omitted.
      try
      {
        parent = driveEntry.getParent();
      }
      catch( RuntimeException ex )
      {
        errorMessages.add( ex.getMessage() );
      }
      if( parent != null )
      {
        // The parent row is a reference row carrying the parent's ID; the root parent shows the
        // localized root label instead of its name.
        if( "Drive".equals( parent.getID() ) )
        {
          result.add( new ContentListEntry( MetaData.PARENT_ID,
                                            DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.root" ), parent.getID() ) );
        }
        else
        {
          result.add( new ContentListEntry( MetaData.PARENT_ID, parent.getName(), parent.getID() ) );
        }
      }
    }

    // Type
    addFileType( driveEntry, errorMessages, result );

    // Path
    try
    {
      // Exception rather than RuntimeException is caught here and in the next sections, so checked
      // exceptions from these calls are collected too.
      result.add( new ContentListEntry( MetaData.PATH, driveEntry.getPath() ) );
    }
    catch( Exception ex )
    {
      errorMessages.add( ex.getMessage() );
    }

    // Size
    try
    {
      if( driveEntry.hasFeature( DriveEntry.CONTENT ) )
      {
        Content contentFeature = driveEntry.getFeature( DriveEntry.CONTENT );
        if( contentFeature != null )
        {
          // The byte count from the Content feature is turned into display text by SizeFormatter.
          result.add( new ContentListEntry( MetaData.SIZE, SizeFormatter.format( contentFeature.getSize() ) ) );
        }
      }
    }
    catch( Exception ex )
    {
      errorMessages.add( ex.getMessage() );
    }

    // Permissions
    addPermissions( driveEntry, errorMessages, result );

    // add meta data entries (must be last!)
    addMetaDataEntries( driveEntry, errorMessages, result );

    // If no entries or only the id
    if( result.size() == 0 || (result.size() == 1 && result.get( 0 ).key == MetaData.ID.getKey()) )
    {
      // An empty result, or one holding only the ID row, counts as nothing to show.
      return null;
    }
    if( !errorMessages.isEmpty() )
    {
      // Error messages are passed on only together with a non-null result.
      errors.addAll( errorMessages );
    }
    return result;
  }

  /**
   * Chooses one type row by precedence: mount link root, then folder, then a metadata entry's file
   * type, else the generic file text. Any exception drops the type row and is collected.
   */
  private void addFileType( DriveEntry driveEntry, Set<String> errorMessages, List<ContentListEntry> result )
  {
    try
    {
      // Type
      String type = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.file" );
      // Checked before the folder test, so a mounted folder that is a link root shows as a mount,
      // not a folder.
      if( driveEntry.executeFeature( Mount.class, m -> m.isLinkRoot(), false ) )
      {
        type = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.mount" );
      }
      else if( driveEntry.hasFeature( DriveEntry.FOLDER ) )
      {
        type = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.folder" );
      }
      else if( driveEntry.hasFeature( DriveEntry.META_DATA ) )
      {
        // The first handler that accepts the entry and returns a non-null name supplies the row
        // and ends the method early, so the generic row below is not added.
        for( DriveFileTypeHandler fileTypeHandler : DriveUtils.getDriveTypeHandler() )
        {
          if( fileTypeHandler.acceptFileTyp( driveEntry, DriveFileTypeHandler.FEATURE.filetype ) )
          {
            String fileType = fileTypeHandler.getFileTypeName( driveEntry );
            if( fileType != null )
            {
              result.add( new ContentListEntry( MetaData.FILETYPE, fileType ) );
              return;
            }
          }
        }
        Object fileTypeData = driveEntry.getMetaData( MetaData.FILETYPE );
        if( fileTypeData != null && !fileTypeData.toString().isBlank() )
        {
          // A stored type such as "pdf" looks up "drive.entry.filetype.pdf"; if that message is
          // missing for the client locale, the generic template is filled with the raw value
          // instead.
          String messageKey = "drive.entry.filetype." + fileTypeData.toString();
          if( DrivePlugin.MSG_SERVER.hasMsg( messageKey, ClientLocale.getThreadLocale() ) )
          {
            type = DrivePlugin.MSG_SERVER.getMsg( messageKey );
          }
          else
          {
            type = DrivePlugin.MSG_SERVER.getMsg( "drive.entry.filetype", fileTypeData.toString() );
          }
        }
        else
        {
          type = DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.details.content.type.file" );
        }
      }
      result.add( new ContentListEntry( MetaData.FILETYPE, type ) );
    }
    catch( Exception ex )
    {
      errorMessages.add( ex.getMessage() );
    }
  }

  /**
   * Runs only for entries with the metadata feature and adds creator, created, modified,
   * modified-by and then every remaining registered meta key with a value.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private void addMetaDataEntries( DriveEntry driveEntry, Set<String> errorMessages, List<ContentListEntry> result )
  {
    try
    {
      driveEntry.runFeature( DriveEntry.META_DATA, metaDataFeature -> {

        // Creator
        GUID creatorID = metaDataFeature.getMetaData( MetaData.CREATOR_ID );
        // An entry created by the privileged account gets neither a creator ID row nor a creator
        // name row.
        if( !UserManager.PRIVILEGED_ACCOUNT_ID.equals( creatorID ) )
        {

          String creatorName = metaDataFeature.getMetaData( MetaData.CREATOR );
          // A creator ID is shown only if its user account still exists; otherwise it is set to
          // null so the stored creator name is shown instead.
          if( creatorID != null )
          {
            if( UserManager.getInstance().getUserAccount( creatorID ) != null )
            {
              result.add( new ContentListEntry( MetaData.CREATOR_ID,
                                                MetaData.CREATOR_ID.formatValue( creatorID ) ) );
            }
            else
            {
              // Nulling the ID also affects the modified-by check below: a modifier equal to a
              // missing creator is then listed.
              creatorID = null;
            }
          }
          if( creatorName != null && creatorID == null )
          {
            result.add( new ContentListEntry( MetaData.CREATOR, creatorName ) );
          }
        }

        // Created
        Long created = null;
        try
        {
          created = driveEntry.getMetaData( MetaData.CREATE );
          if( created != null && created > 0 )
          {
            result.add( new ContentListEntry( MetaData.CREATE, MetaData.MODIFIED.formatValue( created ) ) );
          }
        }
        catch( Exception ex )
        {
          errorMessages.add( ex.getMessage() );
        }

        // Modified
        try
        {
          long modified = driveEntry.getLastModified();
          // The modified row is left out when it equals the creation time, e.g. created 1000 and
          // modified 1000 give only the created row; the Long is unboxed for this comparison.
          if( modified > 0 && (created == null || created != modified) )
          {
            result.add( new ContentListEntry( MetaData.MODIFIED,
                                              MetaData.MODIFIED.formatValue( modified ) ) );
          }
        }
        catch( Exception ex )
        {
          errorMessages.add( ex.getMessage() );
        }

        // Modified By
        Object data = metaDataFeature.getMetaData( MetaData.MODIFIEDBY );
        // The stored value is turned into a GUID through its string form, so any object whose
        // toString is a GUID works.
        GUID modifiedGUID = data != null ? GUID.valueOf( data.toString() ) : null;
        if( modifiedGUID != null && !UserManager.PRIVILEGED_ACCOUNT_ID.equals( modifiedGUID )
          && !modifiedGUID.equals( creatorID ) )
        {
          result.add( new ContentListEntry( MetaData.MODIFIEDBY,
                                            MetaData.MODIFIEDBY.formatValue( modifiedGUID ) ) );
        }

        // other metadata
        boolean isAssertEnabled = isAssertionsEnabled();
        // Maps each existing row key back to its registered MetaKey; keys that are not registered,
        // such as "permissions", map to null and are dropped.
        Set set = result.stream().map( e -> MetaKeyRegistry.getMetaKey( e.key ) ).filter( k -> k != null )
                                    .collect( Collectors.toSet() );
        for( @Nonnull
        MetaKey key : MetaKeyRegistry.getMetaKeys() )
        {
          if( set.contains( key ) )
          {
            continue;
          }
          // Without assertions, standard keys and keys not flagged for the details view are
          // skipped; with assertions enabled every registered key not yet shown is listed.
          if( !isAssertEnabled && (standardMetaKeys.contains( key ) || !key.isDisplayInDetails()) )
          {
            continue;
          }
          try
          {
            Object value = metaDataFeature.getMetaData( key );
            if( value != null )
            {
              result.add( new ContentListEntry( key, key.formatValue( value ) ) );
            }
          }
          catch( AccessDeniedException ex )
          {
            // ignore existing value if we have not the permission to access
          }
          catch( Exception ex )
          {
            // An error on one key is collected and the loop continues with the next key.
            errorMessages.add( ex.getMessage() );
          }
        }
      } );
    }
    catch( Exception ex )
    {
      errorMessages.add( ex.getMessage() );
    }
  }

  /**
   * @return true if assertions are enabled
   */
  protected boolean isAssertionsEnabled()
  {
    boolean isAssertEnabled = false;
    try
    {
      // The assert statement throws only when assertions are enabled for this class, which sets
      // the flag.
      assert false;
    }
    catch( AssertionError ae )
    {
      isAssertEnabled = true;
    }
    return isAssertEnabled;
  }

  /**
   * Collects current user permissions for this entry from all available {@link DrivePermissionType} implementations
   * and adds them as a single display row. If not all permissions are granted, the implicit permissions of all
   * {@link ContextMenuExtension} implementations are added too.
   */
  private void addPermissions( @Nonnull DriveEntry driveEntry, Set<String> errorMessages, List<ContentListEntry> result )
  {
    try
    {
      PermissionChecker permissionChecker = Drive.getInstance().getPermissionChecker();
      @Nonnull List<DrivePermissionType> permissionTypes = ServerPluginManager.getInstance().get( DrivePermissionType.class );
      Set<String> granted = new java.util.HashSet<>();
      for( DrivePermissionType pt : permissionTypes )
      {
        String typeName = pt.getPermissionTypeName();
        if( permissionChecker.hasPermission( driveEntry.getID(), false, typeName ) )
        {
          granted.add( typeName );
        }
      }
      // Implicit permissions from context menu extensions are gathered only when some permission
      // type is not granted directly; only names that match a permission type are displayed below.
      if( granted.size() < permissionTypes.size() )
      {
        for( ContextMenuExtension extension : ServerPluginManager.getInstance().get( ContextMenuExtension.class ) )
        {
          List<String> implicit = extension.getImplicitPermissions( driveEntry );
          if( implicit != null )
          {
            granted.addAll( implicit );
          }
        }
      }
      StringBuilder sb = new StringBuilder();
      int shown = 0;
      int hidden = 0;
      for( DrivePermissionType pt : permissionTypes )
      {
        if( !granted.contains( pt.getPermissionTypeName() ) )
        {
          continue;
        }
        // Shows at most three display names in the order of the permission types and counts the
        // rest; e.g. five granted types give three names followed by the "more" message with 2.
        if( shown < 3 )
        {
          if( sb.length() > 0 )
          {
            sb.append( ", " );
          }
          sb.append( pt.getDisplayName() );
          shown++;
        }
        else
        {
          hidden++;
        }
      }
      if( hidden > 0 )
      {
        sb.append( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.permissions.more", hidden ) );
      }
      // The row is added even when no permission is granted, with an empty value.
      result.add( new ContentListEntry( "permissions",
                                        DrivePlugin.MSG_SERVER.getMsg( "permissions.label" ), sb.toString() ) );
      // hint for editors of a mount of the PERSISTENCE_PROVIDER that is not flagged
      if( driveEntry.executeFeature( Mount.class, m -> m.getProviderKey().equals( "PERSISTENCE_PROVIDER" ), false )
        && granted.contains( "EDITOR" )
        && EntryFlags.getFlag( driveEntry ) != Boolean.TRUE )
      {
        // Hint row for editors of a mount of the PERSISTENCE_PROVIDER provider whose entry flag is
        // not TRUE; it has no label, only the message.
        result.add( new ContentListEntry( "permissions.hint", null,
                                          DrivePlugin.MSG_SERVER.getMsg( "permissions.info.mountpoint" ) ) );
      }
    }
    catch( Exception ex )
    {
      errorMessages.add( ex.getMessage() );
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Object getEntryData( @Nonnull DriveEntry driveEntry, @Nonnull List errors, @Nonnull Mode mode )
  {

    // May return null when buildContentList finds nothing to show.
    return buildContentList( driveEntry, errors, mode );
  }

}
