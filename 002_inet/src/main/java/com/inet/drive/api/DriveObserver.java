package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.ShareData;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.id.GUID;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Observe changes on a {@link DriveEntry}.
 * 
 * @see #isValid()
 */
@InternalApi
public interface DriveObserver
{

  /**
   * An event type
   *
   * @param <T> type of the event object
   */
  @InternalApi
  public static class EventType<T>
  {

    /**
     * Must stay declared before the constants below. Static fields are initialized in textual
     * order, and each constant registers itself here from its constructor, so moving this map
     * below them would throw a NullPointerException when the class loads.
     */
    private final static Map<String, EventType<?>> typesByKey = new HashMap<>();

    /**
     * The child entry of an event is deleted. The event contains the id, parent id and name of the entry.
     */
    @Nonnull
    public final static EventType<@Nonnull RemoveEvent>   REMOVED        = new EventType<>( "REMOVED" );

    /**
     * The child entry of an event is created.
     */
    @Nonnull
    public final static EventType<@Nonnull DriveEntry>    CREATED        = new EventType<>( "CREATED" );

    /**
     * The content of a file has changed.
     */
    @Nonnull
    public final static EventType<@Nonnull DriveEntry>    CONTENT_CHANGE = new EventType<>( "CONTENT_CHANGE" );

    /**
     * A {@link MetaKey} is added, changed or removed inside a {@link DriveEntry}
     */
    @Nonnull
    public final static EventType<@Nonnull MetaDataChange> MODIFIED       = new EventType<>( "MODIFIED" );

    /**
     * A lock is added, changed or removed
     */
    @Nonnull
    public final static EventType<@Nonnull DriveEntry>    LOCK           = new EventType<>( "LOCK" );

    /**
     * A permission is added, changed or removed for a {@link DriveEntry}
     */
    @Nonnull
    public final static EventType<@Nonnull DriveEntry>    PERMISSION     = new EventType<>( "PERMISSION" );

    /**
     * Event when a {@link DriveEntry} is shared, updated or unshared
     */
    @Nonnull
    public final static EventType<@Nonnull ShareEvent>    SHARE        = new EventType<>( "SHARE" );

    /**
     * Event when a {@link Thumbnail} will be removed, created or changed
     */
    @Nonnull
    public final static EventType<@Nonnull ThumbnailEvent> THUMBNAIL    = new EventType<>( "THUMBNAIL" );

    /**
     * Event when a drive must be refreshed
     */
    @Nonnull
    public final static EventType<@Nonnull GUID>          REFRESH        = new EventType<>( "REFRESH" );

    /**
     * Event type for a share action
     */
    public static final class ShareEvent
    {

      /**
       * Type of share action
       */
      public enum ShareAction
      {
        ADD, REMOVE, UPDATE
      }

      @Nonnull
      private final ShareAction      type;

      @Nonnull
      private final String           id;

      /**
       * Stays an empty set when the three-argument constructor is used; the same holds for
       * revokedGUIDs.
       */
      @Nonnull
      private Set<@Nonnull GUID>     grantedGUIDs = new HashSet<>();

      @Nonnull
      private Set<@Nonnull GUID>     revokedGUIDs = new HashSet<>();

      @Nonnull
      private final DriveEntry entry;

      /**
       * Event type for a share action
       * 
       * @param entry on which the shared happened
       * @param type of shared action
       * @param id of share
       */
      public ShareEvent( @Nonnull DriveEntry entry, @Nonnull ShareAction type, @Nonnull String id )
      {
        this.entry = entry;
        this.type = type;
        this.id = id;
      }

      /**
       * Event type for a share action
       * 
       * @param entry on which the shared happened
       * @param type of shared action
       * @param id of share
       * @param revokedGUIDs guids which revoked permission for the share
       * @param grantedGUIDs guids which have granted permissions for the share
       * @param data all share data, not stored
       */
      public ShareEvent( @Nonnull DriveEntry entry, @Nonnull ShareAction type, @Nonnull String id,
                         @Nonnull Set<@Nonnull GUID> revokedGUIDs, @Nonnull Set<@Nonnull GUID> grantedGUIDs,
                         @Nullable ShareData data )
      {
        this.entry = entry;
        this.type = type;
        this.id = id;
        // The sets are stored as given, not copied, and the getters return these same set objects.
        this.revokedGUIDs = revokedGUIDs;
        this.grantedGUIDs = grantedGUIDs;
      }

