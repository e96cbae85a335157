/*
 * Streams drive content to the client: a file as its raw bytes, a folder as a zip of its children,
 * or a registered multi-selection as download.zip. registerRequest stores a selection under a
 * generated "download_" id in a static map shared by all instances, and a later request whose
 * entry parameter carries that id reads it back. Zips are built by writeEntries, which recurses
 * into subfolders and calls uniqueName so that equal names among siblings get numbered suffixes.
 */
package com.inet.drive.webgui.server.handler;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.MultipleEntriesRequest;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Server side rest endpoint to provide downloads.
 */
public class EntryDownloadHandler extends ServiceMethod<Void, Void>
{

    /**
     * Pending multi-entry downloads keyed by their "download_" id; registerRequest writes it and
     * invoke reads it.
     */
    private static final MemoryStoreMap<String, MultipleEntriesRequest> downloadRequests = new MemoryStoreMap<>( 30, false );

    /**
     * Matches a number in parentheses anywhere in a name, such as "(2)" in "a (2).txt", the form
     * uniqueName generates.
     */
    private static final Pattern numberSuffixPattern = Pattern.compile( "\\(\\d+\\)" );

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse res, Void data ) throws IOException
    {
        String entryID = req.getParameter( "entry" );
        // A missing parameter, an unknown download id or a null content stream ends the request
        // without writing a body.
        if( entryID == null )
        {
            return null;
        }
        // Ids from registerRequest carry this prefix, so they are looked up in the store instead
        // of being resolved as drive entries.
        if( entryID.startsWith( "download_" ) )
        {
            MultipleEntriesRequest entries = downloadRequests.get( entryID );
            if( entries == null )
            {
                return null;
            }
            writeZip( res, entries.getSelectedEntries( true, false ), "download.zip" );
            return null;
        }
        DriveEntry entry = DriveHolder.getDrive().resolve( entryID );
        Content content = entry.getFeature( DriveEntry.CONTENT );
        if( content != null )
        {
            try (InputStream stream = content.getInputStream())
            {
                if( stream == null )
                {
                    return null;
                }
                ServletUtils.setContentDisposition( res, entry.getName(), false );
                String mime = MimeTypes.getMimeType( entry.getName() );
                if( entry.hasFeature( DriveEntry.META_DATA ) )
                {
                    String type = entry.getFeature( DriveEntry.META_DATA ).getMetaData( MetaData.FILETYPE );
                    if( type != null )
                    {
                        mime = type;
                    }
                }
                AngularContentService.serveStaticContent( req, res, stream, entry.getLastModified(), mime, 0 );
            }
        }
        else if( entry.hasFeature( Folder.class ) )
        {
            // A folder is zipped from its children, with paths relative to the folder and the
            // archive named after it, e.g. "docs" gives docs.zip.
            writeZip( res, entry.getFeature( Folder.class ).getChildren(), entry.getName() + ".zip" );
        }
        // An entry with neither content nor folder feature reaches this point with nothing
        // written.
        return null;
    }

    private void writeZip( HttpServletResponse res, List<DriveEntry> entries, String name ) throws IOException
    {
        ServletUtils.setContentDisposition( res, name, false );
        res.setContentType( "application/zip" );
        // Closing the zip stream at the end of the try block finishes the archive and closes the
        // response stream with it.
        try (ZipOutputStream out = new ZipOutputStream( res.getOutputStream() ))
        {
            writeEntries( entries, "", out );
        }
    }

    /**
     * Writes the given entries recursively into the zip stream below the given path.
     *
     * @param entries the entries to write
     * @param path the path prefix inside the zip
     * @param out the zip stream
     * @throws IOException if reading or writing fails
     */
    private void writeEntries( List<DriveEntry> entries, String path, ZipOutputStream out ) throws IOException
    {
        // Counters are created per call, so names are made unique only among the siblings of one
        // folder.
        HashMap<String, Integer> entryNamesMap = new HashMap<>();
        Set<String> unavailableNames = new HashSet<>();

        //First add labels that contain a number in parentheses
        for( DriveEntry entry : entries )
        {
            String name = entry.getName();
            // Names already of the form "x (n)" are reserved first, so a generated suffix cannot
            // collide with a real sibling, whatever the entry order.
            if( numberSuffixPattern.matcher( name ).find() )
            {
                unavailableNames.add( name );
            }
        }

        //Then determine all entries
        for( DriveEntry entry : entries )
        {
            String entryPath = path + uniqueName( entryNamesMap, entry.getName(), unavailableNames );

            if( entry.hasFeature( Content.class ) )
            {
                try (InputStream in = entry.getFeature( Content.class ).getInputStream())
                {
                    out.putNextEntry( new ZipEntry( entryPath ) );
                    IOFunctions.copyData( in, out );
                    out.closeEntry();
                }
            }
            // Checked independently of the content branch, so an entry with both features yields a
            // file entry and a directory entry.
            if( entry.hasFeature( Folder.class ) )
            {
                // The trailing slash marks a directory entry in the zip, and the same path is the
                // prefix for the children the recursive call writes.
                entryPath = entryPath + "/";
                out.putNextEntry( new ZipEntry( entryPath ) );
                writeEntries( entry.getFeature( Folder.class ).getChildren(), entryPath, out );
                out.closeEntry();
            }
        }
    }

    /**
     * Returns the name unchanged on first use, otherwise inserts " (n)" with n from a per-name
     * counter, raised until the result is not reserved. With "a (2).txt" reserved: the first
     * "a.txt" stays, the second gets 2, hits the reserved name, moves to 3 and returns "a
     * (3).txt".
     */
    private String uniqueName( Map<String, Integer> entryNamesMap, String name, Set<String> unavailableNames )
    {
        //Create unique entry name
        if( entryNamesMap.containsKey( name ) )
        {
            int counter;
            String oldName = name;
            do
            {
                //Determine next counter value for this file
                counter = entryNamesMap.get( oldName ) + 1;
                entryNamesMap.put( oldName, counter );

                //Repeat until label is unique
                int idx = oldName.lastIndexOf( '.' );
                // With no dot, a leading dot or an extension under two characters the suffix goes
                // at the end: ".env" gives ".env (2)", "x.c" gives "x.c (2)".
                if( idx <= 0 || idx >= oldName.length() - 2 )
                {
                    name = oldName + " (" + counter + ")";
                }
                else
                {
                    StringBuilder sb = new StringBuilder( oldName.length() + 4 );
                    name = sb.append( oldName.substring( 0, idx ) ).append( " (" ).append( counter ).append( ')' )
                             .append( oldName.substring( idx ) ).toString();
                }
            }
            while( unavailableNames.contains( name ) );

            // The counter stays keyed by the original name, so a further copy continues from the
            // last number used.
            entryNamesMap.put( oldName, counter );
        }
        else
        {
            entryNamesMap.put( name, 1 );
        }
        return name;
    }

    static String registerRequest( MultipleEntriesRequest request )
    {
        // New GUIDs are drawn while the id is already in the store, so a colliding id does not
        // replace a pending request.
        String id = "download_" + GUID.generateNew();
        while( downloadRequests.containsKey( id ) )
        {
            id = "download_" + GUID.generateNew();
        }
        downloadRequests.put( id, request );
        return id;
    }

    @Override
    public String getMethodName()
    {
        return "drive.download";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }
}
