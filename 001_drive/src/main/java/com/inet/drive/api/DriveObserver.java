/*
 * Defines the observer contract for drive changes together with the typed event kinds and the
 * payload classes delivered with them. Each EventType constant fixes the payload class an observer
 * receives in changed, and registers itself in a static map under its key, so a string such as
 * "MOVE" can be turned back into the constant with getTypeForKey. Observers report through isValid
 * whether they should stay registered, and changes synced from a remote service go through
 * changedRemote, which by default forwards to changed.
 */
package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mechanism to observer file system changes on the {@link Drive}
 *
 */
@InternalApi
public interface DriveObserver {

    /**
     * The type of a change event, typed with the data delivered for it.
     */
    @InternalApi
    static class EventType<T> {

        /**
         * Must stay declared above the constants: static fields initialize in textual order and
         * each constant's constructor puts itself into this map, so moving it below them would
         * leave it null during those puts and make class initialization fail.
         */
        private static final Map<String, EventType<?>> TYPES_BY_KEY = new HashMap<>();

        public static final @Nonnull EventType<RemoveEvent> REMOVED = new EventType<>( "REMOVED" );

        public static final @Nonnull EventType<DriveEntry> CREATED = new EventType<>( "CREATED" );

        public static final @Nonnull EventType<DriveEntry> CONTENT_CHANGE = new EventType<>( "CONTENT_CHANGE" );

        public static final @Nonnull EventType<MoveEvent> MOVE = new EventType<>( "MOVE" );

        public static final @Nonnull EventType<MetaDataChange> MODIFIED = new EventType<>( "MODIFIED" );

        public static final @Nonnull EventType<DriveEntry> LOCK = new EventType<>( "LOCK" );

        public static final @Nonnull EventType<DriveEntry> PERMISSION = new EventType<>( "PERMISSION" );

        public static final @Nonnull EventType<ShareEvent> SHARE = new EventType<>( "SHARE" );

        public static final @Nonnull EventType<ThumbnailEvent> THUMBNAIL = new EventType<>( "THUMBNAIL" );

        public static final @Nonnull EventType<GUID> REFRESH = new EventType<>( "REFRESH" );

        /**
         * Lookup name of the type; in every constant shown it equals the constant's field name,
         * and it is also what toString returns.
         */
        @Nonnull
        private final String key;

        /**
         * Payload of MOVE: the moved entry's ID plus its parent ID and home folder GUID before and
         * after the move; any of the last four may be null.
         */
        @InternalApi
        public static final class MoveEvent
        {
            @Nonnull
            private final String entryID;
            @Nullable
            private final String oldParentID;
            @Nullable
            private final String newParentID;
            @Nullable
            private final GUID oldHomeFolderID;
            @Nullable
            private final GUID newHomeFolderID;

            public MoveEvent( @Nonnull String entryID, @Nullable String oldParentID, @Nullable String newParentID,
                              @Nullable GUID oldHomeFolderID, @Nullable GUID newHomeFolderID )
            {
                this.entryID = entryID;
                this.oldParentID = oldParentID;
                this.newParentID = newParentID;
                this.oldHomeFolderID = oldHomeFolderID;
                this.newHomeFolderID = newHomeFolderID;
            }

            public @Nonnull String getEntryID()
            {
                return entryID;
            }

            public @Nullable String getOldParentID()
            {
                return oldParentID;
            }

            public @Nullable String getNewParentID()
            {
                return newParentID;
            }

            public @Nullable GUID getOldHomeFolderID()
            {
                return oldHomeFolderID;
            }

            public @Nullable GUID getNewHomeFolderID()
            {
                return newHomeFolderID;
            }

            @Override
            public @Nonnull String toString()
            {
                return "MoveEvent{" + "entryID='" + entryID + '\'' + ", oldParentID='" + oldParentID + '\''
                       + ", newParentID='" + newParentID + '\'' + ", oldHomeFolderID=" + oldHomeFolderID
                       + ", newHomeFolderID=" + newHomeFolderID + '}';
            }
        }

