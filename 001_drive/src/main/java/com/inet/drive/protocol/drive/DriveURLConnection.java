/*
 * Serves drive URLs as java.net connections that read and write drive entry content. connect runs
 * the user and drive permission checks once, then decodes the URL path; for legacy URLs it maps
 * "~/" to "/Home/". The other methods call connect first and resolve the path against the Drive
 * again on every call. Reading and writing exclude each other: the connection tracks its open
 * input streams and its single output stream, and each returned stream clears itself from that
 * state on close. Writing to a path that does not resolve buffers the data and creates the file
 * only when the stream is closed.
 */
package com.inet.drive.protocol.drive;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The implementation for the API connection for drive URLs.
 */
public class DriveURLConnection extends URLConnection
{

  /**
   * Set by getInputStream after sniffing the content; stays null until a stream has been opened,
   * and getHeaderField returns it as it is.
   */
  private String contentType;

  /**
   * Decoded path, filled in by connect; null before connect has succeeded.
   */
  private String path;

  /**
   * Input streams handed out and not yet closed; each one removes itself in close, and
   * getOutputStream refuses to run while any remain.
   */
  private Set<InputStream> openInputStreams = new HashSet<>();

  /**
   * The single active output stream; its close override resets this to null so that a new one can
   * be requested.
   */
  private OutputStream outputStream;

  private boolean legacyUrl;

