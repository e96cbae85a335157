package com.inet.drive.setup.repository.permission;

import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.persistence.PersistenceFolder;
import com.inet.drive.setup.repository.persistence.PersistenceRoot;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.setupwizard.api.SetupLogger;

/**
 * Repository permissions read from the persistence of a repository folder
 */
public class PersistentRepositoryPermissions extends RepositoryPermissions
{

    private final PersistenceFolder persistentRepository;

    /**
     * A separate field from the parent's private one. All reads in this class use this field.
     */
    private PermissionUrlObject permissions;

    /**
     * Constructor
     * 
     * @param url the repository folder
     */
    private PersistentRepositoryPermissions( RepositoryFolder url )
    {
        setRepository( url );

        // url must be an AbstractFolder whose backend is a PersistenceFolder, otherwise the cast
        // throws ClassCastException. It is set before getPermissions runs because that method
        // needs it.
        this.persistentRepository = (PersistenceFolder)((AbstractFolder)url).getBackend();
        getPermissions();
    }

    /**
     * Creates an object for a given repository folder
     * 
     * @param url is the folder to get access permissions for
     * @return RepositoryPermissions
     */
    public static RepositoryPermissions create( RepositoryFolder url )
    {
        return new PersistentRepositoryPermissions( url );
    }

    /**
     * @return PermissionUrlObject with permissions of this path.
     */
    @Override
    public PermissionUrlObject getPermissions()
    {
        if( currentUserOnly )
        {
            permissions = RepositoryPermissions.getCurrentUserPermissions();
        }
        else
        {
            // Read from persistence on every call, with no time-based caching.
            String content = PersistenceRoot.resolveEntry( persistentRepository.toUri().toString() ).resolve( ".inet.permissions" ).getString();
            // Empty content is treated like missing content.
            if( content != null && content.length() == 0 )
            {
                content = null;
            }
            try
            {
                // Without content, there are no permissions for this folder.
                if( content != null )
                {
                    permissions = PermissionJsonUtils.read( content );
                    // An empty set becomes null, so getAccess falls back to the parent folders.
                    if( permissions.isEmpty() )
                    {
                        permissions = null;
                    }
                }
                else
                {
                    permissions = null;
                }
            }
            catch( Exception e )
            {
                // Parse failures are logged, and the previous value is kept.
                SetupLogger.LOGGER.error( e );
            }
        }
        return permissions;
    }

}
