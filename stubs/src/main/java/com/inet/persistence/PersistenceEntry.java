// Stand-in for the host platform: one node of the persistence tree (see Persistence): it can hold a byte value
// (the file "#value" in the node's folder) and children (sub folders). Resolving creates nothing; writing creates
// the ancestors; deleting removes folders that became empty. I/O errors are thrown as UncheckedIOException.
package com.inet.persistence;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the persistence tree.
 */
public class PersistenceEntry extends StorageEntry
{
    static final String       VALUE = "#value";

    private final Persistence persistence;

    private final String      path;

    PersistenceEntry( Persistence persistence, String normalizedPath )
    {
        this.persistence = persistence;
        this.path = normalizedPath;
    }

    private Path folder()
    {
        return persistence.folderOf( path );
    }

    private Path valueFile()
    {
        return folder().resolve( VALUE );
    }

    /**
     * @return the normalized path, e.g. "/drive/ab/cdef/.metadata" ("/" for the root)
     */
    @Override
    @Nonnull
    public String getPath()
    {
        return path;
    }

    /**
     * @return the last path segment ("" for the root)
     */
    @Override
    @Nonnull
    public String getName()
    {
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * @return the parent node, null for the root
     */
    @Override
    @Nullable
    public PersistenceEntry getParent()
    {
        if( "/".equals( path ) )
        {
            return null;
        }
        int index = path.lastIndexOf( '/' );
        return new PersistenceEntry( persistence, index == 0 ? "/" : path.substring( 0, index ) );
    }

    /**
     * Resolves a path below this node.
     * @param relativePath '/'-separated path
     * @return the node, never null
     */
    @Nonnull
    public PersistenceEntry resolve( @Nonnull String relativePath )
    {
        return new PersistenceEntry( persistence, Persistence.normalize( path + '/' + relativePath ) );
    }

    /**
     * @return true if this node has a value or anything below it has one
     */
    @Override
    public boolean exists()
    {
        return Files.isRegularFile( valueFile() ) || hasValueBelow( folder() );
    }

    private static boolean hasValueBelow( Path folder )
    {
        try( DirectoryStream<Path> stream = Files.newDirectoryStream( folder ) )
        {
            for( Path child : stream )
            {
                String name = child.getFileName().toString();
                if( name.startsWith( "#" ) )
                {
                    if( name.equals( VALUE ) )
                    {
                        return true;
                    }
                    continue;
                }
                if( Files.isDirectory( child ) && (Files.isRegularFile( child.resolve( VALUE ) ) || hasValueBelow( child )) )
                {
                    return true;
                }
            }
        }
        catch( IOException e )
        {
            // no folder
        }
        return false;
    }

    /**
     * @return true if this node itself has a value
     */
    public boolean hasValue()
    {
        return Files.isRegularFile( valueFile() );
    }

    /**
     * @return the existing direct children, sorted by name; a new mutable list
     */
    @Override
    @Nonnull
    public List<PersistenceEntry> getChildren()
    {
        List<PersistenceEntry> children = new ArrayList<>();
        String prefix = "/".equals( path ) ? "/" : path + '/';
        for( String name : persistence.childNames( folder() ) )
        {
            PersistenceEntry child = new PersistenceEntry( persistence, prefix + name );
            if( child.exists() )
            {
                children.add( child );
            }
        }
        return children;
    }

    /**
     * @return the value, or null if this node has none
     */
    @Nullable
    public byte[] getBytes()
    {
        try
        {
            return Files.readAllBytes( valueFile() );
        }
        catch( NoSuchFileException | FileNotFoundException e )
        {
            return null;
        }
        catch( IOException e )
        {
            if( !Files.exists( valueFile() ) )
            {
                return null;
            }
            throw Persistence.unchecked( e );
        }
    }

    /**
     * Replaces the value.
     * @param bytes the new value
     */
    public void setBytes( @Nonnull byte[] bytes )
    {
        setInputStream( new ByteArrayInputStream( bytes ) );
    }

    /**
     * @return the value as UTF-8 text, or null if this node has none
     */
    @Nullable
    public String getString()
    {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    /**
     * Replaces the value with UTF-8 text.
     * @param value the text
     */
    public void setString( @Nonnull String value )
    {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * @return a stream of the value, or null if this node has none; must be closed
     */
    @Override
    @Nullable
    public InputStream getInputStream()
    {
        try
        {
            return Files.newInputStream( valueFile() );
        }
        catch( NoSuchFileException e )
        {
            return null;
        }
        catch( IOException e )
        {
            if( !Files.exists( valueFile() ) )
            {
                return null;
            }
            throw Persistence.unchecked( e );
        }
    }

    /**
     * Replaces the value with the data of a stream (read to its end, not closed).
     * @param in the data
     */
    public void setInputStream( @Nonnull InputStream in )
    {
        try
        {
            Path temp = Files.createTempFile( persistence.tempFolder(), "write", ".tmp" );
            try
            {
                Files.copy( in, temp, StandardCopyOption.REPLACE_EXISTING );
                commit( temp );
            }
            finally
            {
                Files.deleteIfExists( temp );
            }
        }
        catch( IOException e )
        {
            throw Persistence.unchecked( e );
        }
    }

    /**
     * Returns a stream that replaces the value when it is closed.
     * @return the stream
     */
    @Nonnull
    public OutputStream getOutputStream()
    {
        try
        {
            Path temp = Files.createTempFile( persistence.tempFolder(), "write", ".tmp" );
            return new FilterOutputStream( Files.newOutputStream( temp ) )
            {
                private boolean closed;

                @Override
                public void write( byte[] b, int off, int len ) throws IOException
                {
                    out.write( b, off, len );
                }

                @Override
                public void close() throws IOException
                {
                    if( closed )
                    {
                        return;
                    }
                    closed = true;
                    try
                    {
                        super.close();
                        commit( temp );
                    }
                    finally
                    {
                        Files.deleteIfExists( temp );
                    }
                }
            };
        }
        catch( IOException e )
        {
            throw Persistence.unchecked( e );
        }
    }

    /**
     * Moves a written file into place as the value, creating the ancestors.
     */
    private void commit( Path temp ) throws IOException
    {
        synchronized( persistence.structureLock )
        {
            Path folder = folder();
            Files.createDirectories( folder );
            Files.move( temp, folder.resolve( VALUE ), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
        }
    }

    /**
     * Removes the value of this node; the children stay.
     */
    public void deleteValue()
    {
        try
        {
            Files.deleteIfExists( valueFile() );
        }
        catch( IOException e )
        {
            throw Persistence.unchecked( e );
        }
        persistence.prune( folder() );
    }

    /**
     * Moves this node with its value and everything below it to another path; a node there is replaced.
     * @param targetPath the absolute target path, e.g. "/driveBackup"
     */
    public void moveTo( @Nonnull String targetPath )
    {
        PersistenceEntry target = persistence.resolve( targetPath );
        synchronized( persistence.structureLock )
        {
            target.deleteTree();
            Path from = folder();
            if( Files.isDirectory( from ) )
            {
                try
                {
                    Path to = target.folder();
                    Files.createDirectories( to.getParent() );
                    Files.move( from, to );
                }
                catch( IOException e )
                {
                    throw Persistence.unchecked( e );
                }
            }
            persistence.prune( from.getParent() );
        }
    }

    /**
     * Removes this node with its value and everything below it.
     */
    @Override
    public void deleteTree()
    {
        Path folder = folder();
        synchronized( persistence.structureLock )
        {
            if( "/".equals( path ) )
            {
                // the root folder itself stays; only its content goes
                for( String name : persistence.childNames( folder ) )
                {
                    resolve( name ).deleteTree();
                }
                try
                {
                    Files.deleteIfExists( folder.resolve( VALUE ) );
                }
                catch( IOException e )
                {
                    throw Persistence.unchecked( e );
                }
                return;
            }
            if( Files.isDirectory( folder ) )
            {
                try( Stream<Path> walk = Files.walk( folder ) )
                {
                    for( Path p : (Iterable<Path>)walk.sorted( Comparator.reverseOrder() )::iterator )
                    {
                        Files.deleteIfExists( p );
                    }
                }
                catch( IOException e )
                {
                    throw Persistence.unchecked( e );
                }
            }
            persistence.prune( folder.getParent() );
        }
    }

    /**
     * @return the size of the value in bytes, 0 if there is none
     */
    @Override
    public long size()
    {
        try
        {
            return Files.size( valueFile() );
        }
        catch( IOException e )
        {
            return 0;
        }
    }

    /**
     * @return the time the value was last written in milliseconds, 0 if there is none
     */
    @Override
    public long lastModified()
    {
        try
        {
            return Files.getLastModifiedTime( valueFile() ).toMillis();
        }
        catch( IOException e )
        {
            return 0;
        }
    }

    /**
     * @return random read access to the value, or null if there is none
     */
    @Override
    @Nullable
    public RandomAccessRead getRandomAccessRead()
    {
        File file = valueFile().toFile();
        if( !file.isFile() )
        {
            return null;
        }
        try
        {
            return RandomAccessRead.wrap( file );
        }
        catch( FileNotFoundException e )
        {
            return null;
        }
        catch( IOException e )
        {
            throw Persistence.unchecked( e );
        }
    }

    /**
     * @return a file URL of the value of this node
     */
    @Override
    public URL toURL()
    {
        try
        {
            return valueFile().toUri().toURL();
        }
        catch( MalformedURLException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Returns a view of this node whose values are encrypted with a password and salt. STAND-IN: this host stores
     * such values UNENCRYPTED (plain pass-through); com.inet.persistence.crypto.EncryptionData reads them as
     * "not encrypted".
     * @param password the password
     * @param salt the salt
     * @return the view (getString/setString/getBytes/setBytes work on the plain value)
     */
    @Nonnull
    public PersistenceEntry getCryptoInstance( @Nonnull char[] password, @Nonnull byte[] salt )
    {
        return this;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof PersistenceEntry && ((PersistenceEntry)obj).persistence == persistence && ((PersistenceEntry)obj).path.equals( path );
    }

    @Override
    public int hashCode()
    {
        return path.hashCode();
    }

    @Override
    public String toString()
    {
        return path;
    }
}
