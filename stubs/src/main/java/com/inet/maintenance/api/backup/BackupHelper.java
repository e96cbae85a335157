// Stand-in for the host platform: zips the content of a persistence folder into a file and extracts such a file into a persistence folder again.
package com.inet.maintenance.api.backup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.inet.persistence.PersistenceEntry;

/**
 * Zip and unzip of persistence folders for the backup tasks.
 */
public class BackupHelper
{
    /**
     * Names of entries (at any depth) that a backup leaves out, e.g. caches.
     */
    public static final List<String> SYSTEM_FILES = new ArrayList<>();

    /**
     * Writes every value below the folder into a zip file; the entry names are the paths relative to the folder.
     * @param folder the persistence folder
     * @param zipFile the zip file to write
     * @param progress receives the progress, may be null
     * @throws IOException if writing fails
     */
    public void createZipFromFolderContent( PersistenceEntry folder, Path zipFile, FileProgress progress ) throws IOException
    {
        List<String> paths = new ArrayList<>();
        List<PersistenceEntry> entries = new ArrayList<>();
        collect( folder, "", paths, entries );
        if( zipFile.getParent() != null )
        {
            Files.createDirectories( zipFile.getParent() );
        }
        try( OutputStream out = Files.newOutputStream( zipFile ); ZipOutputStream zip = new ZipOutputStream( out ) )
        {
            for( int i = 0; i < entries.size(); i++ )
            {
                zip.putNextEntry( new ZipEntry( paths.get( i ) ) );
                zip.write( entries.get( i ).getBytes() );
                zip.closeEntry();
                if( progress != null )
                {
                    progress.progressUpdate( (int)( ( i + 1 ) * 100L / entries.size() ), i + 1 );
                }
            }
        }
        if( progress != null && entries.isEmpty() )
        {
            progress.progressUpdate( 100, 0 );
        }
    }

    private static void collect( PersistenceEntry entry, String path, List<String> paths, List<PersistenceEntry> entries )
    {
        for( PersistenceEntry child : entry.getChildren() )
        {
            String name = child.getName();
            if( SYSTEM_FILES.contains( name ) )
            {
                continue;
            }
            String childPath = path.isEmpty() ? name : path + '/' + name;
            if( child.getBytes() != null )
            {
                paths.add( childPath );
                entries.add( child );
            }
            collect( child, childPath, paths, entries );
        }
    }

    /**
     * Writes every entry of a zip file as a value below the folder.
     * @param zipFile the zip file
     * @param folder the persistence folder
     * @param deleteBefore true to delete the folder's content first
     * @param progress receives the progress, may be null
     * @throws IOException if reading fails
     */
    public void extractZipIntoFolder( Path zipFile, PersistenceEntry folder, boolean deleteBefore, FileProgress progress ) throws IOException
    {
        if( deleteBefore )
        {
            folder.deleteTree();
        }
        int total = 0;
        try( InputStream in = Files.newInputStream( zipFile ); ZipInputStream zip = new ZipInputStream( in ) )
        {
            for( ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry() )
            {
                if( !e.isDirectory() )
                {
                    total++;
                }
            }
        }
        int done = 0;
        try( InputStream in = Files.newInputStream( zipFile ); ZipInputStream zip = new ZipInputStream( in ) )
        {
            for( ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry() )
            {
                if( e.isDirectory() )
                {
                    continue;
                }
                String name = e.getName();
                if( name.startsWith( "/" ) || name.contains( ".." ) )
                {
                    throw new IOException( "Invalid entry in backup: " + name );
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                zip.transferTo( data );
                folder.resolve( name ).setBytes( data.toByteArray() );
                done++;
                if( progress != null )
                {
                    progress.progressUpdate( (int)( done * 100L / total ), done );
                }
            }
        }
        if( progress != null && total == 0 )
        {
            progress.progressUpdate( 100, 0 );
        }
    }
}
