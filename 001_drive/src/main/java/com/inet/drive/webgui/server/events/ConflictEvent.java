package com.inet.drive.webgui.server.events;

import com.inet.annotations.JsonData;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveOperationConflictException.RESOLUTION;
import com.inet.drive.api.DriveOperationConflictException.SingleEntryConflict;
import com.inet.drive.webgui.server.data.DriveGuiEntry;
import com.inet.drive.webgui.server.model.CachedDriveEntry;
import com.inet.drive.webgui.server.model.fields.LastModifiedField;
import com.inet.drive.webgui.server.utils.PathResolver;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A list of conflicted entries
 */
@JsonData
public class ConflictEvent {

    /**
     * A conflicted entry
     */
    @JsonData
    public static class ConflictedEntry {

        private DriveGuiEntry existing;

        private DriveGuiEntry replacement;

        private CONFLICT conflict;

        private RESOLUTION[] resolutions;

        /**
         * The offered resolutions are always the defaults of the conflict kind, so conflict must
         * not be null.
         */
        private ConflictedEntry( @Nullable DriveGuiEntry writeTarget, @Nullable DriveGuiEntry dataSource,
                                 @Nonnull CONFLICT conflict ) {
            this.existing = writeTarget;
            this.replacement = dataSource;
            this.conflict = conflict;
            this.resolutions = conflict.getDefaultResolutions();
        }

        /**
         * @return GuiEntry of the existing entry
         */
        @Nullable
        public DriveGuiEntry getExisting() {
            return existing;
        }

        /**
         * @return GuiEntry for the entry with is supposed to replace the existing
         */
        @Nullable
        public DriveGuiEntry getReplacement() {
            return replacement;
        }

        /**
         * @return the kind of conflict
         */
        @Nonnull
        public CONFLICT getConflict() {
            return conflict;
        }
    }

    /**
     * Stays null until the first conflict is added; hasConflicts treats null and an empty list
     * alike.
     */
    private List<ConflictedEntry> conflicts;

    private String originalRequestKey;

    private Object originalRequestPayload;

    /**
     * Starts true; setNotExecuted is the only method that sets it to false.
     */
    private boolean wasExecuted = true;

    private String sourceTaskID;

    /**
     * Null until setRenameMap is called or a rename map is merged in from another event.
     */
    private PathResolver.RenameMap renameMap;

    /**
     * @param originalRequestKey the original event name
     * @param originalRequestPayload the original event data
     * @param sourceTaskID the source task
     */
    public ConflictEvent( @Nonnull String originalRequestKey, @Nonnull Object originalRequestPayload,
                          String sourceTaskID ) {
        this.originalRequestKey = originalRequestKey;
        this.originalRequestPayload = originalRequestPayload;
        this.sourceTaskID = sourceTaskID;
    }

    /**
     * Add a single existing flat or recursive conflicts detected during operation execution;<br>
     * This method is typically used for operations on single entries where conflicts will be detected inside
     * execution.<br>
     * Also marks operation as executed
     *
     * @param source         the thrown exception
     * @param sourceName     the source name to use if invalid name exception occurs
     * @param lastModified   the last modified time to use if invalid name exception occurs
     * @param isFolder       true if is a folder to use if invalid name exception occurs
     */
    public void addConflicts( @Nonnull DriveOperationConflictException source, String sourceName, long sourceSize, long lastModified,
                              boolean isFolder ) {

        wasExecuted |= source.isOperationExecuted();

        List<SingleEntryConflict> sourceList = source.getConflicts();
        if( !sourceList.isEmpty() ) {
            if( conflicts == null ) {
                conflicts = new ArrayList<>();
            }

            Drive drive = Drive.getInstance();
            for( SingleEntryConflict conflict : sourceList ) {
                // Invalid-name conflicts are built from the caller's name, size, time and folder
                // flag instead of entry IDs. Without a sourceName they fall through to ID
                // resolution like any other conflict.
                if( conflict.getConflict() == CONFLICT.invalidName && sourceName != null ) {
                    addInvalidName( sourceName, sourceSize, lastModified, isFolder );
                    continue;
                }
                // A missing ID resolves to null. A conflict whose existing entry cannot be
                // resolved or no longer exists is dropped without notice.
                DriveEntry targetEntry =
                    conflict.getExistingEntryID() != null ? drive.resolve( conflict.getExistingEntryID() ) : null;
                if( targetEntry != null && targetEntry.exists() ) {
                    DriveGuiEntry existing = new CachedDriveEntry( targetEntry, false ).toGuiEntry();
                    // If no replacement ID is given, only the alreadyExists kinds get a minimal
                    // replacement built from the caller's name, time and folder flag. Other kinds
                    // keep a null replacement.
                    DriveEntry copyOfTarget =
                        conflict.getReplacementEntryID() != null ? drive.resolve( conflict.getReplacementEntryID() ) : null;
                    DriveGuiEntry replacing = null;
                    if( copyOfTarget != null ) {
                        replacing = new CachedDriveEntry( copyOfTarget, false ).toGuiEntry();
                    } else if( conflict.getConflict() == CONFLICT.alreadyExists
                        || conflict.getConflict() == CONFLICT.alreadyExistsFolder ) {
                        // we do not need all, we only need the name,modified,type
                        replacing = new DriveGuiEntry( sourceName, null, new LastModifiedField().formatLastModified( lastModified ),
                                                       isFolder ? DriveGuiEntry.EntryType.FOLDER : DriveGuiEntry.EntryType.CONTENT,
                                                       -1, -1 );

                    }
                    conflicts.add( new ConflictedEntry( existing, replacing, conflict.getConflict() ) );
                }
            }
        }
    }

