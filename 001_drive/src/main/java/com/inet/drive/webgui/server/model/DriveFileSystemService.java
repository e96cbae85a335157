/*
 * Exposes the drive to a generic file chooser: it lists roots and folder contents, looks up single
 * files, folders and parents, builds previews and icons, and returns a stream that saves into the
 * drive. Incoming paths may carry a case-insensitive "drive:" or "repo:" prefix followed by a
 * URL-encoded path. normalizePath strips and decodes that prefix, then forces a leading slash and
 * maps "/~/" to "/Home/". resolveFolder is shared by listing, parent and folder lookup.
 * createFSFile builds the FSFile objects returned by every lookup and listing method, so each
 * carries a "drive:" URL-encoded path and a Base64 ID. Lookups check the drive permission first
 * and answer null or an empty list when it is missing.
 */
package com.inet.drive.webgui.server.model;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DrivePermission;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.Mount;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.handler.FolderImageMethod;
import com.inet.drive.webgui.server.utils.DriveEntryHelper;
import com.inet.drive.webgui.server.utils.EntryLabels;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.filechooser.FSFile;
import com.inet.remote.gui.angular.filechooser.FSPreview;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Implementation of {@link FileSystemService} for the drive
 */
public class DriveFileSystemService implements FileSystemService
{
    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "drive";
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public List<@Nonnull FSFile> getRoots()
    {
        // Without a valid license no roots are offered, and the chooser gets null rather than an
        // empty list.
        if( !DriveUtils.hasValidLicense() )
        {
            return null;
        }
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
        {
            return null;
        }
        List<FSFile> files = new ArrayList<>();
        @Nonnull
        Map<Drive.ROOT_TYPES, List<DriveEntry>> roots = Drive.getInstance().getRoots();
        // Roots are grouped by type in the enum's declaration order. Within each type they are
        // ordered by lower-cased name, with the ID as tie-breaker, so equal names still sort in a
        // fixed order.
        for( Drive.ROOT_TYPES type : Drive.ROOT_TYPES.values() )
        {
            List<DriveEntry> entrys = roots.get( type );
            if( entrys != null )
            {
                // The list is copied before sorting, so the lists held in the roots map stay in
                // their own order.
                List<DriveEntry> sortedEntrys = new ArrayList<>( entrys );
                sortedEntrys.sort( Comparator.<DriveEntry, String> comparing( e -> e.getName().toLowerCase() )
                                       .thenComparing( DriveEntry::getID ) );
                for( DriveEntry entry : sortedEntrys )
                {
                    // Roots of type DRIVE always get "/" as their folder path; every other root
                    // uses its own entry path.
                    files.add( createFSFile( type == Drive.ROOT_TYPES.DRIVE ? "/" : entry.getPath(), entry ) );
                }
            }
        }
        return files;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "URL is generated and refers to image resources in the archive.")
    @Override
    public byte[] getFileImage( @Nonnull String iconid )
    {
        InputStream in = null;
        try
        {
            // The icon is resolved at size 32. A null URL means no image exists, and the caller
            // gets an empty array rather than null.
            URL resolvedUrl = FolderImageMethod.resolveImageURL( 32, iconid );
            if( resolvedUrl == null )
            {
                return new byte[0];
            }
            in = resolvedUrl.openStream();
            return IOFunctions.readBytes( in );
        }
        catch( IOException e )
        {
            // Read failures are only logged at debug level, and control falls through to the empty
            // array at the end.
            DrivePlugin.LOGGER.debug( e );
        }
        finally
        {
            // The stream is closed whether the read succeeded or not, and any error on close is
            // ignored.
            try
            {
                if( in != null )
                {
                    in.close();
                }
            }
            catch( IOException e )
            {
                // ignore
            }
        }
        return new byte[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FSFile> getFileSystemFiles( @Nonnull String folderpath, boolean directoryOnly )
    {
        DriveEntry entry = resolveFolder( folderpath );
        List<FSFile> result = new ArrayList<>();
        // A null folder means the permission was missing or the path could not be resolved at all;
        // both give an empty listing.
        if( entry == null )
        {
            return result;
        }
        @Nonnull
        List<DriveEntry> children = entry.executeFeatureNN( Folder.class, Folder::getChildren, ArrayList::new );
        // Children are ordered by type priority, then name, last modification and ID, as
        // implemented in EntryComparator.
        children.sort( new EntryComparator() );
        for( DriveEntry child : children )
        {
            // With directoryOnly set, only entries that have the Folder feature are kept.
            if( directoryOnly && !child.hasFeature( Folder.class ) )
            {
                continue;
            }
            FSFile file = createFSFile( getEntryPath( child ), child );
            result.add( file );
        }
        return result;
    }

    /**
     * Any exception from the first getPath call, for example when the current user may not read
     * the path, triggers a retry inside a privileged scope. The scope is closed by
     * try-with-resources, and an exception from the retry propagates to the caller.
     */
    @Nonnull
    private String getEntryPath( @Nonnull DriveEntry entry )
    {
        String entryRoot;
        try
        {
            entryRoot = entry.getPath();
        }
        catch( Exception ignore )
        {
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                entryRoot = entry.getPath();
            }
        }
        return entryRoot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FSFile getFile( @Nonnull String path )
    {
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
        {
            return null;
        }
        // The path is resolved exactly as given, without normalizePath, so a "drive:" prefix is
        // not stripped here.
        DriveEntry entry = DriveHolder.getDrive().resolve( path );
        if( entry == null )
        {
            return null;
        }
        return createFSFile( entry.getPath(), entry );
    }

    @Nonnull
    private FSFile createFSFile( String folder, DriveEntry entry )
    {
        // The ID is Base64-encoded from its UTF-8 bytes; for example, the ID "Drive" becomes
        // "RHJpdmU=".
        String id = new String( Base64.getEncoder().encode( entry.getID().getBytes( StandardCharsets.UTF_8 ) ), StandardCharsets.UTF_8 );
        String path = "drive:" + EncodingFunctions.encodeUrlPath( folder );
        DriveGuiEntry.EntryType type = DriveGuiEntry.EntryType.fromEntry( entry );
        String groupKey = type.name();
        String name = EntryLabels.getEntryLabel( entry );
        // For content entries the group key becomes the text after the last dot of the label.
        // "report.pdf" gives "pdf", "a.tar.gz" gives "gz", and a label without a dot keeps the
        // type name.
        if( type == DriveGuiEntry.EntryType.CONTENT )
        {
            int index = name.lastIndexOf( '.' );
            if( index >= 0 )
            {
                groupKey = name.substring( index + 1 );
            }
        }
        // Mount entries that really have the Mount feature are grouped by their mount key instead
        // of the type name.
        if( type == DriveGuiEntry.EntryType.MOUNT && entry.hasFeature( Mount.class ) )
        {
            groupKey = DriveEntryHelper.getMountKey( entry );
        }
        // hasChildren only says the entry is a folder. An empty folder is still reported as having
        // children.
        boolean hasChildren = entry.hasFeature( Folder.class );
        return new FSFile( "drive", path, name, id, groupKey, hasChildren, false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FSFile getParent( @Nonnull String path )
    {
        DriveEntry entry = resolveFolder( path );
        if( entry == null )
        {
            return null;
        }
        // For a path naming a non-folder, resolveFolder has already stepped up to its folder, so
        // the result is that folder's parent.
        DriveEntry parent = entry.getParent();
        return parent != null ? createFSFile( getEntryPath( parent ), parent ) : null;
    }

    /**
     * Resolve the path to a folder entry. If the path can not be resolved, the part up to the last '/' is tried.
     * A resolved entry that is not a folder is replaced by its parent.
     *
     * @param path the path to resolve
     * @return the folder entry, or null if nothing could be resolved
     */
    private DriveEntry resolveFolder( @Nonnull String path )
    {
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
        {
            return null;
        }
        // Paths are normalized first, so prefixed, relative and "~" forms all resolve the same
        // way.
        path = normalizePath( "", path );
        DriveEntry entry = DriveHolder.getDrive().resolve( path );
        if( entry == null )
        {
            // When a path such as "/Home/docs/a.txt" cannot be resolved, one retry uses
            // "/Home/docs/". A path already ending in "/" gets no retry.
            if( !path.endsWith( "/" ) )
            {
                int index = path.lastIndexOf( '/' );
                if( index >= 0 )
                {
                    path = path.substring( 0, index + 1 );
                    entry = DriveHolder.getDrive().resolve( path );
                }
            }
            if( entry == null )
            {
                return null;
            }
        }
        // A resolved non-folder is replaced by its parent, which is null for an entry without a
        // parent.
        if( !entry.hasFeature( Folder.class ) )
        {
            entry = entry.getParent();
        }
        return entry;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FSFile getFolder( @Nonnull String folderpath )
    {
        DriveEntry entry = resolveFolder( folderpath );
        return entry != null ? createFSFile( getEntryPath( entry ), entry ) : null;
    }

    /**
     * Sorts entries by type priority, name, last modification and ID.
     */
    private static class EntryComparator implements Comparator
    {

        /**
         * The collator uses the client locale of the thread that creates the comparator. PRIMARY
         * strength makes case and accent differences compare equal.
         */
        private Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );

        EntryComparator()
        {
            this.collator.setStrength( Collator.PRIMARY );
        }

        @Override
        public int compare( Object o1, Object o2 )
        {
            return compareEntries( (DriveEntry)o1, (DriveEntry)o2 );
        }

        int compareEntries( DriveEntry o1, DriveEntry o2 )
        {
            int compare = Integer.compare( DriveGuiEntry.EntryType.fromEntry( o1 ).getActionPriority(),
                                           DriveGuiEntry.EntryType.fromEntry( o2 ).getActionPriority() );
            if( compare != 0 )
            {
                return compare;
            }
            // Names are upper-cased before collation, and the collator then ignores case and
            // accents.
            compare = this.collator.compare( o1.getName().toUpperCase(), o2.getName().toUpperCase() );
            if( compare != 0 )
            {
                return compare;
            }
            // When reading the modification time is denied, that step is skipped and the ID
            // decides the order.
            try
            {
                compare = Long.compare( o1.getLastModified(), o2.getLastModified() );
                if( compare != 0 )
                {
                    return compare;
                }
            }
            catch( AccessDeniedException e )
            {
                // ignore
            }
            // The ID is the final tie-breaker, so two distinct entries compare as equal only if
            // their IDs match.
            return o1.getID().compareTo( o2.getID() );
        }
    }

    @Nonnull
    private String normalizeRootPrefix( @Nullable String path )
    {
        // A null path means the drive root.
        if( path == null )
        {
            path = "/";
        }
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        // After the leading slash has been added, "~/docs" becomes "/~/docs" and then
        // "/Home/docs"; substring(2) keeps "/docs". A bare "/~" is left unchanged.
        if( path.startsWith( "/~/" ) )
        {
            path = "/Home" + path.substring( 2 );
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String normalizePath( @Nullable String folderContext, @Nonnull String folderpath )
    {
        // The prefix is matched case-insensitively, and 6 is the length of "drive:". For example,
        // "DRIVE:Home/x" is cut to "Home/x" before decoding.
        if( folderpath.toLowerCase().startsWith( getExtensionName().toLowerCase() + ":" ) )
        {
            folderpath = folderpath.substring( 6 );
            // decode the URL encoded path
            folderpath = EncodingFunctions.decodeUrlPath( folderpath );
        }
        // "repo:" is handled the same way, and its length is 5. It is checked after "drive:", so a
        // path carrying both prefixes loses both.
        if( folderpath.toLowerCase().startsWith( "repo:" ) )
        {
            folderpath = folderpath.substring( 5 );
            // decode the URL encoded path
            folderpath = EncodingFunctions.decodeUrlPath( folderpath );
        }
        return normalizeRootPrefix( folderpath );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isResponsible( @Nonnull String path )
    {
        // These are the same two prefixes that normalizePath strips, also matched
        // case-insensitively.
        if( path.toLowerCase().startsWith( getExtensionName().toLowerCase() + ":" ) )
        {
            return true;
        }
        if( path.toLowerCase().startsWith( "repo:" ) )
        {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public Permission getRequiredPermission()
    {
        return DrivePermission.DRIVE_PERMISSION;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public OutputStream getOutputStream( URL saveurl ) throws IOException, AccessDeniedException, IllegalArgumentException
    {
        // Unlike the lookups, a missing permission here throws instead of returning null.
        if( !SystemPermissionChecker.checkAccess( getRequiredPermission() ) )
        {
            throw new AccessDeniedException( getRequiredPermission() );
        }
        // The save URL is normalized once and captured by the stream below.
        @Nonnull
        String path = normalizePath( null, saveurl.toString() );
        // Written bytes are buffered by DiskBufferedOutputStream, and the drive entry is created
        // or replaced only when close is called. The super.close call in the finally block runs
        // even if createOrReplace throws.
        return new DiskBufferedOutputStream()
        {
            @Override
            public void close() throws IOException
            {
                try
                {
                    Drive.getInstance().createOrReplace( path, getInputStream() );
                }
                finally
                {
                    super.close();
                }
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public FSPreview getPreviewData( @Nonnull String path )
    {
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
        {
            return null;
        }
        // The path is resolved raw here as well, without normalization.
        DriveEntry entry = DriveHolder.getDrive().resolve( path );
        if( entry == null )
        {
            return null;
        }
        String folderpath = null;
        DriveEntry parentEntry = entry.getParent();
        // The folder path stays null for an entry without a parent. Otherwise it uses the same
        // "drive:" encoded form as createFSFile.
        if( parentEntry != null )
        {
            folderpath = "drive:" + EncodingFunctions.encodeUrlPath( parentEntry.getPath() );
        }
        String mimeType = MimeTypes.getMimeType( entry.getName() );
        String dataThumbnail = null;
        long size = 0;
        // The size stays 0 for entries without the Content feature, such as folders.
        Content content = entry.getFeature( Content.class );
        if( content != null )
        {
            size = content.getSize();
        }
        if( entry.hasFeature( Thumbnail.class ) )
        {
            Thumbnail thumb = entry.getFeature( Thumbnail.class );
            if( thumb != null )
            {
                // A timestamp greater than zero is required before the 512-pixel thumbnail is
                // read.
                long thumbTimestamp = thumb.getThumbnailTimestamp( Thumbnail.Size.px512 );
                if( thumbTimestamp > 0 )
                {
                    InputStream in = null;
                    try
                    {
                        in = thumb.getThumbnail( Thumbnail.Size.px512 );
                        // WILL_RENDER_ASYNC is a marker meaning the thumbnail is not ready yet. It
                        // is neither read nor closed, and the preview then has no image.
                        if( in != null && in != Thumbnail.WILL_RENDER_ASYNC )
                        {
                            byte[] data = IOFunctions.readBytes( in );
                            if( data != null && data.length > 0 )
                            {
                                // The bytes are embedded as a data URL labeled with the MIME type
                                // derived from the entry's name.
                                dataThumbnail = IOFunctions.getDataUrlString( mimeType, data );
                            }
                        }
                    }
                    catch( IOException e )
                    {
                        // ignore
                    }
                    finally
                    {
                        // Only a real stream is closed, so the shared WILL_RENDER_ASYNC marker is
                        // left alone.
                        if( in != null && in != Thumbnail.WILL_RENDER_ASYNC )
                        {
                            try
                            {
                                in.close();
                            }
                            catch( IOException e )
                            {
                                // ignore
                            }
                        }
                    }
                }
            }
        }
        return new FSPreview( EntryLabels.getEntryLabel( entry ), folderpath, entry.getLastModified(), size, dataThumbnail );
    }
}
