package com.inet.drive.protocol.drive;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.StorageEntry;
import com.inet.persistence.StorageResolver;

import java.net.URL;

/**
 * A simple {@link StorageResolver} which resolves {@link DriveEntry}s from {@link Drive#resolve(String)}.
 */
public class DriveStorageResolver implements StorageResolver
{
  private boolean repository;

  /**
   * Default Constructor.
   *
   * @param repository true, if the repository URL should be supported
   */
  public DriveStorageResolver( boolean repository )
  {
    this.repository = repository;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getExtensionName()
  {
    return repository ? "repo" : "drive";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StorageEntry resolve( URL url )
  {
    // Each resolver serves only one protocol: "repo" when created for the repository, otherwise
    // "drive". Any other protocol gives null.
    if( !repository && !"drive".equals( url.getProtocol() ) )
    {
      return null;
    }
    if( repository && !"repo".equals( url.getProtocol() ) )
    {
      return null;
    }
    // check for "drive" permission or administrator
    if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION )
        && !SystemPermissionChecker.isAdministrator() )
    {
      // A denied user gets null, the same result as a missing entry.
      return null;
    }
    String path = EncodingFunctions.decodeUrlPath( url.getPath() );
    DriveEntry entry = Drive.getInstance().resolve( path );
    if( entry == null )
    {
      // the path may have been encoded twice
      String decodedPath = EncodingFunctions.decodeUrlPath( path );
      // Resolving again is only tried when a second decode changes the path, e.g. "%2520" first
      // decodes to "%20" and then to a space.
      if( !decodedPath.equals( path ) )
      {
        entry = Drive.getInstance().resolve( decodedPath );
      }
    }
    return entry != null ? new DriveStorageEntry( entry ) : null;
  }

}