    /**
     * Add a single existing flat of recursive conflicts detected during operation execution;<br>
     *
     * This method should not be used on single entry operation,<br>
     * for single entry operation @see {@link #addConflicts(DriveOperationConflictException, String, long, long, boolean)} instead
     *
     * @param source the thrown exception
     */
    public void addConflicts( @Nonnull DriveOperationConflictException source ) {
        // With a null sourceName, invalid-name conflicts go through ID resolution, and
        // alreadyExists placeholders carry a null name.
        addConflicts(source, null, 0, 0, false);
    }

    /**
     * Takes over the conflicts with known target path from source
     *
     * @param source the conflict event to take conflicts from
     */
    public void addConflicts( ConflictEvent source ) {
        // Appends the source's ConflictedEntry objects by reference, and adds the source's rename
        // entries to this map.
        if( source.hasConflicts() ) {
            if( conflicts == null ) {
                conflicts = new ArrayList<>();
            }
            conflicts.addAll( source.conflicts );
        }
        if( source.renameMap != null ) {
            if( renameMap == null ) {
                renameMap = new PathResolver.RenameMap();
            }
            renameMap.putAll( source.renameMap );
        }
    }

    /**
     * Add a conflict for an operation for existing target.
     *
     * @param sourceEntry   the existing entry
     * @param size          the source entry size
     * @param lastModified  the source entry last modified
     */
    public void addOverwriteConflict( @Nonnull CachedDriveEntry sourceEntry, long size, long lastModified ) {
        if( conflicts == null ) {
            conflicts = new ArrayList<>();
        }
        // The fourth argument is the folder flag, so a negative size gives a folder placeholder:
        // size -1 gives a folder and size 0 a file.
        CachedDriveEntry otherEntry = new CachedDriveEntry( sourceEntry.getName(), size, lastModified, size < 0 );
        conflicts.add( new ConflictedEntry( sourceEntry.toGuiEntry(), otherEntry.toGuiEntry(),
                                            sourceEntry.getType() == DriveGuiEntry.EntryType.FOLDER
                                                                                                    ? CONFLICT.alreadyExistsFolder
                                                                                                    : CONFLICT.alreadyExists ) );
    }

    /**
     * Add a conflict for an operation for existing target.
     *
     * @param sourceEntry   the existing entry
     * @param origin        the source entry
     */
    public void addOverwriteConflict( @Nonnull CachedDriveEntry sourceEntry, CachedDriveEntry origin ) {
        if( conflicts == null ) {
            conflicts = new ArrayList<>();
        }

        // origin must not be null, since its GUI entry is built right here.
        conflicts.add( new ConflictedEntry( sourceEntry.toGuiEntry(), origin.toGuiEntry(),
                                            sourceEntry.getType() == DriveGuiEntry.EntryType.FOLDER
                                                                                                    ? CONFLICT.alreadyExistsFolder
                                                                                                    : CONFLICT.alreadyExists ) );
    }

