// Stand-in for the host platform: the persistence, a tree of '/'-separated paths stored on disk under
// <data dir>/persistence (setting drive.data.dir). Every node can hold a byte value and children; a node is a
// folder, its value is the file "#value" in it (segment names that start with '#' are %-encoded, so they never
// clash). Also named read/write locks over arbitrary string keys, events to PersistenceListeners, and the event
// log files (<data dir>/eventlog/<name>.log).
package com.inet.persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.HostSettings;
import com.inet.error.ErrorCode;
import com.inet.logging.LogManager;
import com.inet.thread.ServerLock;

/**
 * The persistence of the host.
 */
public class Persistence
{
    private static volatile Persistence                    instance;

    private final Path                                     root;

    private final Path                                     eventLogDir;

    /** Guards changes of the folder structure (create, delete, prune). */
    final Object                                           structureLock = new Object();

    private final Map<String, KeyLock>                     locks         = new HashMap<>();

    private final List<PersistenceListener<?>>             listeners     = new CopyOnWriteArrayList<>();

    private final ConcurrentHashMap<String, EventLogPersistence> eventLogs = new ConcurrentHashMap<>();

    /**
     * Creates a persistence in a folder.
     * @param root the folder of the tree
     * @param eventLogDir the folder of the event logs
     */
    protected Persistence( @Nonnull Path root, @Nonnull Path eventLogDir )
    {
        this.root = root;
        this.eventLogDir = eventLogDir;
    }

    /**
     * @return the persistence of the host (also while the host runs in recovery mode)
     */
    @Nonnull
    public static Persistence getRecoveryEnabledInstance()
    {
        Persistence result = instance;
        if( result == null )
        {
            synchronized( Persistence.class )
            {
                result = instance;
                if( result == null )
                {
                    Path dataDir = HostSettings.dataDir();
                    instance = result = new Persistence( dataDir.resolve( "persistence" ), dataDir.resolve( "eventlog" ) );
                }
            }
        }
        return result;
    }

    /**
     * @return the persistence of the host; the same as getRecoveryEnabledInstance()
     */
    @Nonnull
    public static Persistence getInstance()
    {
        return getRecoveryEnabledInstance();
    }

    /**
     * Drops the shared instance, so that the next call reads the data folder setting again (for tests and restarts).
     */
    public static void reset()
    {
        synchronized( Persistence.class )
        {
            instance = null;
        }
    }

    /**
     * @return the folder of the tree on disk
     */
    @Nonnull
    public Path getRootFolder()
    {
        return root;
    }

    /**
     * Returns the entry of a path. Nothing is created until a value is written.
     * @param path '/'-separated path; empty segments are ignored
     * @return the entry, never null
     */
    @Nonnull
    public PersistenceEntry resolve( @Nonnull String path )
    {
        return new PersistenceEntry( this, normalize( path ) );
    }

    /**
     * Normalizes a path to "/a/b" ("/" for the root).
     */
    static String normalize( String path )
    {
        StringBuilder builder = new StringBuilder();
        for( String segment : path.split( "/" ) )
        {
            if( !segment.isEmpty() )
            {
                builder.append( '/' ).append( segment );
            }
        }
        return builder.length() == 0 ? "/" : builder.toString();
    }

    /**
     * Returns the folder on disk of a normalized path.
     */
    Path folderOf( String normalizedPath )
    {
        Path folder = root;
        for( String segment : normalizedPath.split( "/" ) )
        {
            if( !segment.isEmpty() )
            {
                folder = folder.resolve( encodeSegment( segment ) );
            }
        }
        return folder;
    }

    /**
     * @return the folder for files being written
     */
    Path tempFolder() throws IOException
    {
        Path tmp = root.resolve( "#tmp" );
        synchronized( structureLock )
        {
            Files.createDirectories( tmp );
        }
        return tmp;
    }

