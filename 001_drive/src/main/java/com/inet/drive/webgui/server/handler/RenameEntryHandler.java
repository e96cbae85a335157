/*
 * Renames a drive entry after checking whether its parent folder already holds a different entry
 * with the new name. The check runs in a privileged user scope that closes before the rename, so
 * the rename itself runs under the caller's own account. A clash returns a localized message that
 * distinguishes folder from file; a DriveOperationConflictException from the rename becomes a
 * combined message. A null result means the rename succeeded.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.RenameEntryRequest;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.drive.webgui.server.utils.DriveEntryUtils;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * ServiceHandler to rename an entry of the drive.
 *
 */
public class RenameEntryHandler extends ServiceMethod<RenameEntryRequest, SingleStringData>
{
  /**
   * Renames the requested entry, returns a message if the new name is already in use or a conflict occurs.
   */
  public SingleStringData renameEntry(HttpServletRequest request, HttpServletResponse response, RenameEntryRequest json ) throws IOException
  {
    // An unresolved ID raises a client message exception, so the code below can rely on a non-null
    // entry.
    DriveEntry entry = DriveHolder.getDrive().resolve( json.getId() );
    if( entry == null )
    {
      throw new ClientMessageException( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.error.targetMissing" ) );
    }
    DriveEntry parent = entry.getParent();
    
    String newName = json.getName();
    // The privileged scope lets the lookup see siblings regardless of the caller's own
    // permissions.
    try (UserAccountScope scope = UserAccountScope.createPrivileged())
    {
      DriveEntry check = DriveEntryUtils.findChild( parent.getFeature( Folder.class ), newName );
      // A match with the same ID is the entry itself, for example when renaming to its current
      // name, and is not treated as a clash.
      if( check != null && ! check.getID().equals( json.getId() ))
      {
        final String message;
        if( check.hasFeature( Folder.class ))
        {
          message = DrivePlugin.MSG.getMsg( "general.error.rename.exists.folder", entry.getName(), newName );
        }
        else
        {
          message = DrivePlugin.MSG.getMsg( "general.error.rename.exists.file", entry.getName(), newName );
        }
        return new SingleStringData( message );
      }
    }
    if( entry != null )
    {
      try
      {
        // The rename is done by setting the NAME metadata on the entry.
        entry.getFeature( MetaData.class ).setMetaData( MetaData.NAME, newName );
      }
      catch( DriveOperationConflictException e )
      {
        StringBuilder answer = new StringBuilder();
        // The localized text for each conflict is appended without a separator, in the order the
        // exception lists them.
        for( DriveOperationConflictException.SingleEntryConflict conflict : e.getConflicts() )
        {
          answer.append( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict." + conflict.getConflict() ) );
        }
        return new SingleStringData( answer.toString() );
      }
    }
    // Null tells the caller that no message is needed because the rename went through.
    return null;
  }

  @Override
  public String getMethodName()
  {
    return "drive.renameEntry";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public SingleStringData invoke(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, RenameEntryRequest o) throws IOException {
    return renameEntry(httpServletRequest, httpServletResponse, o);
  }

}