      /**
       * The share action type
       * 
       * @return type
       */
      @Nonnull
      public ShareAction getType()
      {
        return type;
      }

      /**
       * The modified entry.
       *
       * @return entry
       */
      @Nonnull
      public DriveEntry getEntry()
      {
        return entry;
      }

      /**
       * The share id.
       * 
       * @return id
       */
      @Nonnull
      public String getShareID()
      {
        return id;
      }

      /**
       * All guids with granted permissions
       * 
       * @return Set with granted guids, never {@code null}
       */
      @Nonnull
      public Set<@Nonnull GUID> getGrantedGUIDs()
      {
        return grantedGUIDs;
      }

      /**
       * All guids with revoked permissions
       *
       * @return Set with revoked guids, never {@code null}
       */
      @Nonnull
      public Set<@Nonnull GUID> getRevokedGUIDs()
      {
        return revokedGUIDs;
      }
    }

    /**
     * Wrapper for an RemoveEvent.
     */
    @InternalApi
    public final static class RemoveEvent
    {
      @Nonnull
      private final String id;

      @Nonnull
      private final String name;

      @Nullable
      private final String parentID;

      /**
       * A new {@link RemoveEvent} instance
       * 
       * @param id of deleted entry
       * @param parentID of deleted entry
       * @param name of deleted entry
       */
      public RemoveEvent( @Nonnull String id, @Nullable String parentID, @Nonnull String name )
      {
        this.id = id;
        this.parentID = parentID;
        this.name = name;
      }

      /**
       * @return id of the {@link DriveEntry} who was removed.
       */
      @Nonnull
      public String getId()
      {
        return id;
      }

      /**
       * @return name of the {@link DriveEntry} who was removed.
       */
      @Nonnull
      public String getName()
      {
        return name;
      }

      /**
       * @return the parentID of the deleted {@link DriveEntry}
       */
      @Nullable
      public String getParentID()
      {
        return parentID;
      }

      @Override
      @Nonnull
      public String toString()
      {
        // The parent id is not part of this text.
        return "RemoveEvent{" + "id='" + id + '\'' + ", name='" + name + '\'' + '}';
      }

    }

    /**
     * Event data object of the type {@link EventType#THUMBNAIL}
     */
    @InternalApi
    public static final class ThumbnailEvent
    {

      @Nonnull
      private final DriveEntry entry;

      private final Thumbnail.Size size;

      /**
       * @param entry the entry which contains the thumbnail
       * @param size that was changed (may be {@code null} if all sizes are affected)
       */
      public ThumbnailEvent( @Nonnull DriveEntry entry, @Nullable Thumbnail.Size size )
      {
        this.entry = entry;
        this.size = size;
      }

      /**
       * get the drive entry
       * 
       * @return the entry which contains the thumbnail
       */
      @Nonnull
      public DriveEntry getEntry()
      {
        return entry;
      }

      /**
       * get the thumbnail size
       * 
       * @return size that was changed (may be {@code null} if all sizes are affected)
       */
      @Nullable
      public Thumbnail.Size getSize()
      {
        return size;
      }

      @Override
      @Nonnull
      public String toString()
      {
        return "ThumbnailEvent: " + entry.getName() + " " + size;
      }
    }

    /**
     * Event data object of the event {@link #MODIFIED}
     */
    @InternalApi
    public final static class MetaDataChange
    {
      @Nonnull
      private final MetaKey<?> metaKey;

      private final Object     oldValue;

      private final Object     newValue;

      @Nonnull
      private final String     id;

      /**
       * A {@link MetaKey} inside a {@link DriveEntry} is changed
       *
       * @param id of the {@link DriveEntry}. This might not be an entry that contains the key itself.
       * @param metaKey to be changed
       * @param oldValue old value, may be null
       * @param newValue new value, may be null
       */
      public MetaDataChange( @Nonnull String id, @Nonnull MetaKey<?> metaKey, @Nullable Object oldValue,
                             @Nullable Object newValue )
      {
        this.id = id;
        this.metaKey = metaKey;
        this.oldValue = oldValue;
        this.newValue = newValue;
      }

