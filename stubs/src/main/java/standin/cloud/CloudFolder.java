// Stand-in for the cloud storage services (Google Drive, Dropbox, Microsoft Graph): the storage behind the stand-in
// servers. It works on a real folder of this machine (list, read, write, create folder, rename, move, delete,
// thumbnails) and gives every file and folder a stable id that survives renames and moves while the server runs.
package standin.cloud;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * A folder of this machine seen as a cloud drive. Entries are named by paths relative to the folder with '/' as
 * separator; the folder itself is the empty path "".
 */
public final class CloudFolder
{
    private final Path root;

    private final Map<String, String> pathById = new HashMap<>();

    private final Map<String, String> idByPath = new HashMap<>();

    /**
     * @param root the folder that holds the data; created if missing
     * @throws IOException if the folder can not be created
     */
    public CloudFolder( Path root ) throws IOException
    {
        this.root = root.toAbsolutePath().normalize();
        Files.createDirectories( this.root );
    }

    /**
     * @param rel a relative path
     * @return the file of the relative path
     */
    public Path file( String rel )
    {
        return rel.isEmpty() ? root : root.resolve( rel );
    }

    /**
     * Returns the id of an entry, giving it a new one on first use.
     * @param rel the relative path
     * @return the id
     */
    public synchronized String idOf( String rel )
    {
        String id = idByPath.get( rel );
        if( id == null )
        {
            id = UUID.randomUUID().toString().replace( "-", "" );
            idByPath.put( rel, id );
            pathById.put( id, rel );
        }
        return id;
    }

    /**
     * @param id an id
     * @return the relative path of the id or null if the id is unknown or its entry no longer exists
     */
    public synchronized String pathOf( String id )
    {
        String rel = pathById.get( id );
        return rel != null && Files.exists( file( rel ) ) ? rel : null;
    }

    /**
     * @param rel a relative path
     * @return whether the entry exists
     */
    public boolean exists( String rel )
    {
        return Files.exists( file( rel ) );
    }

    /**
     * @param rel a relative path
     * @return whether the entry is a folder
     */
    public boolean isFolder( String rel )
    {
        return Files.isDirectory( file( rel ) );
    }

    /**
     * @param rel a relative path
     * @return the size of a file, 0 for folders
     * @throws IOException if the entry can not be read
     */
    public long size( String rel ) throws IOException
    {
        return isFolder( rel ) ? 0 : Files.size( file( rel ) );
    }

    /**
     * @param rel a relative path
     * @return the last modification time
     * @throws IOException if the entry can not be read
     */
    public Instant modified( String rel ) throws IOException
    {
        return Files.getLastModifiedTime( file( rel ) ).toInstant();
    }

    /**
     * @param rel a relative path
     * @return the creation time (the modification time where the file system has none)
     * @throws IOException if the entry can not be read
     */
    public Instant created( String rel ) throws IOException
    {
        return Files.readAttributes( file( rel ), BasicFileAttributes.class ).creationTime().toInstant();
    }

    /**
     * @param rel the relative path of a folder
     * @return the relative paths of its entries, sorted by name
     * @throws IOException if the folder can not be listed
     */
    public List<String> children( String rel ) throws IOException
    {
        List<String> result = new ArrayList<>();
        try( Stream<Path> list = Files.list( file( rel ) ) )
        {
            list.map( p -> p.getFileName().toString() ).sorted().forEach( name -> result.add( child( rel, name ) ) );
        }
        return result;
    }

    /**
     * @param rel a relative path
     * @return the name of the entry, "" for the root
     */
    public static String name( String rel )
    {
        return rel.substring( rel.lastIndexOf( '/' ) + 1 );
    }

    /**
     * @param rel a relative path
     * @return the relative path of the parent, null for the root
     */
    public static String parent( String rel )
    {
        if( rel.isEmpty() )
        {
            return null;
        }
        int i = rel.lastIndexOf( '/' );
        return i < 0 ? "" : rel.substring( 0, i );
    }

    /**
     * @param parentRel the relative path of a folder
     * @param name a name
     * @return the relative path of the child
     * @throws IllegalArgumentException if the name is no valid single name
     */
    public static String child( String parentRel, String name )
    {
        if( name == null || name.isEmpty() || name.equals( "." ) || name.equals( ".." ) || name.contains( "/" ) || name.contains( "\\" )
            || name.indexOf( 0 ) >= 0 )
        {
            throw new IllegalArgumentException( "Invalid name: " + name );
        }
        return parentRel.isEmpty() ? name : parentRel + '/' + name;
    }

    /**
     * Turns a slash separated path ("/a/b", "a/b/", "/") into a relative path.
     * @param path the path
     * @return the relative path
     * @throws IllegalArgumentException if a segment is no valid name
     */
    public static String fromSlashPath( String path )
    {
        String rel = "";
        for( String segment : path.split( "/" ) )
        {
            if( !segment.isEmpty() )
            {
                rel = child( rel, segment );
            }
        }
        return rel;
    }

