package com.inet.report.util.zip;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import com.inet.shared.utils.MemoryStream;

/**
 * A zip archive that is written entry by entry (for example the parts of an Office Open XML package). Each entry is
 * written whole, so parts can be built in memory in any order and added when they are complete. An entry name can be
 * added only once.
 */
public class ZipArchive implements Closeable
{
    @Nonnull
    private final ZipOutputStream zip;

    private final Set<String> names = new HashSet<>();

    private boolean closed;

    /**
     * Creates an archive that writes into a stream. The stream is closed with the archive.
     *
     * @param out the target
     */
    public ZipArchive( @Nonnull OutputStream out )
    {
        this.zip = new ZipOutputStream( out );
    }

    /**
     * Adds an entry.
     *
     * @param name the path of the entry in the archive, for example "word/document.xml"
     * @param data the content
     * @throws IOException if writing fails, the name was added before or the archive is closed
     */
    public synchronized void addEntry( @Nonnull String name, @Nonnull byte[] data ) throws IOException
    {
        addEntry( name, data, data.length );
    }

    /**
     * Adds an entry with the content of a memory stream.
     *
     * @param name the path of the entry in the archive
     * @param data the content
     * @throws IOException if writing fails, the name was added before or the archive is closed
     */
    public synchronized void addEntry( @Nonnull String name, @Nonnull MemoryStream data ) throws IOException
    {
        addEntry( name, data.getBuffer(), data.getLength() );
    }

    private void addEntry( String name, byte[] data, int length ) throws IOException
    {
        if( closed )
        {
            throw new IOException( "The archive is closed." );
        }
        if( !names.add( name ) )
        {
            throw new IOException( "Duplicate entry in the archive: " + name );
        }
        zip.putNextEntry( new ZipEntry( name ) );
        zip.write( data, 0, length );
        zip.closeEntry();
    }

    /**
     * @param name the path of an entry
     * @return true if the entry was added
     */
    public synchronized boolean contains( @Nonnull String name )
    {
        return names.contains( name );
    }

    /**
     * Finishes the archive and closes the target stream. Closing twice has no further effect.
     */
    @Override
    public synchronized void close() throws IOException
    {
        if( !closed )
        {
            closed = true;
            zip.close();
        }
    }
}