      /**
       * A {@link MetaKey} inside a {@link DriveEntry} is changed
       * 
       * @param id of the {@link DriveEntry}. This might not be an entry that contains the key itself.
       * @param metaKey the key that was changed
       */
      public MetaDataChange( @Nonnull String id, @Nonnull MetaKey<?> metaKey )
      {
        this.id = id;
        this.metaKey = metaKey;
        Object tempOldValue = null;
        Object tempNewValue = null;
        // The new value is read from the entry when the event is created, not when the change
        // happened. If the id cannot be resolved or the entry has no meta data feature, both
        // values stay null. The old value is always null with this constructor.
        DriveEntry entry = DriveProvider.getInstance().resolve( id );
        if( entry != null )
        {
          MetaData feature = entry.getFeature( DriveEntry.META_DATA );
          if( feature != null )
          {
            tempNewValue = feature.getMetaData( metaKey ); // we can only resolve the new value in this case
          }
        }
        this.oldValue = tempOldValue;
        this.newValue = tempNewValue;
      }

      /**
       * get the changed {@link MetaKey}
       * 
       * @return the key that was changed
       */
      @Nonnull
      public MetaKey<?> getMetaKey()
      {
        return metaKey;
      }

      /**
       * get the id of the entry which has a change on the {@link #getMetaKey()}
       * 
       * @return id of the {@link DriveEntry}. This might not be an entry that contains the key itself.
       */
      @Nonnull
      public String getID()
      {
        return id;
      }

      /**
       * get the value before the change
       * 
       * @return the old value, may be null if the value is unkown
       */
      @Nullable
      public Object getOldValue()
      {
        return oldValue;
      }

      /**
       * get the value after the change
       * 
       * @return the new value, may be null if the value was removed
       */
      @Nullable
      public Object getNewValue()
      {
        return newValue;
      }

      @Override
      @Nonnull
      public String toString()
      {
        // Prints the key string of the meta key; a removed or unknown value prints as "null".
        return "MetaDataChange{" + "metaKey=" + metaKey.getKey() + ", oldValue=" + oldValue + ", newValue=" + newValue
               + ", id='" + id + '\'' + '}';
      }
    }

    @Nonnull
    private final String key;

    /**
     * Private, so the set of types is fixed to the constants declared in this class.
     */
    private EventType( @Nonnull String key )
    {
      this.key = key;
      // The map is written only while the constants are created during class initialization. A
      // second type with the same key would replace the first one.
      typesByKey.put( key, this );
    }

    /**
     * A unique string key to identify the type
     * 
     * @return the key
     */
    @Nonnull
    public String getKey()
    {
      return key;
    }

    /**
     * Find a EventType for a JSON key
     * 
     * @param jsonKey from JSON that is used for communication with the client
     * @return the EventType or {@code null} for an unknown key
     */
    public static EventType<?> getTypeForKey( String jsonKey )
    {
      // Calling this initializes the class, so every constant is registered before the lookup. An
      // unknown or null key gives null.
      return typesByKey.get( jsonKey );
    }

    @Override
    @Nonnull
    public String toString()
    {
      // The key is also the text used for the type in JSON, and getTypeForKey maps it back to the
      // type.
      return key;
    }
  }

  /**
   * Validity check for an observer
   * 
   * @return true when still used. Once the observer must be ignored this method must return false.
   */
  boolean isValid();

  /**
   * If true the observer will receive all events synchronized
   * 
   * @return if true the observer will receive all events synchronized
   */
  default boolean synchronizedEvent()
  {
    // By default, events are not delivered synchronized.
    return false;
  }

  /**
   * An event on an entry in a {@link DriveEntry} has changed.
   * 
   * @param eventType the type of the event
   * @param event Type of the second parameter is depending on {@link EventType#getKey()}.
   * @param <T> the event data type depending on the EventType
   */
  <T> void changed( @Nonnull EventType<T> eventType, @Nonnull T event );

}
