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
 * Implementation of {@link FileChangeObserver}
 */
public class FileChangeWatcher implements FileChangeObserver {

    /**
     * Quiet period for debouncing. onChange fires only after 5000 ms with no further relevant
     * event. The value is static and shared by all watchers.
     */
    private static int quietPeriodMillis = 5000;

    @Nonnull
    private final String watchPath;

    private final boolean watchFolders;

    @Nonnull
    private final DriveObserver observer;

    @Nonnull
    private final Set<@Nonnull String> changedIds;

    @Nullable
    private String watchedId;

    @Nullable
    private Runnable onChange;

    private Timer timer;

    /**
     * A value of -1 means no change is pending. Otherwise it holds the time of the latest relevant
     * event.
     */
    private long lastChangeTime;

    /**
     * @param path the path of the {@link DriveEntry} to watch
     * @param watchFolders {@code true} watch folders; {@code false} watch files.
     */
    public FileChangeWatcher(@Nonnull String path, boolean watchFolders) {
        changedIds = new HashSet<>();
        lastChangeTime = -1;
        // Decoded, then stripped of one trailing slash so it compares equal to entry paths
        // normalized the same way, e.g. "/Home/reports/" becomes "/Home/reports".
        watchPath = normalizePath( EncodingFunctions.decodeUrlPath( path ) );
        this.watchFolders = watchFolders;
        observer = new DriveObserver() {

            @Override
            public boolean isValid() {
                // False before start() and after stop(), because both leave onChange null.
                return onChange != null;
            }

            @Override
            public <T> void changed(@Nonnull EventType<T> type, @Nonnull T object) {
                if (object == null) {
                    return;
                }
                boolean changedEvent = false;
                if (type == EventType.CREATED) {
                    DriveEntry entry = (DriveEntry)object;
                    String path = normalizePath( entry.getPath() );
                    if (watchPath.equals( path ) && matchesWatchKind( entry )) {
                        // direct entry create was detected
                        changedIds.add( entry.getID() );
                        changedEvent = true;
                    } else if (isUnderWatchedFolder( path )) {
                        // file under a watched folder was created
                        changedIds.add( entry.getID() );
                        changedEvent = true;
                    }
                } else if (type == EventType.MODIFIED) {
                    EventType.MetaDataChange event = (EventType.MetaDataChange)object;
                    String id = event.getID();
                    MetaKey metaKey = event.getMetaKey();
                    if (isWatchedId( id )) {
                        // current file or some of the watched file was modified
                        changedEvent = true;
                        if (metaKey == MetaData.NAME) {
                            // the watched entry was renamed, so it is no longer watched
                            if (Objects.equals( watchedId, id )) {
                                watchedId = null;
                                changedIds.remove( id );
                                if (watchFolders) {
                                    DriveEntry entry = Drive.getInstance().resolve( id );
                                    if (entry != null) {
                                        Folder folder = entry.getFeature( Folder.class );
                                        if (folder != null) {
                                            // selected folder was renamed, so all children must be removed from changedIds
                                            forEachDescendant( folder, changedIds::remove );
                                        }
                                    }
                                }
                            } else if (!watchFolders) {
                                // when watching a file, a renamed entry is no longer watched
                                changedIds.remove( id );
                            }
                        } else if (metaKey == MetaData.PATH) {
                            if (Objects.equals( watchedId, id )) {
                                // selected file was moved to other directory
                                watchedId = null;
                                changedIds.remove( id );
                                if (watchFolders) {
                                    DriveEntry entry = Drive.getInstance().resolve( id );
                                    Folder folder = entry == null ? null : entry.getFeature( Folder.class );
                                    if (folder != null) {
                                        // selected folder was moved, so all children must be removed from changedIds
                                        forEachDescendant( folder, changedIds::remove );
                                    }
                                }
                            } else if (!isUnderWatchedFolder( (String)event.getNewValue() )) {
                                // a watched entry was moved out of the watched folder
                                changedIds.remove( id );
                                DriveEntry entry = Drive.getInstance().resolve( id );
                                Folder folder = entry == null ? null : entry.getFeature( Folder.class );
                                if (folder != null) {
                                    forEachDescendant( folder, changedIds::remove );
                                }
                            }
                        }
                    } else if (metaKey == MetaData.NAME) {
                        // check that the name of the renamed are the last segment of the watchPath
                        String name = (String)event.getNewValue();
                        // The name test only filters out most renames cheaply. The resolved full
                        // path decides.
                        if (watchPath.endsWith( name )) {
                            DriveEntry entry = Drive.getInstance().resolve( id );
                            if (entry != null && matchesWatchKind( entry )) {
                                // check that the new path matches the watched dir path
                                String path = normalizePath( entry.getPath() );
                                if (watchPath.equals( path )) {
                                    changedIds.add( id );
                                    changedEvent = true;
                                }
                            }
                        }
                    } else if (metaKey == MetaData.PATH) {
                        // file was move to or from the watched directory
                        String path = normalizePath( (String)event.getNewValue() );
                        if (watchPath.equals( path )) {
                            DriveEntry entry = Drive.getInstance().resolve( id );
                            if (entry != null && matchesWatchKind( entry )) {
                                changedEvent = true;
                                changedIds.add( id );
                            }
                        } else if (isUnderWatchedFolder( path )) {
                            // the moved file must be added to changedIds when it is moved to the watch folder
                            changedEvent = true;
                            changedIds.add( id );
                        }
                    }
                } else if (type == EventType.REMOVED) {
                    EventType.RemoveEvent event = (EventType.RemoveEvent)object;
                    if (isWatchedId( event.getId() )) {
                        // the directory or the watched file was deleted
                        changedEvent = true;
                    }
                } else if (type == EventType.CONTENT_CHANGE) {
                    DriveEntry entry = (DriveEntry)object;
                    if (isWatchedId( entry.getID() )) {
                        changedEvent = true;
                    }
                }
                if (changedEvent) {
                    // The lock is the class object, so the timestamp updates of all watcher
                    // instances serialize on it.
                    synchronized (FileChangeWatcher.class) {
                        lastChangeTime = System.currentTimeMillis();
                    }
                    var timer = FileChangeWatcher.this.timer;
                    if (timer != null) {
                        // Every event schedules its own task, and only a task with a full quiet
                        // period behind it fires. For events at t=0 and t=3000, the task at 5000
                        // sees 2000 ms and returns; the task at 8000 fires.
                        timer.schedule( new TimerTask()
                        {
                            @Override
                            public void run() {
                                // onChange runs on its own low-priority thread so a slow callback
                                // does not hold up this watcher's Timer thread, which runs the
                                // tasks one after another.
                                Thread th = new Thread( () -> fireIfQuiet() );
                                th.setName( "File Change Observer Executor - " + watchPath );
                                th.setPriority( Thread.MIN_PRIORITY );
                                th.start();
                            }
                        }, quietPeriodMillis );
                    }
                }
            }

            /**
             * The runnable will be called by the timer after quietPeriodMillis milliseconds since the last
             * change event if all other change events was also quiet for this period
             */
            private void fireIfQuiet() {
                Runnable run = onChange;
                if (run == null) {
                    return;
                }
                synchronized (FileChangeWatcher.class) {
                    if (lastChangeTime == -1) {
                        // onChange was already executed by an other change event.
                        // This change event should be part of the other onChange.
                        return;
                    }
                    if (System.currentTimeMillis() - lastChangeTime < quietPeriodMillis) {
                        // a new change event (from other Thread) was called
                        return;
                    }
                    // The reset happens under the lock so only one of several due tasks gets
                    // through. The callback itself runs outside the lock.
                    lastChangeTime = -1;
                }
                run.run();
            }

            /**
             * Check that the entry is the current watched entry or that the entry is part of the changedIds
             * 
             * @param id of the entry.
             * @return {@code true} file should change the content or was created or was deleted
             */
            private boolean isWatchedId(@Nullable String id) {
                if (id == null) {
                    return false;
                }
                return id.equals( watchedId ) || changedIds.contains( id );
            }

            private boolean isUnderWatchedFolder(String path) {
                // The appended "/" keeps a sibling such as "/a/reportsOld" from counting as inside
                // "/a/reports". This is always false when watching files.
                return watchFolders && path.startsWith( watchPath + "/" );
            }
        };
    }

