package com.inet.drive.server.eventlog;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.server.linked.LinkUtils;
import com.inet.drive.server.persistence.PersistencePermissionChecker;
import com.inet.drive.server.sharing.ShareManager;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This enum contains all logs style for the drive events
 */
public enum DriveEventType
{

    /**
     * A event if a entry was created
     */
    Create,
    /**
     * A event if a entry was deleted
     */
    Delete,
    /**
     * A event if a entry was renamed
     */
    Rename,
    /**
     * A event if a file was replaced
     */
    Replace,
    /**
     * A event if a entry was moved
     */
    Move,
    /**
     * A event if a entry was copied
     */
    Copy,
    /**
     * A event if the permissions of a group were changed
     */
    ChangeGroupPermissions,
    /**
     * A event if the permissions of a user were changed
     */
    ChangeUserPermissions,
    /**
     * A event if a group share was changed
     */
    ChangeGroupShare,
    /**
     * A event if a user share was changed
     */
    ChangeUserShare,
    /**
     * A event if a new link was added
     */
    AddShareLink,
    /**
     * A event if a link was changed
     */
    ChangeShareLink,
    /**
     * A event if a link was removed
     */
    RemoveShareLink;

  /**
   * One registry shared by all constants. The name "drive" matches
   * DriveEventLogDescription.getExtensionName.
   */
  private static final EventLog<DriveEventType> eventLog = EventLog.<DriveEventType> register( "drive" );

  /**
   * log the drive event
   * 
   * @param params paramaters for the evet
   */
  public void log( Object... params )
  {
    // Logging must never fail the drive operation, so every Throwable is caught and only logged as
    // a warning.
    try
    {
      // Only Delete uses this form. For any other constant a warning is logged and nothing is
      // written.
      if (name().equals( Delete.name() ))
      {
        // Expected params: id, path, an Integer kind, a List of deleted entries, and an optional
        // user path. A wrong type throws ClassCastException, which the catch below handles.
        String id = params[0].toString();
        String path = params[1].toString();
        Integer kind = (Integer)params[2];
        List<?> deletedEntries = (List<?>)params[3];
        // A missing user path becomes an empty string.
        String userPath = params.length > 4 ? params[4].toString() : "";

        String message = DrivePlugin.MSG_SERVER.getMsg( Locale.getDefault(),
                                                        "eventlog." + name(),
                                                        kind,
                                                        path );

        writeEventLog( message, new Json().toJson( deletedEntries ), buildShareParams( id, path, userPath ) );
      }
      else
      {
        DrivePlugin.LOGGER.warn( "Missmatch for the drive event log. Had an invalid log typ " + name() );
      }
    }
    catch (Throwable e)
    {
      //don't influence the operation!
      DrivePlugin.LOGGER.warn( "Couldn't add an event log entry!", e );
    }
  }

  /**
   * log the drive event
   *
   * @param entry of the drive event
   * @param params paramaters for the evet
   */
  public void logEntry( @Nonnull DriveEntry entry, Object... params )
  {
    try
    {
      Mount mount = entry.getFeature( DriveEntry.MOUNT );
      // The kind is taken before the mount is followed to its innermost child, so a link root is
      // still reported as kind 2.
      int kind = getEntryKind( entry );
      if (mount != null)
      {
        // Follows the mount chain to the last child, so the log names the target entry and its
        // parent.
        while (mount.getChild() != null)
        {
          mount = mount.getChild();
        }
        entry = mount.getEntry();
      }
      DriveEntry parent = entry.getParent();
      String message = formatMessage( kind, parent == null ? "" : parent.getPath(), entry.getName(), params );

      // Details are the JSON of the extra params, or null when none were given.
      writeEventLog( message,
                     params.length == 0 ? null : new Json().toJson( params ),
                     buildEntryParams( entry.getID(), entry.getPath() ) );
    }
    catch (Throwable e)
    {
      //don't influence the operation!
      DrivePlugin.LOGGER.warn( "Couldn't add an event log entry!", e );
    }
  }

  private void writeEventLog( @Nullable String message, @Nullable String details, @Nonnull List<Object> params )
  {
    // With a current account, the entry is written inside that account's scope. Otherwise it is
    // written in the caller's scope.
    GUID account = LinkUtils.getCurrentAccountId();
    if (account != null)
    {
      try (UserAccountScope scope = UserAccountScope.create( account ))
      {
        eventLog.log( this, message, details, params.toArray() );
      }
    }
    else
    {
      eventLog.log( this, message, details, params.toArray() );
    }
  }

