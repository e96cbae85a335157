/*
 * Presents an existing file entry as a child of a virtual folder: the base class gets the wrapped
 * entry's source, and the item's URI is derived from the folder's URI. getFolder and getParent
 * both answer with the virtual folder.
 */
package com.inet.drive.setup.repository.virtual;

import com.inet.drive.setup.repository.abstracts.FileEntry;
import com.inet.drive.setup.repository.abstracts.RepositoryFolder;
import com.inet.setupwizard.api.SetupLogger;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A virtual item of a {@link VirtualFolder}.
 */
public class VirtualItem extends FileEntry
{
  private URI virtualUri;

  private VirtualFolder folder;
  
  private final FileEntry source;


  /**
   * @param source for the attributes and methods
   * @param parent is the parent this item is child of
   */
  public VirtualItem( FileEntry source, VirtualFolder parent )
  {
    super( parent, source.getSource() );
    this.source = source;
    // Set before initUri, which reads the folder through getFolder; in the other order it would
    // get null.
    this.folder = parent;
    initUri();
  }

  protected void initUri()
  {
    URI parentLocation = getFolder().getUri();
    try
    {
      // Parent path and name are joined without adding a separator, so path "/docs/" and name
      // "a.txt" give "/docs/a.txt".
      virtualUri = new URI( parentLocation.getScheme(), parentLocation.getUserInfo(), parentLocation.getHost(), parentLocation.getPort(),
                            parentLocation.getPath() + getName(), parentLocation.getQuery(), parentLocation.getFragment() );
    }
    catch( URISyntaxException ex )
    {
      if( SetupLogger.LOGGER.isDebug() )
      {
        SetupLogger.LOGGER.debug( "Creating virtual folder location failed: " + ex.getMessage() );
      }
      // On a syntax error the item falls back to its folder's URI.
      virtualUri = parentLocation;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public URI getUri()
  {
    return virtualUri;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RepositoryFolder getFolder()
  {
    return folder;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public com.inet.drive.setup.repository.RepositoryFolder getParent()
  {
    return getFolder();
  }

}
