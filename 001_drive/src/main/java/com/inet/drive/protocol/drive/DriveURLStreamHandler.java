package com.inet.drive.protocol.drive;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The connection handling for the drive api.
 */
public class DriveURLStreamHandler extends URLStreamHandler
{

  private boolean legacyUrl;

  /**
   * Default Constructor.
   * @param legacyUrl The create connections will behave as the old URL implementation with the opening folder on ~.
   */
  public DriveURLStreamHandler( boolean legacyUrl )
  {
    this.legacyUrl = legacyUrl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected URLConnection openConnection( URL u ) throws IOException
  {
    // Every connection opened through a legacy handler logs a warning that names the caller.
    if( legacyUrl )
    {
      Logger applicationLogger = LogManager.getApplicationLogger();
      // Checking the level first avoids building the message when warnings are disabled.
      if( applicationLogger.isWarning() )
      {
        applicationLogger.warn(
                                "A deprecated URL is used: '" + u
                                    + "' and will be removed in future major versions. Use 'the drive:' protocol. It is called from '"
                                    + ThreadUtils.getCallerName( 2 ) + '\'' );
      }
    }
    // The flag is passed on so that the connection maps "~/" paths to "/Home/".
    return new DriveURLConnection( u, legacyUrl );
  }
}
