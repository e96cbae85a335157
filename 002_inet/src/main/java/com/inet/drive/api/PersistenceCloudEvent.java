package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.drive.webgui.server.DriveProvider;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This data wrapper is used to transmit the change or delete events to cluster nodes.
 */
@JsonData
@InternalApi
public class PersistenceCloudEvent
{
    /** The id of the cluster node which have to signaled. */
    private GUID perID;

    /** The type of the event. */
    private String type;

    /** The id of the changed or removed file or folder. */
    private String eID;

    /** The name of the changed file or folder. */
    private String name;

    /** The parent id of the changed or removed file or folder. */
    private String pID;

    /**
     * The string has a comma separated format:
     * <p>
     * xxxxxxxx-xxx-xx,yyyyyyyy-yyy-yy
     */
    private String users;

    /**
     * The string has a comma separated format:
     * <p>
     * xxxxxxxx-xxx-xx,yyyyyyyy-yyy-yy
     */
    private String groups;

    /** True if the element is a folder. */
    private boolean f;

    /** The metakey of the changed file or folder. */
    private String metakey;

    /**
     * Create an event transmit object.
     *
     * @param nodeid the id of the receiver
     * @param eventType the type must one of the {@link DriveObserver.EventType}
     * @param eventData the data which must formatted like the {@link DriveObserver.EventType}
     */
    public <T> PersistenceCloudEvent( GUID nodeid, EventType<T> eventType, T eventData )
    {
        this.perID = nodeid;
        this.type = eventType.getKey();
        // Each event type fills only its own fields, and the rest keep their defaults (null or
        // false). eventData must have the class that matches the type, or the cast fails.
        if( eventType == EventType.MODIFIED )
        {
            EventType.MetaDataChange event = (EventType.MetaDataChange)eventData;
            this.eID = event.getID();
            this.metakey = event.getMetaKey().getKey();
        }
        else if( eventType == EventType.REMOVED )
        {
            EventType.RemoveEvent event = (EventType.RemoveEvent)eventData;
            this.eID = event.getId();
            this.pID = event.getParentID();
            this.name = event.getName();
        }
        else if( eventType == EventType.THUMBNAIL )
        {
            EventType.ThumbnailEvent event = (EventType.ThumbnailEvent)eventData;
            DriveEntry entry = event.getEntry();
            this.eID = entry.getID();
            this.pID = entry.getMetaData( MetaData.PARENT_ID );
            this.f = entry.hasFeature( Folder.class );
        }
        else if( eventType == EventType.REFRESH )
        {
            GUID entry = (GUID)eventData;
            this.eID = entry.toString();
        }
        else if( eventType == EventType.SHARE )
        {
            EventType.ShareEvent event = (EventType.ShareEvent)eventData;
            this.eID = event.getEntry().getID();
            // For share events the type field holds the share action name in place of the event
            // key; getShareEvent parses it back with ShareAction.valueOf.
            this.type = event.getType().name();
            this.name = event.getName();
            this.users = convertToString( event.getRevokedGUIDs() );
            this.groups = convertToString( event.getGrantedGUIDs() );
        }
        else
        {
            DriveEntry entry = (DriveEntry)eventData;
            this.eID = entry.getID();
            this.pID = entry.getMetaData( MetaData.PARENT_ID );
            this.f = entry.hasFeature( Folder.class );
        }
    }

    /**
     * Every ID is followed by a comma, so {a,b} becomes "a,b," and an empty set becomes "".
     */
    private String convertToString( Set<GUID> guids )
    {
        String result = "";
        for( GUID guid : guids )
        {
            result += guid.toString() + ",";
        }
        return result;
    }

    private HashSet<GUID> convertToSet( String ids )
    {
        // String.split drops a trailing empty piece, and the empty-check skips any others, so ""
        // gives an empty set.
        String[] s = ids.split( "," );
        HashSet<GUID> result = new HashSet<>();
        for( String id : s )
        {
            if( id != null && !id.isEmpty() )
            {
                result.add( GUID.valueOf( id ) );
            }
        }
        return result;
    }

    /**
     * Empty constructor for Json transformation
     */
    private PersistenceCloudEvent()
    {
        // empty constructor for Json transformation
    }

    /**
     * Get the receiver id of the node
     * 
     * @return the id of the node
     */
    public GUID getPersistenceID()
    {
        return perID;
    }

    /**
     * Get type of the event
     * 
     * @return the event type
     */
    public EventType<?> getEventType()
    {
        return EventType.getTypeForKey( type );
    }

    /**
     * Return id of the entry
     * 
     * @return the entry id
     */
    public String getEntryID()
    {
        return eID;
    }

    /**
     * Return the name stored with the event.
     * 
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the parent id if the entry was changed or removed
     * 
     * @return the parent id
     */
    @Nullable
    public String getParentID()
    {
        return pID;
    }

    /**
     * True if the entry which be deleted was a folder or be updated a folder
     * 
     * @return true if the entry is a folder
     */
    public boolean isFolder()
    {
        return f;
    }

    /**
     * Get metadata which changed from a metadata update event
     *
     * @param <T> the value type of the meta key
     * @return the changed metadata or null if missed
     */
    @SuppressWarnings( { "unchecked" } )
    public <T> MetaKey<T> getMetakey()
    {
        // Only modified events carry a meta key; every other event returns null here.
        if( metakey == null )
        {
            return null;
        }
        return (MetaKey<T>)MetaKeyRegistry.getMetaKey( metakey );
    }

    /**
     * Get the object representation of the remove event.
     * 
     * @return the remove event object
     */
    public EventType.RemoveEvent getRemoveEvent()
    {
        // Only remove events fill all three fields that this uses.
        return new EventType.RemoveEvent( getEntryID(), getParentID(), getName() );
    }

    /**
     * Get the object representation of the meta data update event
     * 
     * @return the meta data change event object
     */
    public EventType.MetaDataChange getMetaDataChangeEvent()
    {
        return new EventType.MetaDataChange( getEntryID(), getMetakey() );
    }

    /**
     * Get the object representation of the share event
     *
     * @return the share event object or null if the entry does not exist
     */
    @Nullable
    public EventType.ShareEvent getShareEvent()
    {
        // Expects an event created from a share event, where users and groups were set.
        HashSet<GUID> usersSet = convertToSet( users );
        HashSet<GUID> groupsSet = convertToSet( groups );
        // The entry is looked up again on the receiving node and may no longer exist there, which
        // gives null.
        DriveEntry entry = DriveProvider.getDrive().resolve( eID );
        if( entry != null )
        {
            return new EventType.ShareEvent( entry,
                                             EventType.ShareEvent.ShareAction.valueOf( type ),
                                             name,
                                             usersSet,
                                             groupsSet,
                                             null );
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String toString()
    {
        return "PersistenceCloudEvent{" + "persistenceID=" + perID + ", eventType='" + type + '\''
               + ", entryID='" + eID + '\'' + ", entryName='" + name + '\'' + ", metakey='" + metakey + "'}";
    }
}