        /**
         * Data for Share events
         */
        public static final class ShareEvent {


            public enum ShareOperation
            {
                ADD, REMOVE, UPDATE
            }

            @Nonnull
            private final ShareOperation type;
            @Nonnull
            private final DriveEntry entry;
            @Nonnull
            private final String shareID;
            /**
             * Both sets start empty and stay empty when the three-argument constructor is used;
             * the longer constructor replaces them with the caller's sets, and the getters return
             * those same set objects.
             */
            @Nonnull
            private Set<GUID> removedGUIDs = new HashSet<>();
            @Nonnull
            private Set<GUID> addedGUIDs = new HashSet<>();

            public ShareEvent( @Nonnull DriveEntry entry, @Nonnull ShareOperation type, @Nonnull String shareID ) {
                this.entry = entry;
                this.type = type;
                this.shareID = shareID;
            }

            /**
             * Create a shareEvent with additimal information about changed groups.
             *
             * @param entry that was changed
             * @param type of operation
             * @param shareID id of the share
             * @param addedGUIDs that were added to share
             * @param removedGUIDs that where removed from share
             * @param shareData not stored in the event
             */
            public ShareEvent(@Nonnull DriveEntry entry, @Nonnull ShareOperation type, @Nonnull String shareID,
                              @Nonnull Set<GUID> addedGUIDs, @Nonnull Set<GUID> removedGUIDs,
                              @Nullable ShareData shareData) {
                // shareData is accepted but not kept, and the passed sets are assigned directly
                // rather than copied, so later changes to them show in this event.
                this.entry = entry;
                this.type = type;
                this.shareID = shareID;
                this.addedGUIDs = addedGUIDs;
                this.removedGUIDs = removedGUIDs;
            }

            public @Nonnull ShareOperation getType() {
                return type;
            }

            public @Nonnull DriveEntry getEntry() {
                return entry;
            }

            public @Nonnull String getShareID() {
                return shareID;
            }

            public @Nonnull Set<GUID> getRemovedGUIDs() {
                return removedGUIDs;
            }

            public @Nonnull Set<GUID> getAddedGUIDs() {
                return addedGUIDs;
            }
        }


        /**
         * Data for Remove events
         */
        @InternalApi
        public static final class RemoveEvent {

            @Nonnull
            private final String entryID;
            @Nonnull
            private final String entryName;
            @Nullable
            private final String parentID;

            /**
             * Argument order is id, parentID, name, which differs from the field order; parentID
             * may be null.
             */
            public RemoveEvent( @Nonnull String id, @Nullable String parentID, @Nonnull String name ) {
                this.entryID = id;
                this.parentID = parentID;
                this.entryName = name;
            }

            public @Nonnull String getId() {
                return entryID;
            }

            public @Nonnull String getName() {
                return entryName;
            }

            @Nullable
            public String getParentID() {
                return parentID;
            }

            @Override
            public @Nonnull String toString() {
                // parentID is left out of this text.
                return "RemoveEvent{" + "id='" + entryID + '\'' + ", name='" + entryName + '\'' + '}';
            }
        }

        /**
         * Event for {@link EventType#THUMBNAIL}
         */
        @InternalApi
        public static final class ThumbnailEvent {

            @Nonnull
            private final DriveEntry entry;

            /**
             * May be null, since the constructor accepts null; toString then prints "null" for it.
             */
            private final Thumbnail.Size size;

            public ThumbnailEvent(@Nonnull DriveEntry entry, @Nullable Thumbnail.Size size) {
                this.entry = entry;
                this.size = size;
            }

            public @Nonnull
            DriveEntry getEntry() {
                return entry;
            }

            public @Nullable
            Thumbnail.Size getSize() {
                return size;
            }

