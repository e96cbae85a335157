/*
 * Resolves a folder inside a mount and returns its listing. When the request carries a token, or
 * names no stored mount, a temporary mount is created from the request's provider and
 * configuration for the current user; the finally block deletes it whether resolution succeeds or
 * throws. A stored mount found by ID is used as it is and never deleted. The folder is located by
 * path first, then by path ID, then by the empty path.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.server.mount.MountDescription;
import com.inet.drive.server.mount.MountManager;
import com.inet.drive.webgui.server.data.FolderListData;
import com.inet.drive.webgui.server.data.MountDescriptionData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * ServiceHandler to get the content of a mount point or a path of potential content.
 *
 */
public class ListMountContentHandler extends ServiceMethod<MountDescriptionData, FolderListData>
{

  /**
   * Lists the content of the given mount point at its path or path ID.
   */
  public FolderListData listContent( HttpServletRequest request, HttpServletResponse response,
                                     MountDescriptionData mount ) throws IOException
  {
    MountManager mountManager = MountManager.getInstance();
    boolean deleteMount = false;
    MountDescription mountDescription = null;
    // A token always forces a temporary mount, even if the request also carries an ID.
    if( mount.getToken() != null )
    {
      // a temporary mount is created to load the content, it is removed again after the resolution
      deleteMount = true;
      mountDescription = mountManager.createMount( mount.getProvider(), mount.getMountConfig(),
                                                   UserManager.getInstance().getCurrentUserAccountID() );
    }
    else
    {
      // A null or unknown ID leads to a temporary mount, except for OAuth mounts, which are
      // rejected with a client message.
      mountDescription = mount.getId() != null ? mountManager.getMount( mount.getId() ) : null;
      if( mountDescription == null )
      {
        if( mount.isOAuth() )
        {
          // an OAuth related mount can not be created without an existing mount
          throw new ClientMessageException( DrivePlugin.MSG.getMsg( "mount.error.missingprovider", mount.getName() ) );
        }
        deleteMount = true;
        mountDescription = mountManager.createMount( mount.getProvider(), mount.getMountConfig(),
                                                     UserManager.getInstance().getCurrentUserAccountID() );
      }
    }
    try
    {
      String path = mount.getPath();
      String pathID = mount.getPathID();
      DriveEntry pathEntry;
      // Precedence example: path "/a" with path ID "x" resolves "/a"; a blank path with "x"
      // resolves by ID; both blank resolves "".
      if( path == null || path.isBlank() )
      {
        if( pathID == null || pathID.isBlank() )
        {
          pathEntry = mountDescription.resolvePath( null, "" );
        }
        else
        {
          pathEntry = mountDescription.resolveID( null, pathID );
        }
      }
      else
      {
        pathEntry = mountDescription.resolvePath( null, path );
      }
      // If resolution yields null, the requested path ID is passed on as the folder identifier
      // instead.
      return FolderListData.buildFromFolder( pathEntry, pathEntry != null ? pathEntry.getID() : pathID );
    }
    finally
    {
      // deleteMount is true only for mounts created in this call, so stored mounts survive.
      if( deleteMount )
      {
        mountManager.deleteMount( mountDescription );
      }
    }
  }

  @Override
  public String getMethodName()
  {
    return "drive.mounts.listcontent";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public Object invoke(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o) throws IOException {
    return listContent(httpServletRequest, httpServletResponse, (MountDescriptionData) o);
  }

}
