// Stand-in for the host platform: stream and file helpers.
package com.inet.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Stream and file helpers.
 */
public final class IOFunctions
{
    private IOFunctions()
    {
    }

    /**
     * Reads the whole content of a URL.
     * @param url the URL
     * @return the content
     * @throws IOException if it can not be read
     */
    @Nonnull
    public static byte[] getFileBuffer( @Nonnull java.net.URL url ) throws IOException
    {
        try( InputStream in = url.openStream() )
        {
            return readBytes( in );
        }
    }

    /**
     * Returns the local file name of a file URL (percent escapes decoded).
     * @param url a URL with the protocol "file"
     * @return the file name
     */
    @Nonnull
    public static String getFileName( @Nonnull java.net.URL url )
    {
        try
        {
            return new File( url.toURI() ).getPath();
        }
        catch( java.net.URISyntaxException | IllegalArgumentException e )
        {
            return java.net.URLDecoder.decode( url.getPath(), java.nio.charset.StandardCharsets.UTF_8 );
        }
    }

    /**
     * Copies a stream to its end into another; neither is closed.
     * @param in the source
     * @param out the target
     * @return the count of bytes copied
     * @throws IOException on I/O errors
     */
    public static long copyData( @Nonnull InputStream in, @Nonnull OutputStream out ) throws IOException
    {
        return in.transferTo( out );
    }

    /**
     * Reads a stream to its end; it is not closed.
     * @param in the stream
     * @return the bytes
     * @throws IOException on I/O errors
     */
    @Nonnull
    public static byte[] readBytes( @Nonnull InputStream in ) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo( out );
        return out.toByteArray();
    }

    /**
     * Reads a stream to its end as text; it is not closed.
     * @param in the stream
     * @param charset the charset
     * @return the text
     * @throws IOException on I/O errors
     */
    @Nonnull
    public static String readString( @Nonnull InputStream in, @Nonnull Charset charset ) throws IOException
    {
        return new String( readBytes( in ), charset );
    }

    /**
     * Checks whether a stream starts with the signature of a zip file ("PK\3\4"). The stream must support mark/reset;
     * its position does not change.
     * @param in the stream
     * @return true for zip data
     * @throws IOException on I/O errors
     */
    public static boolean isZipFile( @Nonnull InputStream in ) throws IOException
    {
        if( !in.markSupported() )
        {
            return false;
        }
        in.mark( 4 );
        try
        {
            byte[] head = in.readNBytes( 4 );
            return head.length == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        }
        finally
        {
            in.reset();
        }
    }

    /**
     * Deletes a folder with everything in it (or a file).
     * @param dir the folder
     * @return true if it does not exist afterwards
     */
    public static boolean deleteDir( @Nonnull File dir )
    {
        File[] children = dir.listFiles();
        if( children != null )
        {
            for( File child : children )
            {
                deleteDir( child );
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * @param mimeType the MIME type
     * @param data the data
     * @return a "data:" URL with the data in base64
     */
    @Nonnull
    public static String getDataUrlString( @Nonnull String mimeType, @Nonnull byte[] data )
    {
        return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString( data );
    }

    /**
     * @param location a URL, or a file path
     * @return the URL (file paths become file: URLs)
     * @throws java.net.MalformedURLException if the text is neither
     */
    @Nonnull
    public static java.net.URL getURLFromString( @Nonnull String location ) throws java.net.MalformedURLException
    {
        try
        {
            return new java.net.URL( location );
        }
        catch( java.net.MalformedURLException e )
        {
            return new File( location ).toURI().toURL();
        }
    }
}
