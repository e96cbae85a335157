/*
 * Wraps the Content of an entry reached through a mount, so that each read or write first checks
 * the linked entry's permissions and then runs against the delegate content as the mount
 * description's user. Reads (getInputStream, getSize) need read access and open a UserAccountScope
 * for that user. Writes (setInputStream, getOutputStream) need editor access and run through
 * LinkUtils.runAsUser. For providers other than "PERSISTENCE_PROVIDER", a finished write logs a
 * Replace event for standalone links that had content before. It then notifies observers of a
 * content and thumbnail change on the origin entry found by resolveOriginEntry.
 */
package com.inet.drive.server.linked;

import com.inet.drive.DrivePlugin;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.UploadListener;
import com.inet.drive.api.mount.MountDescription;
import com.inet.drive.server.eventlog.DriveEventType;
import com.inet.error.ErrorCode;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Content handler for the given linked entry
 */
public class LinkedContent implements Content
{

    /**
     * The linked entry this content belongs to
     */
    @Nonnull
    final LinkedDriveEntry                linkedEntry;

    /**
     * The mountDescription
     */
    @Nonnull
    private final MountDescription mountDescription;

    /**
     * the original content this one links to
     */
    @Nonnull
    private final Content          content;

    /**
     * @return get the delegate content
     */
    public @Nonnull
    Content getContentDelegate()
    {
        return content;
    }

    /**
     * The standard Constructor
     *
     * @param linkedEntry The linked entry this content belongs to
     * @param mountDescription The mountDescription
     * @param content The original content this one links to
     */
    public LinkedContent( @Nonnull LinkedDriveEntry linkedEntry, @Nonnull MountDescription mountDescription,
                          @Nonnull Content content )
    {
        this.linkedEntry = linkedEntry;
        this.mountDescription = mountDescription;
        this.content = content;
    }

    @Override
    @SuppressWarnings( "resource" )
    public @Nullable InputStream getInputStream()
    {
        // Throws AccessDeniedException before the delegate is touched when the user lacks read
        // access on the link.
        linkedEntry.checkReadAccess();
        InputStream inputStream;
        // The scope covers only the opening of the stream; reads on the returned stream happen
        // after the scope has been closed again.
        try (UserAccountScope accountScope = UserAccountScope.create( mountDescription.getUserID() ))
        {
            try
            {
                inputStream = getContentDelegate().getInputStream();
            }
            catch( Exception e )
            {
                ErrorCode.throwAny( e );
                // Reached only if ErrorCode.throwAny returns normally, in which case the caller
                // gets no stream.
                return null;
            }
        }
        return inputStream;
    }

