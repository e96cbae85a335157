/*
 * Reads the permission text stored for one database folder and turns it into a
 * PermissionUrlObject. Legacy XML text is converted to JSON first, and empty text or an empty
 * object is reduced to null. Instances come only from create. The constructor binds the folder's
 * DbFolder backend and loads the permissions at once, and each later getPermissions call reads
 * them again.
 */
package com.inet.drive.setup.repository.db;

import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.permission.RepositoryPermissions;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;
import com.inet.setupwizard.api.SetupLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DbFolderPermissions extends RepositoryPermissions
{

    /**
     * Supplies the connection that is locked and queried, and the FOLDERID that selects the
     * permission row.
     */
    private final DbFolder folder;

    private PermissionUrlObject permissionObject;

    private DbFolderPermissions( RepositoryFolder folder )
    {
        setRepository( folder );
        // The folder must be an AbstractFolder whose backend is a DbFolder; otherwise the casts
        // throw ClassCastException.
        this.folder = (DbFolder)((AbstractFolder)folder).getBackend();
        // Loaded eagerly so permissionObject is set from the start.
        getPermissions();
    }

    /**
     * Creates a new RepositoryPermissions object, with the given folder.
     *
     * @param folder the folder of this permissions
     * @return the permission object
     */
    public static RepositoryPermissions create( RepositoryFolder folder )
    {
        return new DbFolderPermissions( folder );
    }

    /**
     * Returns a permission object. May be null if no permission is set.
     *
     * @return a permission object
     */
    @Override
    public PermissionUrlObject getPermissions()
    {
        if( currentUserOnly )
        {
            // When the inherited currentUserOnly flag is set, the database is not consulted at
            // all.
            permissionObject = RepositoryPermissions.getCurrentUserPermissions();
        }
        else
        {
            PreparedStatement pr = null;
            String permissionsData = null;
            try
            {
                synchronized( folder.getConnection() )
                {
                    pr = folder.getConnection().getConnection()
                        .prepareStatement( "SELECT PERMISSIONDATA FROM TBLPERMISSION WHERE FOLDERID = ?" );
                    pr.setInt( 1, folder.getFolderId() );
                    ResultSet rst = pr.executeQuery();
                    // If several rows match, the last one with non-null data wins.
                    while( rst.next() )
                    {
                        byte[] data = rst.getBytes( "PERMISSIONDATA" );
                        if( data != null )
                        {
                            permissionsData = DbResource.fromUtf8Bytes( data );
                        }
                    }
                    rst.close();
                    if( permissionsData == null || permissionsData.length() == 0 )
                    {
                        permissionObject = null;
                    }
                }
            }
            catch( SQLException e )
            {
                // After an SQL error permissionsData is still null, so the steps below are skipped
                // and the previously loaded permissionObject is returned.
                SetupLogger.LOGGER.error( e );
            }
            finally
            {
                if( pr != null )
                {
                    try
                    {
                        pr.close();
                    }
                    catch( SQLException e )
                    {
                        SetupLogger.LOGGER.error( e );
                    }
                }
            }
            // empty data means no permissions
            if( permissionsData != null && permissionsData.length() == 0 )
            {
                permissionsData = null;
            }
            try
            {
                if( permissionsData != null )
                {
                    // Text that does not start with "{" is taken as legacy XML. If its conversion
                    // fails, the error is logged and the unconverted text goes to the JSON reader.
                    // That reader's failure is logged by the outer catch, and the old
                    // permissionObject is kept.
                    if( !permissionsData.startsWith( "{" ) )
                    {
                        // convert legacy XML permissions to JSON
                        try
                        {
                            permissionsData = PermissionJsonUtils
                                .writePermission( PermissionJsonUtils.convertOldPermission( OldPermissionXMLUtils.read( permissionsData ) ) );
                        }
                        catch( Exception e )
                        {
                            SetupLogger.LOGGER.error( e );
                        }
                    }
                    permissionObject = PermissionJsonUtils.read( permissionsData );
                    // An empty object is returned as null, the same as having no row, so callers
                    // only need to check for null.
                    if( permissionObject.isEmpty() )
                    {
                        permissionObject = null;
                    }
                }
            }
            catch( Exception e )
            {
                SetupLogger.LOGGER.error( e );
            }
        }
        return permissionObject;
    }
}
