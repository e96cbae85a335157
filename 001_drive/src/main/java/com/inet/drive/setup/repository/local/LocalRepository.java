package com.inet.drive.setup.repository.local;

import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepository;

import java.io.File;
import java.net.URI;

import javax.annotation.SuppressFBWarnings;

/**
 * The local repository creates a folder with all contained sub folders based on the given folder in URI location.
 */
public class LocalRepository extends AbstractRepository
{

    private AbstractFolder folder;

    private final URI location;

    /**
     * Constructor
     * 
     * @param pLocation the directory location. It must not contain the character |
     * @throws NullPointerException if the location is null
     * @throws IllegalArgumentException if the location is an existing file, the parent directory is not a directory or
     *             the path contains the character |
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the file is created internally just for checkings" )
    public LocalRepository( URI pLocation )
    {
        location = pLocation;

        if( location == null )
        {
            throw new NullPointerException( DrivePlugin.MSG_SERVER.getMsg( "error.NPE.repo.null" ) );
        }

        // new File(URI) needs an absolute file URI. Other URIs throw IllegalArgumentException
        // here.
        File root = new File( location );

        if( root.isFile() )
        {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.repo.notdir" ) );
        }

        File parent = root.getParentFile();
        // Only the parent has to be a directory. The repository directory itself may be missing;
        // initialize creates it. A filesystem root has no parent and passes.
        if( parent != null && !parent.isDirectory() )
        {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.repo.noparent" ) );
        }

        // Checked on the platform path, after any URI escapes are decoded.
        if( root.getPath().indexOf( "|" ) != -1 )
        {
            throw new IllegalArgumentException( DrivePlugin.MSG_SERVER.getMsg( "error.IAE.repo.notallowed.char", "|" ) );
        }
    }

    /**
     * Creates the root folder if it was not yet created or no longer exists, and creates the directory if it is
     * missing.
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the uri for the file is set internally" )
    @Override
    protected synchronized void initialize()
    {
        // The folder is rebuilt when it was never built or its directory was removed since the
        // last call.
        if( folder == null || !folder.exists() )
        {
            // A factory without a root folder, so the repository root has no parent folder.
            LocalRepositoryFactory factory = new LocalRepositoryFactory( null );
            folder = factory.getFolder( location );

            if( !folder.exists() )
            {
                // mkdir creates only the last path level. The constructor ensured that its parent
                // is an existing directory. The folder is kept whether or not mkdir succeeds.
                new File( location ).mkdir();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getUri()
    {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RepositoryFolder getRootFolder()
    {
        // Runs on every call, so a deleted root directory is recreated here.
        initialize();
        return folder;
    }
}