  /**
   * Creates a connection for the given URL.
   *
   * @param url the URL to connect to
   * @param legacyUrl true, if paths starting with "~/" are mapped to the home folder
   */
  protected DriveURLConnection( URL url, boolean legacyUrl )
  {
    super( url );
    this.legacyUrl = legacyUrl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void connect() throws IOException
  {
    // connect is idempotent through the inherited connected flag, so the checks below run at most
    // once per successful connection.
    if( connected )
    {
      return;
    }

    // Anonymous access fails before the permission check, with the URL attached to the exception.
    Object currentUser = UserManager.getInstance().getCurrentUserAccountID();
    if( currentUser == null )
    {
      throw new AccessDeniedException( url );
    }

    if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
    {
      throw new AccessDeniedException( DrivePermission.DRIVE_PERMISSION );
    }

    path = url.getPath();
    path = EncodingFunctions.decodeUrlPath( path );
    // Only legacy URLs get this mapping, for example "~/reports/a.xml" becomes
    // "/Home/reports/a.xml"; otherwise "~/" is kept literally.
    if( legacyUrl && path.startsWith( "~/" ) )
    {
      path = "/Home/" + path.substring( 2 );
    }

    // connected is set only after both checks pass, so a failed connect runs again on the next
    // call.
    connected = true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getContentLengthLong()
  {
    try
    {
      connect();
      DriveEntry entry = Drive.getInstance().resolve( path );
      if( entry == null )
      {
        return -1;
      }
      // The result is -1 when the entry is missing, when it has no Content feature (the default
      // value) or when any exception occurs, including a failed connect.
      return entry.executeFeature( Content.class,
                                   (DriveEntry.FeatureConsumerWithLongResult<Content, RuntimeException>)c -> c.getSize(), -1L );
    }
    catch( Exception ex )
    {
      // silent ignored
      return -1;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OutputStream getOutputStream() throws IOException
  {
    // The state checks run before connect, so misuse is reported even for an unconnected URL.
    if( outputStream != null )
    {
      throw new IllegalStateException( "The output stream has to be closed before requesting a new one" );
    }
    if( !openInputStreams.isEmpty() )
    {
      throw new IllegalStateException( "The active input stream has to be closed before writing to the output" );
    }
    connect();
    if( path == null )
    {
      return null;
    }
    try
    {
      DriveEntry entry = Drive.getInstance().resolve( path );
      if( entry == null )
      {
        if( path.endsWith( "/" ) )
        {
          // Only files can be created this way; a trailing slash would denote a folder.
          throw new IOException( "URLs cannot be used to create folders in Drive. Path: " + path );
        }
        if( DriveIDUtils.isID( path ) || DriveIDUtils.isMountID( path ) )
        {
          throw new IOException( "New files cannot be created based on an ID. Path: " + path );
        }
        // create a new file
        final int lastIndexOf = path.lastIndexOf( '/' );
        // For "/Home/docs/new.xml", directory becomes "/Home/docs/" and name becomes "new.xml"; a
        // path without a slash uses "/" and the whole path as the name.
        String directory = lastIndexOf >= 0 ? path.substring( 0, lastIndexOf + 1 ) : "/";
        String name = lastIndexOf >= 0 ? path.substring( lastIndexOf + 1 ) : path;

        // Nothing reaches the Drive until close: the written bytes are buffered, and on close they
        // are read back as a DataEntry and created in the directory, and a null result raises an
        // IOException.
        outputStream = new DiskBufferedOutputStream()
        {
          @Override
          public void close() throws IOException
          {
            try
            {
              if( DriveUtils.getOrCreateChild( Drive.getInstance(), directory,
                                               new DataEntry( name, getInputStream() ) ) == null )
              {
                throw new IOException( "Could not create file: " + path );
              }
            }
            finally
            {
              // Runs even when creation fails, so the buffer is always released and the connection
              // can hand out a new output stream.
              super.close();
              outputStream = null;
            }
          }
        };
        return outputStream;
      }
      // An existing entry without content, such as a folder, cannot be overwritten.
      if( !entry.hasFeature( Content.class ) )
      {
        throw new IOException( "Cannot write content since the URL is a folder: " + path );
      }
      @Nullable
      OutputStream os = entry.getFeature( Content.class ).getOutputStream();
      if( os == null )
      {
        throw new UnknownServiceException( url.toString() + " does not support output streams" );
      }
      // Writes to an existing entry go straight to its content stream; closing clears the field so
      // that reading or writing can follow.
      outputStream = new FastBufferedOutputStream( os )
      {
        @Override
        public void close() throws IOException
        {
          super.close();
          outputStream = null;
        }
      };
      return outputStream;
    }
    catch( AccessDeniedException ade )
    {
      // The URL is attached so that the access failure names the resource, in both the create and
      // the overwrite branch.
      ade.setUrl( url );
      throw ade;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InputStream getInputStream() throws IOException
  {
    // Reading is refused while an output stream is open, but several input streams may be open at
    // the same time.
    if( outputStream != null )
    {
      throw new IllegalStateException( "The active output stream has to be closed before writing to the output" );
    }
    connect();
    try
    {
      DriveEntry entry = Drive.getInstance().resolve( path );
      // A missing entry and a folder both raise FileNotFoundException.
      if( entry == null || !entry.hasFeature( Content.class ) )
      {
        throw new FileNotFoundException( path );
      }
      InputStream is = entry.getFeature( Content.class ).getInputStream();
      FastBufferedInputStream ps = new FastBufferedInputStream( is )
      {
        @Override
        public void close() throws IOException
        {
          super.close();
          openInputStreams.remove( this );
        }
      };
      // The stream is registered before sniffing, so the failure path below must remove it and
      // close it; a failure during close is kept as a suppressed exception.
      openInputStreams.add( ps );
      boolean isZip;
      try
      {
        isZip = IOFunctions.isZipFile( ps );
      }
      catch( Exception e )
      {
        openInputStreams.remove( ps );
        try
        {
          ps.close();
        }
        catch( IOException ce )
        {
          e.addSuppressed( ce );
        }
        throw e;
      }
      if( isZip )
      {
        contentType = "application/zip";
      }
      else
      {
        // Any content that is not a zip is reported as XML.
        contentType = "text/xml";
      }
      connected = true;
      return ps;
    }
    catch( AccessDeniedException ade )
    {
      ade.setUrl( url );
      throw ade;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLastModified()
  {
    try
    {
      connect();
      @Nullable
      DriveEntry entry = Drive.getInstance().resolve( path );
      // A missing entry, like any failure, yields 0.
      return entry != null ? entry.getLastModified() : 0;
    }
    catch( Exception ex )
    {
      return 0;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHeaderField( String name )
  {
    try
    {
      // Connection failures are ignored here so that header lookups never throw; only content-type
      // is answered locally.
      connect();
    }
    catch( IOException ex )
    {
      // ignore
    }
    if( "content-type".equalsIgnoreCase( name ) )
    {
      return contentType;
    }
    return super.getHeaderField( name );
  }
}