    @SuppressWarnings( "resource" )
    @Override
    public void setInputStream( @Nonnull InputStream inputStream, @Nullable UploadListener listener )
        throws DriveOperationConflictException
    {
        // The non-throwing variant is used so that missing editor rights surface as a
        // writeProtected conflict below rather than as AccessDeniedException.
        if( linkedEntry.hasEditorAccess( false ) )
        {
            // The size must be taken before the write replaces the content. Because getSize
            // performs a throwing read check, a user with editor but no read access fails here
            // with AccessDeniedException.
            boolean hadContent = getSize() != 0;
            LinkUtils.runAsUser( linkedEntry.getID(), mountDescription, () -> {
                // Persistence-backed mounts only forward the upload: the stream is not closed here
                // and no event or observer notification is issued.
                if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) )
                {
                    getContentDelegate().setInputStream( inputStream, listener );
                }
                else
                {
                    try
                    {
                        getContentDelegate().setInputStream( inputStream, listener );
                    }
                    finally
                    {
                        // Closing happens in finally so the stream is released even when the
                        // delegate throws; a close failure is only logged at debug level so it
                        // cannot hide the delegate's outcome.
                        try
                        {
                            inputStream.close();
                        }
                        catch( IOException exception )
                        {
                            DrivePlugin.LOGGER.debug( "Could not close input stream", exception );
                        }
                    }
                    // Uploading into an entry whose size was 0, for example a freshly created
                    // empty file, logs no Replace event.
                    if( hadContent && LinkUtils.isStandaloneLink( linkedEntry ) )
                    {
                        DriveEventType.Replace.logEntry( linkedEntry );
                    }

                    linkedEntry.notifyObservers( DriveObserver.EventType.CONTENT_CHANGE, linkedEntry.resolveOriginEntry( linkedEntry ) );
                    linkedEntry.notifyObservers( DriveObserver.EventType.THUMBNAIL, new DriveObserver.EventType.ThumbnailEvent( linkedEntry.resolveOriginEntry( linkedEntry ), null ) );
                }
                // The callable has to return a value for runAsUser; the write itself has no
                // result.
                return null;
            } );
        }
        else
        {
            // The conflict names the linked entry's ID, not the delegate's.
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                new DriveOperationConflictException.SingleEntryConflict( linkedEntry.getID(),
                                                                                                         DriveOperationConflictException.CONFLICT.writeProtected ) );
        }

    }

    @SuppressWarnings( "resource" )
    @Override
    public @Nonnull
    OutputStream getOutputStream() throws DriveOperationConflictException
    {
        if( linkedEntry.hasEditorAccess( false ) )
        {
            // Captured when the stream is requested, not when it is closed, so the Replace
            // decision reflects the state before writing started.
            boolean hadContent = getSize() != 0;
            return LinkUtils.runAsUser( linkedEntry.getID(), mountDescription, () -> {
                // The delegate stream is opened inside the mount user's context; later writes on
                // it run in whatever context the caller has.
                OutputStream outputStream = getContentDelegate().getOutputStream();
                if( "PERSISTENCE_PROVIDER".equals( mountDescription.getProvider() ) )
                {
                    return outputStream;	
                }
                else
                {
                    // Writes and flushes are forwarded unchanged; the wrapper exists only so that
                    // events fire when the caller closes the stream.
                    return new OutputStream() {
                        @Override
                        public void write( int b ) throws IOException
                        {
                            outputStream.write( b );
                        }
    
                        @Override
                        public void write( byte b[] ) throws IOException
                        {
                            outputStream.write( b );
                        }
                        
                        @Override
                        public void write( byte b[], int off, int len ) throws IOException
                        {
                            outputStream.write( b, off, len );
                        }

                        @Override
                        public void flush() throws IOException
                        {
                            outputStream.flush();
                        }
    
                        @Override
                        public void close() throws IOException
                        {
                            // The delegate is closed first so observers see the committed content;
                            // if closing throws, neither the event nor the notifications happen.
                            outputStream.close();
                            if( hadContent && LinkUtils.isStandaloneLink( linkedEntry ) )
                            {
                                DriveEventType.Replace.logEntry( linkedEntry );
                            }
                            linkedEntry.notifyObservers( DriveObserver.EventType.CONTENT_CHANGE, linkedEntry.resolveOriginEntry( linkedEntry ) );
                            linkedEntry.notifyObservers( DriveObserver.EventType.THUMBNAIL, new DriveObserver.EventType.ThumbnailEvent( linkedEntry.resolveOriginEntry( linkedEntry ), null ) );
                        }
                    };
                    
                }
            } );
        }
        else
        {
            throw DriveOperationConflictException.createSingleConflictException( false,
                                                                                new DriveOperationConflictException.SingleEntryConflict( linkedEntry.getID(),
                                                                                                         DriveOperationConflictException.CONFLICT.writeProtected ) );
        }
    }

    @Override
    @SuppressWarnings( "resource" )
    public long getSize()
    {
        // Size is only disclosed to users with read access on the link, and is read as the mount
        // description's user.
        linkedEntry.checkReadAccess();
        try (UserAccountScope accountScope = UserAccountScope.create( mountDescription.getUserID() ))
        {
            return getContentDelegate().getSize();
        }
    }

}