    /**
     * Add a conflict for an operation which would modify a write protected entry;<br>
     *
     * @param entry         the write protected entry
     * @param hasReadAccess true if the user has read access; false if the user is not have read access and does not see the entry
     */
    public void addWriteProtectionConflict( @Nonnull CachedDriveEntry entry, boolean hasReadAccess ) {
        if( conflicts == null ) {
            conflicts = new ArrayList<>();
        }
        // Without read access, only the name and a folder flag are kept, with size and time -1.
        // The conflict is then reported as protectedChild instead of writeProtected. Any type
        // other than CONTENT counts as a folder.
        if( !hasReadAccess ) {
            entry = new CachedDriveEntry( entry.getName(), -1, -1, entry.getType() != DriveGuiEntry.EntryType.CONTENT );
        }
        conflicts.add( new ConflictedEntry( entry.toGuiEntry(), null,
                                            hasReadAccess ? CONFLICT.writeProtected : CONFLICT.protectedChild ) );
    }

    /**
     * Add a conflict for an operation where the existing entry and the replacement differ in type (file or folder).
     *
     * @param entry the existing entry
     */
    public void addTypeConflict( CachedDriveEntry entry ) {
        if( conflicts == null ) {
            conflicts = new ArrayList<>();
        }
        DriveGuiEntry existed = entry.toGuiEntry();
        DriveGuiEntry copied = existed;
        copied.setType( existed.getType() == DriveGuiEntry.EntryType.CONTENT ? DriveGuiEntry.EntryType.FOLDER
                                                                             : DriveGuiEntry.EntryType.CONTENT );
        conflicts.add( new ConflictedEntry( entry.toGuiEntry(), copied, CONFLICT.format ) );
    }

    /**
     * Add a conflict for a source entry which could not be read.
     *
     * @param entry the source entry
     */
    public void addCannotReadConflict( @Nonnull CachedDriveEntry entry ) {
        if( conflicts == null ) {
            conflicts = new ArrayList<>();
        }
        // The existing side stays null; only the unreadable source is reported.
        conflicts.add( new ConflictedEntry( null, entry.toGuiEntry(), CONFLICT.sourceNotFound ) );
    }

    /**
     * Add a entry for operation with an already existing target with a return data to skip the continue of file readings.
     *
     * @param sourceEntry the entry
     */
    public void addSkip( @Nonnull CachedDriveEntry sourceEntry ) {
        if( conflicts == null ) {
            conflicts = new ArrayList<>();
        }
        // No existing entry is attached; the source alone marks the entry as already existing.
        ConflictedEntry conflict =
            new ConflictedEntry( null, sourceEntry.toGuiEntry(), CONFLICT.alreadyExists );
        conflicts.add( conflict );
    }

    /**
     * Add an entry for invalid target name conflict.
     *
     * @param sourceName	the invalid name
     * @param size  the source entry size
     * @param lastModified the source entry last modified
     */
    public void addInvalidName( @Nonnull String sourceName, long size, long lastModified, boolean isFolder ) {
        if( conflicts == null ) {
            conflicts = new ArrayList<>();
        }
        // The invalid name is reported on the existing side, with no replacement.
        ConflictedEntry conflict =
            new ConflictedEntry( new CachedDriveEntry( sourceName, size, lastModified, isFolder ).toGuiEntry(), null,
                                 CONFLICT.invalidName );
        conflicts.add( conflict );
    }

    /**
     * Sets the flag that the Operation was not executed;
     */
    public void setNotExecuted() {
        this.wasExecuted = false;
    }

    /**
     * Check if this event has any contained conflicts
     *
     * @return true if this event has conflicts
     */
    public boolean hasConflicts() {
        // Null and empty both mean no conflicts.
        return conflicts != null && !conflicts.isEmpty();
    }

    /**
     * Get the conflicts;
     * @return a conflict list or null
     */
    @Nullable
    public List<ConflictedEntry> getConflicts() {
        // Null before any conflict is added; otherwise the event's own list, not a copy.
        return conflicts;
    }

    /**
     * Sets the rename map, replacing any existing one.
     *
     * @param renameMap the rename map or null
     */
    public void setRenameMap( @Nullable PathResolver.RenameMap renameMap ) {
        this.renameMap = renameMap;
    }
}