            @Override
            public @Nonnull
            String toString() {
                return "ThumbnailEvent: " + entry.getName() + " " + size;
            }
        }

        /**
         * Event type for {@link EventType#MODIFIED}
         */
        @InternalApi
        public static final class MetaDataChange {

            @Nonnull
            private final MetaKey<?> metaKey;

            /**
             * Both values are untyped and may be null; what they hold depends on the value type of
             * metaKey.
             */
            private final Object oldValue;

            private final Object newValue;

            @Nonnull
            private final String id;

            public MetaDataChange(@Nonnull String id, @Nonnull MetaKey<?> metaKey, @Nullable Object oldValue,
                                  @Nullable Object newValue) {
                this.id = id;
                this.metaKey = metaKey;
                this.oldValue = oldValue;
                this.newValue = newValue;
            }

            /**
             * Fills newValue by resolving the entry at construction time and reading its current
             * metadata for metaKey, so the event reports the value present when it is created. If
             * the ID does not resolve or the entry has no metadata feature, newValue stays null.
             */
            public MetaDataChange(@Nonnull String id, @Nonnull MetaKey<?> metaKey) {
                this.id = id;
                this.metaKey = metaKey;
                Object newValue = null;
                DriveEntry entry = DriveHolder.getDrive().resolve( id );
                if( entry != null )
                {
                    MetaData metadata = entry.getFeature( DriveEntry.META_DATA );
                    if( metadata != null )
                    {
                        newValue = metadata.getMetaData( metaKey );
                    }
                }
                // This constructor never knows the previous value, so oldValue is always null
                // here.
                this.oldValue = null;
                this.newValue = newValue;
            }

            @Nonnull
            public MetaKey<?> getMetaKey() {
                return metaKey;
            }

            @Nonnull
            public String getID() {
                return id;
            }

            @Nullable
            public Object getOldValue() {
                return oldValue;
            }

            @Nullable
            public Object getNewValue() {
                return newValue;
            }

            @Override
            public @Nonnull String toString() {
                return "MetaDataChange{" +
                        "metaKey=" + metaKey.getKey() +
                        ", oldValue=" + oldValue +
                        ", newValue=" + newValue +
                        ", id='" + id + '\'' +
                        '}';
            }
        }


        /**
         * Registration happens as each instance is built; a second type created with an existing
         * key would replace the first one in the map.
         */
        private EventType( @Nonnull String key )
        {
            this.key = key;
            TYPES_BY_KEY.put( key, this );
        }

        @Nonnull
        public String getKey() {
            return this.key;
        }

        /**
         * Returns null for any key no type was created with, including null, so callers parsing
         * external keys must handle a missing type.
         */
        public static EventType<?> getTypeForKey(String jsonKey) {
            return TYPES_BY_KEY.get(jsonKey);
        }

        @Override
        public @Nonnull String toString()
        {
            return key;
        }
    }

    /**
     * If true this listener is active. This should be a cheap check. If false the listener will be removed from the drive.
     *
     * @return if this listener is still active
     */
    boolean isValid();

    /**
     * Use this in case something changed and this change is synchronized.
     * If this return true the changedRemote function is used.
     *
     * @return boolean that indicates if the changed is a synchronized event.
     */
    default boolean synchronizedEvent()
    {
        // By default an observer reports no synchronized events, so changed is the callback used.
        return false;
    }

    /**
     * Use this in case something changed.
     *
     * @param type of the change information object delivered with this change.
     * @param eventData change information.
     */
    <T> void changed( @Nonnull EventType<T> type, @Nonnull T eventData );

    /**
     * Use this in case something changed. This change is synced from a remote service.
     *
     * @param type of the change information object delivered with this change.
     * @param eventData change information.
     */
    default <T> void changedRemote( @Nonnull EventType<T> type, @Nonnull T eventData )
    {
        // Observers that do not override this handle remote-synced changes exactly like local
        // ones.
        changed( type, eventData );
    }
}
