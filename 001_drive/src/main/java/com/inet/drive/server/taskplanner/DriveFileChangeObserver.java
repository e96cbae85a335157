package com.inet.drive.server.taskplanner;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveObserver;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.lib.util.EncodingFunctions;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An observer that collects all changes in a specific directory.
 */
public class DriveFileChangeObserver implements FileChangeObserver
{

    /** Period of time to wait after the last change for notify. */
    private static int                       quietMillis = 5000;

    /** All changes and additions under this path are monitored. */
    @Nonnull
    private final String                     watchedPath;

    /** Should we only look at folders (true) or files (false)? */
    private final boolean                    watchFolders;

    /** The drive observer. */
    @Nonnull
    private final DriveObserver              driveObserver;

    /** The ids of the tracked entries below the watched path. */
    @Nonnull
    private final Set<@Nonnull String>       changedIds  = new HashSet<>();

    /** The id of the folder when the observer starts (this resolves path modification). */
    @Nullable
    private String                           watchedId;

    /** The listener that runs after the quiet time. */
    @Nullable
    private Runnable                         changeListener;

    /** The timer executor. */
    private Timer                            timer;

    /** The last time a file was changed. */
    private long                             lastChangeTime = -1;

    /**
     * @param watchedPath the directory path to be monitored
     * @param forFolders true if only changes in folders should be detected, otherwise false
     */
    public DriveFileChangeObserver( @Nonnull String watchedPath, boolean forFolders )
    {
        // Decoded and stripped once, so that comparisons against
        // stripTrailingSlash(entry.getPath()) match. For example, "/Reports/" is stored as
        // "/Reports".
        this.watchedPath = stripTrailingSlash( EncodingFunctions.decodeUrlPath( watchedPath ) );
        this.watchFolders = forFolders;
        this.driveObserver = new DriveObserver() {
            @Override
            public boolean isValid()
            {
                // Valid only between start and stop, because stop nulls the listener.
                return changeListener != null;
            }

            @Override
            public <T> void changed( @Nonnull EventType<T> type, @Nonnull T data )
            {
                // we should run the change listener if there is a change in the directory or below (folders only)
                boolean addChange = false;

                // A new entry counts if it sits directly at the watched path with the right type.
                // In folder mode, anything created below that path also counts.
                if( type == EventType.CREATED )
                {
                    DriveEntry entry = (DriveEntry)data;
                    String entryPath = stripTrailingSlash( entry.getPath() );
                    if( watchedPath.equals( entryPath ) && matchesEntryType( entry ) )
                    {
                        changedIds.add( entry.getID() );
                        addChange = true;
                    }
                    else if( isUnderWatchedFolder( entryPath ) )
                    {
                        changedIds.add( entry.getID() );
                        addChange = true;
                    }

                }
                else if( type == EventType.MODIFIED )
                {
                    EventType.MetaDataChange modification = (EventType.MetaDataChange)data;
                    String id = modification.getID();
                    MetaKey<?> key = modification.getMetaKey();

                    if( isTrackedChange( id ) )
                    {
                        addChange = true;
                        if( key == MetaData.NAME )
                        {
                            // The watched entry itself (watchedId) was renamed, so the watched
                            // path no longer names it. It is dropped together with all its
                            // descendants.
                            if( Objects.equals( watchedId, id ) )
                            {
                                watchedId = null; // reset id, all other changes are applied to this id
                                changedIds.remove( id ); // might have been added as change, remove it again

                                if( watchFolders )
                                {
                                    // we must remove all children
                                    DriveEntry entry = Drive.getInstance().resolve( id );
                                    if( entry != null )
                                    {
                                        Folder folder = entry.getFeature( Folder.class );
                                        if( folder != null )
                                        {
                                            forEachChildId( folder, childId -> changedIds.remove( childId ) );
                                        }
                                    }
                                }
                            }
                            else
                            {
                                if( !watchFolders )
                                {
                                    // files are not in our observation path - this means the file was renamed
                                    changedIds.remove( id );
                                }
                            }
                        }
                        else if( key == MetaData.PATH )
                        {
                            if( Objects.equals( watchedId, id ) )
                            {
                                // here we know that the item itself was moved
                                watchedId = null; // reset id, all other changes are applied to this id
                                changedIds.remove( id ); // might have been added as change, remove it again
                                if( watchFolders )
                                {
                                    removeDescendantIds( id );
                                }
                            }
                            else if( !isUnderWatchedFolder( (String)modification.getNewValue() ) )
                            {
                                // file or folders were removed from the path
                                changedIds.remove( id );
                                removeDescendantIds( id );
                            }
                        }
                    }
                    else
                    {
                        if( key == MetaData.NAME )
                        {
                            String newName = (String)modification.getNewValue();
                            // A cheap suffix test before resolving. The resolved entry must then
                            // match the watched path exactly.
                            if( watchedPath.endsWith( newName ) )
                            {
                                // a name change to watched folder itself
                                DriveEntry entry = Drive.getInstance().resolve( id );
                                if( entry != null && matchesEntryType( entry ) && watchedPath.equals( stripTrailingSlash( entry.getPath() ) ) )
                                {
                                    changedIds.add( id );
                                    addChange = true;
                                }
                            }
                        }
                        else if( key == MetaData.PATH )
                        {
                            String newPath = (String)modification.getNewValue();
                            // The entry now sits exactly at the watched path.
                            if( watchedPath.equals( stripTrailingSlash( newPath ) ) )
                            {
                                // a new folder or file was added
                                DriveEntry entry = Drive.getInstance().resolve( id );
                                if( entry != null && matchesEntryType( entry ) )
                                {
                                    changedIds.add( id );
                                    addChange = true;
                                }
                            }
                            else
                            {
                                // file or folders were added below the watched folder
                                if( isUnderWatchedFolder( newPath ) )
                                {
                                    changedIds.add( id );
                                    addChange = true;
                                }
                            }
                        }
                    }
                }
                else if( type == EventType.REMOVED )
                {
                    EventType.RemoveEvent removeEvent = (EventType.RemoveEvent)data;
                    String id = removeEvent.getId();
                    if( isTrackedChange( id ) )
                    {
                        addChange = true;
                    }
                }
                else if( type == EventType.CONTENT_CHANGE )
                {
                    String id = ((DriveEntry)data).getID();
                    if( isTrackedChange( id ) )
                    {
                        addChange = true;
                    }
                }

                // Every relevant change stamps the time and schedules its own check quietMillis
                // later. For changes at t=0 and t=3000 ms, the task at 5000 sees only 2000 ms of
                // quiet and returns. The task at 8000 runs the listener once.
                if( addChange )
                {
                    // Locks on the class object, so all observer instances share this one lock.
                    synchronized( DriveFileChangeObserver.class )
                    {
                        lastChangeTime = System.currentTimeMillis();
                    }
                    // timer is read once into a local variable because stop() can null it
                    // concurrently.
                    Timer tmp = timer;
                    if( tmp != null )
                    {
                        // schedule the file change observer
                        tmp.schedule( new TimerTask() {
                            @Override
                            public void run()
                            {
                                // run callback asynchronously on its own thread
                                Thread listenerThread = new Thread( () -> {
                                    runChangeCallback();
                                } );
                                listenerThread
                                        .setName( "File Change Observer Executor - " + watchedPath );
                                listenerThread.setPriority( Thread.MIN_PRIORITY );
                                listenerThread.start();
                            }
                        }, quietMillis );
                    }
                }
            }

            private void runChangeCallback()
            {
                Runnable listener = changeListener;
                if( listener != null )
                {
                    synchronized( DriveFileChangeObserver.class )
                    {
                        // -1 means the listener already ran for the latest change. The other tasks
                        // from the same burst end here.
                        if( lastChangeTime == -1 )
                        {
                            return; //task already completed
                        }
                        if( System.currentTimeMillis() - lastChangeTime < quietMillis )
                        {
                            // not quiet long enough
                            return;
                        }
                        // callback will be run, invalidate time stamp
                        lastChangeTime = -1;
                    }
                    listener.run();
                }
            }

            private boolean isTrackedChange( @Nullable String id )
            {
                if( id == null )
                {
                    return false;
                }
                // watchedId stays tracked until the watched entry itself is renamed or moved.
                return id.equals( watchedId ) || changedIds.contains( id );
            }

            private boolean isUnderWatchedFolder( String newParentPath )
            {
                // Only folder mode tracks descendants. The appended "/" keeps "/Reports2/x" from
                // matching "/Reports".
                return watchFolders && newParentPath.startsWith( watchedPath + "/" );
            }
        };

    }

