package com.inet.drive.setup.repository.persistence;

import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepository;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * This Class represents a persistence root folder.
 *
 */
public class PersistenceRoot extends AbstractRepository
{

    private AbstractFolder rootFolder;

    private Persistence persistence = null;

    /**
     * Creates a new RecoveryEnabledInstance of Persitence
     */
    public PersistenceRoot()
    {
        persistence = Persistence.getRecoveryEnabledInstance();
    }

    /**
     * Resolves the entry in the persistence
     * 
     * @param path path of the entry
     * @return the resolved entry
     */
    public static PersistenceEntry resolveEntry( String path )
    {
        // The instance is fetched on every call, so this works without any PersistenceRoot object.
        final Persistence persistence = Persistence.getRecoveryEnabledInstance();
        // A leading slash is ensured so the entry path joins cleanly: "a/b" becomes
        // "repository/a/b".
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        return persistence.resolve( "repository" + path );
    }

    /**
      * Initializes the root folder if not done before. This should set all field to a valid value.
     *
     * @throws IllegalArgumentException if the value can't set to a valid value
     */
    @Override
    protected synchronized void initialize() throws IllegalArgumentException
    {
        // The root is rebuilt when it was never built or when the "repository" entry no longer
        // exists. Being synchronized keeps concurrent callers from building it twice.
        if( rootFolder == null || !persistence.resolve( "repository" ).exists() )
        {
            PersistenceProvider persistenceProvider = new PersistenceProvider( null );
            try
            {
                // getFolder gives the folder its own provider whose root is that folder. Location
                // "/" names it "repository".
                rootFolder = persistenceProvider.getFolder( new URI( "/" ) );
            }
            catch( URISyntaxException e )
            {
                throw new IllegalArgumentException( e );
            }
        }
    }

    /**
     * Get the URI for the current repository.
     *
     * @return the URI of the repository
     */
    @Override
    public URI getUri() throws IllegalArgumentException
    {
        try
        {
            // Built from the string form of the entry; a string that is not a valid URI becomes an
            // IllegalArgumentException.
            return new URI( persistence.resolve( "repository" ).toString() );
        }
        catch( URISyntaxException e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    /**
      * Gets the root folder
     *
     * @return the rootFolder
     */
    @Override
    public RepositoryFolder getRootFolder()
    {
        // Called on every access so the root is rebuilt once the repository entry has gone.
        initialize();
        return rootFolder;
    }
}