    /**
     * Check that the kind of the {@link DriveEntry} are the expected kind
     * 
     * @param entry to tests
     * @return {@code true} match kind or {@code false} if not
     */
    private boolean matchesWatchKind(@Nonnull DriveEntry entry) {
        boolean isFolder = entry.hasFeature( Folder.class );
        return watchFolders == isFolder;
    }

    @Nonnull
    private String normalizePath(@Nonnull String path) {
        int lastIndex = path.length() - 1;
        // Only one trailing slash is removed; "/" becomes "".
        if (path.charAt( lastIndex ) == '/') {
            return path.substring( 0, lastIndex );
        }
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(@Nonnull Runnable onChange) {
        this.onChange = onChange;
        Drive drive = Drive.getInstance();
        // If nothing of the expected kind exists yet, watchedId stays null and only create, rename
        // or move events can start tracking.
        DriveEntry entry = drive.resolve( watchPath );
        if (entry != null && matchesWatchKind( entry )) {
            watchedId = entry.getID();
            if (watchFolders) {
                // Preloading all descendants makes changes deep inside the folder count.
                forEachDescendant( entry.getFeature( Folder.class ), changedIds::add );
            }
        }
        // A repeated start drops the old timer, together with any tasks still pending on it.
        var timer = this.timer;
        if (timer != null) {
            timer.cancel();
        }
        // A daemon timer, so it does not keep the JVM alive.
        this.timer = new Timer( "File Change Observer - " + watchPath, true );
        drive.addObserver( observer );
    }

    private void forEachDescendant(@Nonnull Folder startFolder, @Nonnull Consumer<@Nonnull String> consumer) {
        // Iterative walk over a work list with no depth limit; each descendant's id is passed on
        // once per walk.
        List<DriveEntry> toProcess = new ArrayList<>( startFolder.getChildren() );
        while (!toProcess.isEmpty()) {
            var entry = toProcess.remove( 0 );
            consumer.accept( entry.getID() );
            Folder folder = entry.getFeature( Folder.class );
            if (folder != null) {
                toProcess.addAll( folder.getChildren() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // onChange is cleared first, so tasks already scheduled return without calling it.
        onChange = null;
        watchedId = null;
        changedIds.clear();
        var timer = this.timer;
        if (timer != null) {
            timer.cancel();
            this.timer = null;
        }
        Drive.getInstance().removeObserver( observer );
    }
}