    private boolean matchesEntryType( @Nonnull DriveEntry entry )
    {
        // In file mode, only entries without the Folder feature match.
        return watchFolders == entry.hasFeature( Folder.class );
    }

    private void removeDescendantIds( @Nonnull String id )
    {
        DriveEntry entry = Drive.getInstance().resolve( id );
        if( entry != null )
        {
            entry.runFeature( Folder.class, folder -> forEachChildId( folder, childId -> changedIds.remove( childId ) ) );
        }
    }

    private @Nonnull String stripTrailingSlash( @Nonnull String path )
    {
        // Requires a non-empty path, since charAt(-1) throws for "". Only one slash is removed, so
        // "/a//" becomes "/a/".
        int last = path.length() - 1;
        if( path.charAt( last ) == '/' )
        {
            return path.substring( 0, last );
        }
        return path;
    }

    @Override
    public void start( @Nonnull Runnable runOnChange )
    {
        changeListener = runOnChange;
        Drive drive = Drive.getInstance();
        // watchedId is set only if the watched entry already exists with the right type. Folder
        // mode also preloads every descendant id.
        DriveEntry entry = drive.resolve( watchedPath );
        if( entry != null && matchesEntryType( entry ) )
        {
            watchedId = entry.getID();
            if( watchFolders )
            {
                entry.runFeature( Folder.class, folder -> forEachChildId( folder, childId -> changedIds.add( childId ) ) );
            }
        }
        // Calling start again cancels the previous timer. The new timer runs as a daemon thread.
        Timer tmp = timer;
        if( tmp != null )
        {
            tmp.cancel();
        }
        timer = new Timer( "File Change Observer - " + watchedPath, true );
        drive.addObserver( driveObserver );
    }

    /**
     * Walks the tree breadth-first, using the list as a queue instead of recursing.
     */
    private void forEachChildId( @Nonnull Folder folder, @Nonnull Consumer<@Nonnull String> idCallback )
    {
        // iterative method to get all children
        List<@Nonnull DriveEntry> children = new ArrayList<>( folder.getChildren() );
        while( !children.isEmpty() )
        {
            DriveEntry child = children.remove( 0 );
            idCallback.accept( child.getID() );
            Folder childFolder = child.getFeature( Folder.class );
            if( childFolder != null )
            {
                children.addAll( childFolder.getChildren() );
            }
        }
    }

    @Override
    public void stop()
    {
        // Clears all tracking state. Cancelling the timer also drops checks that were scheduled
        // but have not run.
        changeListener = null;
        watchedId = null;
        changedIds.clear();
        Timer tmp = timer;
        if( tmp != null )
        {
            tmp.cancel();
            timer = null;
        }
        Drive.getInstance().removeObserver( driveObserver );
    }

}