    /**
     * Creates a folder.
     * @param rel the relative path of the new folder
     * @throws FileAlreadyExistsException if an entry of that name exists
     * @throws NoSuchFileException if the parent folder does not exist
     * @throws IOException on other failures
     */
    public synchronized void createFolder( String rel ) throws IOException
    {
        if( !isFolder( parent( rel ) ) )
        {
            throw new NoSuchFileException( parent( rel ) );
        }
        Files.createDirectory( file( rel ) );
    }

    /**
     * Writes the content of a file, creating or replacing it.
     * @param rel the relative path of the file
     * @param content the new content
     * @throws NoSuchFileException if the parent folder does not exist
     * @throws FileAlreadyExistsException if a folder of that name exists
     * @throws IOException on other failures
     */
    public synchronized void write( String rel, InputStream content ) throws IOException
    {
        if( !isFolder( parent( rel ) ) )
        {
            throw new NoSuchFileException( parent( rel ) );
        }
        if( isFolder( rel ) )
        {
            throw new FileAlreadyExistsException( rel );
        }
        Files.copy( content, file( rel ), StandardCopyOption.REPLACE_EXISTING );
    }

    /**
     * Renames or moves an entry; its id and the ids of its descendants stay.
     * @param fromRel the relative path of the entry
     * @param toRel the new relative path
     * @throws NoSuchFileException if the entry or the new parent does not exist
     * @throws FileAlreadyExistsException if the new path is taken
     * @throws IOException on other failures, also if a folder would move into itself
     */
    public synchronized void move( String fromRel, String toRel ) throws IOException
    {
        if( fromRel.isEmpty() || !exists( fromRel ) )
        {
            throw new NoSuchFileException( fromRel );
        }
        if( toRel.equals( fromRel ) )
        {
            return;
        }
        if( toRel.startsWith( fromRel + '/' ) )
        {
            throw new IOException( "A folder can not move into itself: " + fromRel );
        }
        if( !isFolder( parent( toRel ) ) )
        {
            throw new NoSuchFileException( parent( toRel ) );
        }
        if( exists( toRel ) )
        {
            throw new FileAlreadyExistsException( toRel );
        }
        Files.move( file( fromRel ), file( toRel ) );
        Map<String, String> moved = new HashMap<>();
        for( Map.Entry<String, String> e : idByPath.entrySet() )
        {
            String rel = e.getKey();
            if( rel.equals( fromRel ) || rel.startsWith( fromRel + '/' ) )
            {
                moved.put( rel, e.getValue() );
            }
        }
        for( Map.Entry<String, String> e : moved.entrySet() )
        {
            String newRel = toRel + e.getKey().substring( fromRel.length() );
            idByPath.remove( e.getKey() );
            idByPath.put( newRel, e.getValue() );
            pathById.put( e.getValue(), newRel );
        }
    }

    /**
     * Deletes an entry with all its content and forgets the ids.
     * @param rel the relative path
     * @throws NoSuchFileException if the entry does not exist
     * @throws IOException on other failures
     */
    public synchronized void delete( String rel ) throws IOException
    {
        if( rel.isEmpty() || !exists( rel ) )
        {
            throw new NoSuchFileException( rel );
        }
        try( Stream<Path> walk = Files.walk( file( rel ) ) )
        {
            for( Path p : walk.sorted( Comparator.reverseOrder() ).toList() )
            {
                Files.delete( p );
            }
        }
        idByPath.keySet().removeIf( p -> {
            boolean gone = p.equals( rel ) || p.startsWith( rel + '/' );
            if( gone )
            {
                pathById.values().remove( p );
            }
            return gone;
        } );
    }

    /**
     * Makes a JPEG thumbnail of an image file, scaled to fit into the given box.
     * @param rel the relative path of the file
     * @param width the box width
     * @param height the box height
     * @return the JPEG bytes or null if the file is no image that the JDK can read
     * @throws IOException if the file can not be read
     */
    public byte[] thumbnail( String rel, int width, int height ) throws IOException
    {
        if( isFolder( rel ) )
        {
            return null;
        }
        BufferedImage image = ImageIO.read( file( rel ).toFile() );
        if( image == null )
        {
            return null;
        }
        double scale = Math.min( 1.0, Math.min( (double)width / image.getWidth(), (double)height / image.getHeight() ) );
        int w = Math.max( 1, (int)Math.round( image.getWidth() * scale ) );
        int h = Math.max( 1, (int)Math.round( image.getHeight() * scale ) );
        BufferedImage thumb = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
        g.drawImage( image, 0, 0, w, h, java.awt.Color.WHITE, null );
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( thumb, "jpg", out );
        return out.toByteArray();
    }
}