    static String encodeSegment( String segment )
    {
        if( segment.equals( "." ) )
        {
            return "%2E";
        }
        if( segment.equals( ".." ) )
        {
            return "%2E%2E";
        }
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < segment.length(); i++ )
        {
            char c = segment.charAt( i );
            if( c < 0x20 || c == 0x7f || "%\\:*?\"<>|".indexOf( c ) >= 0 || (i == 0 && c == '#') )
            {
                builder.append( '%' ).append( String.format( "%02X", (int)c ) );
            }
            else
            {
                builder.append( c );
            }
        }
        return builder.toString();
    }

    static String decodeSegment( String name )
    {
        if( name.indexOf( '%' ) < 0 )
        {
            return name;
        }
        StringBuilder builder = new StringBuilder();
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            if( c == '%' && i + 2 < name.length() )
            {
                builder.append( (char)Integer.parseInt( name.substring( i + 1, i + 3 ), 16 ) );
                i += 2;
            }
            else
            {
                builder.append( c );
            }
        }
        return builder.toString();
    }

    /**
     * Waits for the read lock of a key; throws a TimeoutException if it is not free in time. Read locks of one key can be held by many threads; the locks are
     * reentrant per thread, and a thread that holds the write lock also gets the read lock.
     * The TimeoutException is thrown without being declared (callers use these locks both with and without
     * catching it).
     * @param key any string, e.g. a path
     * @param timeoutMillis the longest wait in milliseconds
     * @return the held lock, released by close()
     */
    @Nonnull
    public ServerLock getReadLock( @Nonnull String key, long timeoutMillis )
    {
        return acquireOrThrow( key, false, timeoutMillis );
    }

    /**
     * Waits for the write lock of a key (exclusive, reentrant per thread).
     * Throws a TimeoutException (undeclared, like getReadLock) if the lock is not free in time.
     * @param key any string, e.g. a path
     * @param timeoutMillis the longest wait in milliseconds
     * @return the held lock, released by close()
     */
    @Nonnull
    public ServerLock getWriteLock( @Nonnull String key, long timeoutMillis )
    {
        return acquireOrThrow( key, true, timeoutMillis );
    }

    private ServerLock acquireOrThrow( String key, boolean write, long timeoutMillis )
    {
        try
        {
            return acquire( key, write, timeoutMillis, true );
        }
        catch( TimeoutException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Takes the read lock of a key if it is free now.
     * @param key any string
     * @return the held lock, or null if it is busy
     */
    @Nullable
    public ServerLock tryReadLock( @Nonnull String key )
    {
        try
        {
            return acquire( key, false, 0, false );
        }
        catch( TimeoutException e )
        {
            return null;
        }
    }

    /**
     * Takes the write lock of a key if it is free now.
     * @param key any string
     * @return the held lock, or null if it is busy
     */
    @Nullable
    public ServerLock tryWriteLock( @Nonnull String key )
    {
        try
        {
            return acquire( key, true, 0, false );
        }
        catch( TimeoutException e )
        {
            return null;
        }
    }

    private ServerLock acquire( String key, boolean write, long timeoutMillis, boolean wait ) throws TimeoutException
    {
        String normalizedKey = key.indexOf( '/' ) >= 0 ? normalize( key ) : key;
        KeyLock keyLock;
        synchronized( locks )
        {
            keyLock = locks.computeIfAbsent( normalizedKey, KeyLock::new );
            keyLock.users++;
        }
        Lock lock = write ? keyLock.rw.writeLock() : keyLock.rw.readLock();
        boolean locked = false;
        try
        {
            locked = wait ? lock.tryLock( Math.max( 0, timeoutMillis ), TimeUnit.MILLISECONDS ) : lock.tryLock();
        }
        catch( InterruptedException e )
        {
            Thread.currentThread().interrupt();
        }
        if( !locked )
        {
            release( keyLock );
            throw new TimeoutException( "Lock not available: " + key );
        }
        return new ServerLock()
        {
            private boolean closed;

            @Override
            public synchronized void close()
            {
                if( !closed )
                {
                    closed = true;
                    lock.unlock();
                    release( keyLock );
                }
            }
        };
    }

    private void release( KeyLock keyLock )
    {
        synchronized( locks )
        {
            if( --keyLock.users == 0 )
            {
                locks.remove( keyLock.key );
            }
        }
    }

    /**
     * Registers a listener for the events sent with sendEvent.
     * @param listener the listener
     */
    public void registerListener( @Nonnull PersistenceListener<?> listener )
    {
        listeners.add( listener );
    }

    /**
     * Removes a listener.
     * @param listener the listener
     */
    public void unregisterListener( PersistenceListener<?> listener )
    {
        listeners.remove( listener );
    }

    /**
     * Sends an event to all registered listeners (this host has a single node, so the sender's own listeners get
     * it too). Delivered on the calling thread; errors of listeners are logged.
     * @param event the event
     */
    public void sendEvent( @Nonnull Object event )
    {
        for( PersistenceListener<?> listener : listeners )
        {
            try
            {
                listener.eventReceived( event );
            }
            catch( Throwable th )
            {
                LogManager.getApplicationLogger().error( th );
            }
        }
    }

    /**
     * Returns the storage of a named event log.
     * @param name the name of the event log
     * @return the storage
     */
    @Nonnull
    public EventLogPersistence getEventLogPersistence( @Nonnull String name )
    {
        return eventLogs.computeIfAbsent( name, n -> new EventLogPersistence( eventLogDir.resolve( encodeSegment( n ) + ".log" ) ) );
    }

    /**
     * Deletes empty folders from a folder upwards (not the root).
     */
    void prune( Path folder )
    {
        synchronized( structureLock )
        {
            while( folder != null && folder.startsWith( root ) && !folder.equals( root ) )
            {
                try
                {
                    Files.delete( folder ); // fails if not empty
                }
                catch( IOException e )
                {
                    return;
                }
                folder = folder.getParent();
            }
        }
    }

    static UncheckedIOException unchecked( IOException e )
    {
        return new UncheckedIOException( e );
    }

    /**
     * The lock of one key.
     */
    private static final class KeyLock
    {
        private final String                 key;

        private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();

        private int                          users;

        private KeyLock( String key )
        {
            this.key = key;
        }
    }

    /**
     * For listing: the children names of a folder.
     */
    List<String> childNames( Path folder )
    {
        List<String> names = new ArrayList<>();
        try( var stream = Files.newDirectoryStream( folder ) )
        {
            for( Path child : stream )
            {
                String fileName = child.getFileName().toString();
                if( !fileName.startsWith( "#" ) && Files.isDirectory( child ) )
                {
                    names.add( decodeSegment( fileName ) );
                }
            }
        }
        catch( IOException e )
        {
            // no folder: no children
        }
        names.sort( null );
        return names;
    }
}
