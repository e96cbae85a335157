/*
 * Creates a named folder under a parent entry resolved from the request's parent ID. It answers
 * with a message string when the folder cannot be made, and with null when it was created. A
 * folder of the same name, found beforehand through DriveEntryUtils, short-circuits with the
 * "exists" message. Conflicts raised by the drive itself during creation are either translated
 * into client messages or rethrown.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.CreateFolderRequest;
import com.inet.drive.webgui.server.data.SingleStringData;
import com.inet.drive.webgui.server.utils.DriveEntryUtils;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler to create a new folder.
 */
public class CreateFolderHandler extends ServiceMethod<CreateFolderRequest, SingleStringData>
{

  @Override
  public String getMethodName()
  {
    return "drive.createfolder";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Only a missing parent is thrown as a ClientMessageException up front; an existing folder of
   * the same name returns a message instead of failing.
   */
  @Override
  public SingleStringData invoke( HttpServletRequest request, HttpServletResponse response, CreateFolderRequest data )
    throws IOException
  {
    DriveEntry parentEntry = DriveHolder.getDrive().resolve( data.getParentId() );
    String name = data.getName();
    if( parentEntry == null )
    {
      throw new ClientMessageException( DrivePlugin.MSG.getMsg( "general.error.parentmissing", name, data.getParentId() ) );
    }
    Folder parent = parentEntry.getFeature( DriveEntry.FOLDER );
    DriveEntry child = DriveEntryUtils.findChildFolder( parent, name );
    if( child != null )
    {
      return new SingleStringData( DrivePlugin.MSG.getMsg( "general.error.create.exists", name ) );
    }
    try
    {
      parent.createChild( name );
    }
    catch( DriveOperationConflictException e )
    {
      // can happen if the name is invalid
      for( SingleEntryConflict conflict : e.getConflicts() )
      {
        // The first conflict of kind invalidName or alreadyExistsFolder decides the reply.
        // Conflicts of any other kind are only logged, and when no recognised kind appears, the
        // exception's own message is thrown to the client.
        if( conflict.getConflict() == CONFLICT.invalidName )
        {
          return new SingleStringData( DrivePlugin.MSG_CLIENT.getMsg( "drive.gui.conflict.invalidName", name ) );
        }
        else if( conflict.getConflict() == CONFLICT.alreadyExistsFolder )
        {
          return new SingleStringData( DrivePlugin.MSG.getMsg( "general.error.create.exists", name ) );
        }
        else
        {
          DrivePlugin.LOGGER.info( "Invalid Create Folder operation. " + e );
        }
      }
      throw new ClientMessageException( e.getMessage() );
    }
    return null;
  }

}
