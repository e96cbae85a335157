/*
 * Makes a repository item appear inside a VirtualFolder. It keeps the wrapped item's source, but
 * reports the virtual folder as its folder and parent. Its URI is derived once, at construction,
 * from that folder's URI.
 */
package com.inet.drive.setup.repository.virtual;

import com.inet.drive.setup.repository.RepositoryFolder;
import com.inet.drive.setup.repository.abstracts.AbstractFolder;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.setupwizard.api.SetupLogger;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A virtual file
 */
public class VirtualFile extends AbstractRepositoryItem
{
    private VirtualFolder parent;

    private URI target;

    /**
     * Create a new virtual file
     * 
     * @param file the file inside the folder
     * @param parent the parent of the file
     */
    public VirtualFile( AbstractRepositoryItem file, VirtualFolder parent )
    {
        super( parent, file.getSource() );
        this.parent = parent;
        // This must run after parent is set, because computeUri reads the folder through
        // getFolder, which returns parent.
        computeUri();
    }

    protected void computeUri()
    {
        URI parentUri = getFolder().getUri();
        try
        {
            // No separator is added here, because a VirtualFolder URI built normally ends in "/":
            // "/repo/sub/" plus "a.rpt" gives "/repo/sub/a.rpt".
            String path = parentUri.getPath() + getName();
            target = new URI( parentUri.getScheme(), parentUri.getUserInfo(), parentUri.getHost(), parentUri.getPort(),
                           path, parentUri.getQuery(), parentUri.getFragment() );
        }
        catch( URISyntaxException e )
        {
            if( SetupLogger.LOGGER.isDebug() )
            {
                SetupLogger.LOGGER.debug( "Creating virtual folder location failed: " + e.getMessage() );
            }
            // On failure the file reports the same URI as its folder.
            target = parentUri;
        }
    }

    @Override
    public URI getUri()
    {
        return target;
    }

    @Override
    public AbstractFolder getFolder()
    {
        return parent;
    }

    @Override
    public RepositoryFolder getParent()
    {
        return getFolder();
    }
}
