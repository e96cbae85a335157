/*
 * Declares repository lookups: a file by name, a folder by URI, and the permissions of the
 * repository root.
 */
package com.inet.drive.setup.repository.abstracts;

import com.inet.drive.setup.repository.RepositoryFile;
import com.inet.drive.setup.repository.permission.DrivePermissions;

import java.net.URI;

public interface RepositoryResolver
{

    public RepositoryFile getFile( String name );

    public RepositoryFolder findFolder( URI uri );

    public DrivePermissions getRootPermission();
}
