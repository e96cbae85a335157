/*
 * Represents one named file inside a directory URI as a repository source: it answers existence
 * checks, opens a read stream, and reads a sibling file whose comma-separated text lists child
 * names. The path is rebuilt from directory and name on every call, so each check reflects the
 * disk at that moment. A file counts only when AbstractRepositoryItem.REGULAR_FILE_FILTER accepts
 * it. Read failures are logged and turned into null or an empty list rather than thrown.
 */
package com.inet.drive.setup.repository.local;

import com.inet.drive.DrivePlugin;
import com.inet.drive.setup.repository.abstracts.AbstractRepositoryItem;
import com.inet.drive.setup.repository.abstracts.RepositorySource;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.SetupLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.SuppressFBWarnings;

/**
 * Implementation of {@link RepositorySource} based on a file in a local directory
 */
public class LocalFile implements RepositorySource
{

    /**
     * Bare file name that is joined to the directory and returned unchanged by getName.
     */
    private String name;

    private final URI directory;

    /**
     * Default Constructor
     * 
     * @param dir is the directory location
     * @param name is the file name
     */
    LocalFile( URI dir, String name )
    {
        this.directory = dir;
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        // True only when the joined path passes the regular-file filter in resolveFile.
        return resolveFile() != null;
    }

    /**
     * Returns the location of this file
     * 
     * @return the file URI
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the file name is internal" )
    public URI getLocation()
    {
        // Joins directory and name as a child path; for example, directory file:/data/repo/ and
        // name a.rpt give file:/data/repo/a.rpt.
        return new File( new File( directory ), name ).toURI();
    }

    /**
     * Returns the file if it is accepted as regular file
     * 
     * @return the file or null
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN" )
    protected File resolveFile()
    {
        File reportFile = new File( getLocation() );
        if( !AbstractRepositoryItem.REGULAR_FILE_FILTER.accept( reportFile ) )
        {
            // Rejected paths give null, which both exists and openStream treat as an absent file.
            return null;
        }
        return reportFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream openStream()
    {
        File file = resolveFile();
        if( file != null )
        {
            try
            {
                // The caller receives an open stream and is responsible for closing it.
                return new FileInputStream( file );
            }
            catch( Exception e )
            {
                // An opening failure is logged and falls through to the null return, so callers
                // see the same result as for a missing file.
                SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.rpt.persistent", e.getMessage() ) );
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "the file name is fixed" )
    @Override
    public List<String> getChildNames()
    {
        // Reads the sibling file named after this one with a leading dot; for a.rpt that is .a.rpt
        // in the same directory.
        File lChildPermissions = new File( new File( directory ), "." + name );
        final byte[] lFileBytes = readFileBytes( lChildPermissions );
        String lChildPermissionsS = "";
        if( lFileBytes != null )
        {
            try
            {
                lChildPermissionsS = new String( lFileBytes, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                // UTF-8 is a charset every Java runtime must support, so this platform-default
                // fallback is not expected to run.
                lChildPermissionsS = new String( lFileBytes );
            }
            // Splits on commas without trimming, so the text x, y gives the entries x and " y",
            // and an empty file gives a list holding one empty string.
            String[] lChildren = lChildPermissionsS.split( "," );
            if( lChildren.length > 0 )
            {
                List<String> returnList = new ArrayList<>();
                returnList.addAll( Arrays.asList( lChildren ) );
                return returnList;
            }
        }
        // A missing or unreadable dot-file yields an empty, modifiable list.
        return new ArrayList<>();
    }

    /**
     * Helper method to read a byte array from the provided file
     * 
     * @param file the file to read from
     * @return the bytes read or null
     */
    private byte[] readFileBytes( File file )
    {
        if( !file.isFile() )
        {
            // Directories and missing paths return null without logging, unlike read errors below.
            return null;
        }

        byte[] bytes = null;
        InputStream is = null;

        try
        {
            is = new FileInputStream( file );
            bytes = IOFunctions.readBytes( is );
        }
        catch( Exception e )
        {
            SetupLogger.LOGGER.error( DrivePlugin.MSG_SERVER.getMsg( "error.cclog.file.copy.read", e.getMessage() ) );
            return null;
        }
        finally
        {
            // Closes the stream on every path, including the error return; a failure on close is
            // ignored because the bytes were already read or the read had already failed.
            try
            {
                if( is != null )
                {
                    is.close();
                }
            }
            catch( Exception e )
            {
                //ignore
            }
        }
        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return name;
    }

}
