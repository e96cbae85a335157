/*
 * Web API handler for the "path" token that only guards access: handle checks that the current
 * user has the drive permission and throws AccessDeniedException if not, and otherwise returns no
 * context. typeFor reports the token itself as its type.
 */
package com.inet.drive.webapi;

import com.inet.drive.api.DrivePermission;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Request handler for the drive path token.
 */
public class DriveWebApiPathHandler extends RequestHandler.WithCurrentPathToken<Void, Void, String>
{
  /**
   * Creates a new instance
   */
  public DriveWebApiPathHandler()
  {
    super( "path" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return "webapi.drive.path";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String typeFor( String token )
  {
    // A null token maps to the empty string, so callers never receive null.
    return token == null ? "" : token;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest request, HttpServletResponse response, Void context, String token,
                      List<String> path, boolean isLastPathToken ) throws IOException
  {
    // hasAnyPermission is given only the drive permission, so holding that permission is required.
    if( !SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getCurrentUserAccountID(), DrivePermission.DRIVE_PERMISSION ) )
    {
      throw new AccessDeniedException( DrivePermission.DRIVE_PERMISSION );
    }
    return null;
  }

}