  /**
   * The order is fixed: entry id and path, then four share values, then the current entry id and
   * the user path. DriveEventLogDescription reads these eight values back by position 6 to 13.
   */
  private List<Object> buildEntryParams( @Nonnull String id, @Nonnull String path )
  {
    List<Object> params = new ArrayList<>();
    params.add( id );
    params.add( path );
    addShareDetails( params );
    addUserPath( params );
    // lastParams is static and shared by all constants and threads, so it holds whichever event
    // was built last.
    lastParams = params;
    return params;
  }

  private List<Object> buildShareParams( @Nonnull String id, @Nonnull String path, @Nonnull String userPath )
  {
    List<Object> mp = new ArrayList<>();
    mp.add( id );
    mp.add( path );
    addShareDetails( mp );
    // Delete events use the user path passed in params instead of resolving it from the current
    // entry.
    addIdAndPath( mp, userPath );
    lastParams = mp;
    return mp;
  }

  private void addShareDetails( @Nonnull List<Object> params )
  {
    String shareId = PersistencePermissionChecker.getCurrentShareId();
    String id = "";
    String path = "";
    String shareTyp = "";
    String userid = "";
    // Without a current share all four values stay empty strings, so the number of values stays
    // the same.
    if (shareId != null)
    {
      // The last share value is the share id itself. The description looks for it in the share
      // type text to build a link.
      userid = shareId;
      DriveEntry shareEntry = ShareManager.getInstance().resolveShareEntry( shareId );
      if (shareEntry != null)
      {
        path = shareEntry.getPath();
        id = shareEntry.getID();
      }
      // A regular share gets an empty type. An anonymous link gets a message containing the share
      // id.
      if (ShareManager.getInstance().getShareData( shareId ) != null)
      {
        shareTyp = "";
      }
      else if (ShareManager.getInstance().getAnonymousLink( shareId ) != null)
      {
        shareTyp = DrivePlugin.MSG_SERVER.getMsg( Locale.getDefault(), "drive.eventlog.share.typ.link", shareId );
      }
      else
      {
        shareTyp = DrivePlugin.MSG_SERVER.getMsg( Locale.getDefault(), "drive.eventlog.share.typ.unknown" );
      }
    }
    params.add( id );
    params.add( path );
    params.add( shareTyp );
    params.add( userid );
  }

  private void addUserPath( @Nonnull List<Object> params )
  {
    addIdAndPath( params, getCurrentUserPath() );
  }

  private void addIdAndPath( @Nonnull List<Object> params, @Nonnull String path )
  {
    params.add( LinkUtils.getCurrentEntryId() );
    params.add( path );
  }

  /**
   * Get the current path of the user
   * 
   * @return the path or an empty string if no user path exists
   */
  public static @Nonnull String getCurrentUserPath()
  {
    String currentEntryId = LinkUtils.getCurrentEntryId();
    String userPath = "";
    if (currentEntryId != null)
    {
      // Resolved in a privileged scope, independent of the current user's rights.
      try (UserAccountScope scope = UserAccountScope.createPrivileged())
      {
        DriveEntry mountEntry = DriveHolder.getDrive().resolve( currentEntryId );
        if (mountEntry != null)
        {
          userPath = mountEntry.getPath();
        }
      }
    }
    return userPath;
  }

  /**
   * Get the kind of the entry for the log message
   * 
   * @param entry the entry
   * @return 0 for a file, 1 for a folder, 2 for the root of a link mount
   */
  public static int getEntryKind( @Nonnull DriveEntry entry )
  {
    Mount mount = entry.getFeature( DriveEntry.MOUNT );
    int kind = 0;
    // The link-root check comes before the folder check and takes precedence.
    if (mount != null && mount.isLinkRoot())
    {
      kind = 2;
    }
    else if (entry.hasFeature( DriveEntry.FOLDER ))
    {
      kind = 1;
    }
    return kind;
  }

  private String formatMessage( int kind, String parent, String name, Object... params )
  {
    if (this == Rename)
    {
      // Rename expects the old name as its first param. Without it, an empty string is used so the
      // message can still be formatted.
      if (params.length == 0)
      {
        DrivePlugin.LOGGER.warn( "Missing Params for old name" );
        params = new Object[]{""};
      }
      return DrivePlugin.MSG_SERVER.getMsg( Locale.getDefault(),
                                            "eventlog." + this.name(),
                                            kind,
                                            parent,
                                            name,
                                            params[0] );
    }
    return DrivePlugin.MSG_SERVER.getMsg( Locale.getDefault(), "eventlog." + this.name(), kind, parent, name );
  }

  /**
   * The parameters for the last event
   */
  public static List<Object> lastParams;
}
