package com.inet.drive.webgui.server.handler;

import com.inet.cache.MemoryStoreMap;
import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.MultipleEntriesRequest;
import com.inet.drive.webgui.server.events.DriveEventSender;
import com.inet.drive.webgui.server.state.SessionRegistry;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.http.ClientMessageException;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service to handle downloads.
 */
public class DownloadMethod extends ServiceMethod<Void, Void>
{

    /**
     * Pending multi-entry download requests by download id.
     */
    private static final MemoryStoreMap<String, MultipleEntriesRequest> pendingRequests = new MemoryStoreMap<>( 30, false );

    /**
     * Matches a parenthesised number anywhere in a name, such as "(2)" in "report (2).pdf".
     */
    private static final Pattern duplicateSuffixPattern = Pattern.compile( "\\(\\d+\\)" );

    /**
     * Download the file on entry parameter. Only points to download links, changes none of the file data.
     *
     * @param request the http request that contains the name of the entry
     * @param response the http response that has the content written to
     * @param data empty
     * @return null
     * @throws IOException a io error
     */
    public Void serveDownload( HttpServletRequest request, HttpServletResponse response, Void data )
            throws IOException
    {
        // Either a download id from registerRequest or the id of a single drive entry.
        String entry = request.getParameter( "entry" );

        if( entry == null )
        {
            return null;
        }

        // Multi-entry downloads registered through drive.downloadmulti. An unknown id writes
        // nothing and returns.
        if( entry.startsWith( "download_" ) )
        {
            MultipleEntriesRequest req = pendingRequests.get( entry );
            if( req == null )
            {
                return null;
            }
            try
            {
                // The selection is resolved before any header or data is written, so a conflict
                // can still become a client message.
                writeZip( response, req.getSelectedEntries( true, false ), "download.zip" );
            }
            catch( DriveOperationConflictException e )
            {
                throw new ClientMessageException( e.getMessage() );
            }
        }
        else
        {

            DriveEntry driveEntry = DriveHolder.getDrive().resolve( entry );
            if( driveEntry == null )
            {
                throw new ClientMessageException( DrivePlugin.MSG_SERVER.getMsg( "drive.entry.notfound", entry ) );
            }

            // Entries with content are streamed directly and folders are zipped. An entry with
            // neither writes nothing.
            Content content = driveEntry.getFeature( DriveEntry.CONTENT );
            if( content != null )
            {
                try (InputStream in = content.getInputStream())
                {
                    if( in != null )
                    {
                        ServletUtils.setContentDisposition( response, driveEntry.getName(), false );
                        String mime = MimeTypes.getMimeType( driveEntry.getName() );
                        // A non-blank file type from the metadata overrides the MIME type guessed
                        // from the name.
                        if( driveEntry.hasFeature( DriveEntry.META_DATA ) )
                        {
                            MetaData feature = driveEntry.getFeature( DriveEntry.META_DATA );
                            String mimeInformation = feature.getMetaData( com.inet.drive.api.feature.MetaData.FILETYPE );
                            if(mimeInformation != null && !mimeInformation.isBlank())
                            {
                                mime = mimeInformation;
                            }

                        }
                        AngularContentService.serveStaticContent( request, response, in, driveEntry.getLastModified(),
                                                                  mime, 0L );
                    }
                }
                catch( IOException e )
                {
                    // For a logged-in user, a read error is sent as an error event and the request
                    // returns normally. Without a user, the exception propagates.
                    @Nullable GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
                    if( currentUserAccountID == null )
                    {
                        throw e;
                    }
                    SessionRegistry.getInstance()
                                   .sendToUser( currentUserAccountID, DriveEventSender.ERROR, e.getMessage() );
                }
            }
            else if( driveEntry.hasFeature( Folder.class ) )
            {
                String name = EntryLabels.getEntryLabel( driveEntry );
                // The zip holds the folder's children, not the folder itself, and is named after
                // the entry label.
                writeZip( response, driveEntry.getFeature( Folder.class ).getChildren(), name + ".zip" );
            }
        }
        return null;
    }

    /**
     * Write the given children into the servlet output stream as zip.
     *
     * @param response the servlet response to write the zip content
     * @param children the children to put into the zip file
     * @param name the name of the zip as download
     * @throws IOException if the zip content could not be build or the content could not be written
     */
    public static void writeZip( HttpServletResponse response, List<DriveEntry> children, String name )
            throws IOException
    {
        ServletUtils.setContentDisposition( response, name, false );
        response.setContentType( "application/zip" );
        // Closing the zip stream writes the zip directory and also closes the response output
        // stream.
        try (ZipOutputStream zout = new ZipOutputStream( response.getOutputStream() ))
        {
            writeEntries( children, "", zout );
        }
    }

    /**
     * Write the children recursive into the servlet output stream as zip.
     *
     * @param children the children to put into the zip file
     * @param parent the parent file path
     * @param zout the zip output stream to write into
     * @throws IOException if the zip content could not be build or the content could not be written
     */
    private static void writeEntries( List<DriveEntry> children, String parent, ZipOutputStream zout )
            throws IOException
    {
        // Names are made unique per folder level only. Each recursion starts with a fresh map and
        // set.
        Map<@Nonnull String, Integer> nameSubstitutionMap = new HashMap<>();
        Set<String> duplicateNamesSet = new HashSet<>();
        for( DriveEntry entry : children )
        {
            String entryName = entry.getName();
            // First pass: names that already carry a "(n)" suffix are collected so generated names
            // never reuse them.
            if( duplicateSuffixPattern.matcher( entryName ).find() )
            {
                duplicateNamesSet.add( entryName );
            }
        }
        for( DriveEntry entry : children )
        {
            String name = uniqueEntryName( nameSubstitutionMap, entry.getName(), duplicateNamesSet );

            String entryName = parent + name;
            if( entry.hasFeature( Content.class ) )
            {
                // An entry with both content and children is written twice: as a file named
                // entryName and as a directory named entryName plus "/".
                try (InputStream in = entry.getFeature( Content.class ).getInputStream())
                {
                    zout.putNextEntry( new ZipEntry( entryName ) );
                    IOFunctions.copyData( in, zout );
                    zout.closeEntry();
                }
            }
            if( entry.hasFeature( Folder.class ) )
            {
                // Zip directory entries end in "/", and the children's paths are prefixed with it.
                String folderName = entryName + "/";
                zout.putNextEntry( new ZipEntry( folderName ) );
                writeEntries( entry.getFeature( Folder.class ).getChildren(), folderName, zout );
                zout.closeEntry();
            }
        }
    }

    /**
     * The first occurrence of a name keeps it and records counter 1. Later occurrences get " (n)"
     * before an extension with at least two characters after the dot. Three "a.txt" give "a.txt",
     * "a (2).txt", "a (3).txt". "x.c" and ".bashrc" have no such extension and become "x.c (2)"
     * and ".bashrc (2)". A generated name already in duplicatesNamesSet is skipped, so with a real
     * "a (2).txt" present, the second "a.txt" becomes "a (3).txt".
     */
    private static String uniqueEntryName( Map<@Nonnull String, Integer> nameSubstitutionMap, String entryName,
                                           Set<String> duplicatesNamesSet )
    {
        if( nameSubstitutionMap.containsKey( entryName ) )
        {
            int counter;
            String originalName = entryName;
            do
            {
                counter = nameSubstitutionMap.get( originalName ) + 1;
                nameSubstitutionMap.put( originalName, counter );
                int dotIndex = originalName.lastIndexOf( '.' );
                if( dotIndex > 0 && dotIndex < originalName.length() - 2 )
                {
                    entryName = originalName.substring( 0, dotIndex ) + " (" + counter
                            + ")" + originalName.substring( dotIndex );
                }
                else
                {
                    entryName = originalName + " (" + counter + ")";
                }
            }
            while( duplicatesNamesSet.contains( entryName ) );
            nameSubstitutionMap.put( originalName, counter );
        }
        else
        {
            nameSubstitutionMap.put( entryName, 1 );
        }
        return entryName;
    }

    /**
     * Register the given request so we have an id to download the entries.
     *
     * @param req the download request
     * @return the id of the download
     */
    static String registerRequest( MultipleEntriesRequest req )
    {
        // Ids are "download_" plus a new GUID, regenerated until unused so an existing pending
        // request is never replaced.
        String id = "download_" + GUID.generateNew();
        while( pendingRequests.containsKey( id ) )
        {
            id = "download_" + GUID.generateNew();
        }
        pendingRequests.put( id, req );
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

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void input )
            throws IOException
    {
        return serveDownload( request, response, input );
    }
}
