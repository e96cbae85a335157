/*
 * Turns a drive event into a flat, JSON-ready record of strings, a GUID and a flag, and rebuilds
 * typed event objects from it. The constructor picks the fields to fill from the event type, and
 * each getXxxEvent method reads back the fields its branch wrote, so a record should only be read
 * through the getter matching its type. Metakeys are stored by key and resolved through
 * MetaKeyRegistry on read. For share events, the entry is looked up again in the current drive.
 */
package com.inet.drive.api;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.drive.api.DriveObserver.EventType;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.server.search.MetaKeyRegistry;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * CloudEvents that could be in various ways (from other nodes forward to the streams or to the persistence).
 * <p>
 * This class should only be used by the persistence implementation.
 */
@JsonData
@SuppressWarnings("unused")
@InternalApi
public class PersistenceCloudEvent
{

    /**
     * Node id of the persistence this event belongs to, returned unchanged by getPersistenceID.
     */
    private GUID perID;

    /**
     * Holds the EventType key, except for SHARE events, where it holds the share operation name
     * instead.
     */
    private String type;

    private String eID;

    private String name;

    private String pID;

    private String npID;

    private String ohID;

    private String nhID;

    /**
     * Comma-joined GUIDs: for SHARE this is filled from the added GUIDs, and getShareEvent passes
     * it back in the same position.
     */
    private String users;

    private String groups;

    /**
     * Set only by the THUMBNAIL and fallback branches, from whether the entry has the Folder
     * feature; otherwise it stays false.
     */
    private boolean f;

    private String metakey;

    /**
     * Create a new event. There is always an entry related to the cloud event
     * 
     * @param nodeid the id of the persistence node this event is related to
     * @param eventType the type
     * @param eventData data that belongs to this event
     * @see EventType for valid valid and needed parameters.
     */
    public <T> PersistenceCloudEvent( GUID nodeid, EventType<T> eventType, T eventData )
    {
        this.perID = nodeid;
        this.type = eventType.getKey();
        // Branches compare by identity, so each EventType constant must be a single shared
        // instance; any type not listed falls through to the DriveEntry branch.
        if( eventType == EventType.MODIFIED )
        {
            EventType.MetaDataChange metaEvent = (EventType.MetaDataChange)eventData;
            this.eID = metaEvent.getID();
            this.metakey = metaEvent.getMetaKey().getKey();
        }
        else if( eventType == EventType.MOVE )
        {
            EventType.MoveEvent moveEvent = (EventType.MoveEvent)eventData;
            this.eID = moveEvent.getEntryID();
            this.pID = moveEvent.getOldParentID();
            this.npID = moveEvent.getNewParentID();
            // Home folder GUIDs are kept as strings and parsed back with GUID.valueOf in
            // getMoveEvent; null stays null both ways.
            this.ohID = moveEvent.getOldHomeFolderID() == null ? null : moveEvent.getOldHomeFolderID().toString();
            this.nhID = moveEvent.getNewHomeFolderID() == null ? null : moveEvent.getNewHomeFolderID().toString();
        }
        else if( eventType == EventType.REMOVED )
        {
            EventType.RemoveEvent removeEvent = (EventType.RemoveEvent)eventData;
            this.eID = removeEvent.getId();
            this.pID = removeEvent.getParentID();
            this.name = removeEvent.getName();
        }
        else if( eventType == EventType.THUMBNAIL )
        {
            DriveEntry entry = ((EventType.ThumbnailEvent)eventData).getEntry();
            this.eID = entry.getID();
            this.pID = entry.getMetaData( MetaData.PARENT_ID );
            this.f = entry.hasFeature( Folder.class );
        }
        else if( eventType == EventType.REFRESH )
        {
            this.eID = ((GUID)eventData).toString();
        }
        
        else if( eventType == EventType.SHARE )
        {
            EventType.ShareEvent shareEvent = (EventType.ShareEvent)eventData;
            this.eID = shareEvent.getEntry().getID();
            // Overwrites the key set above, so getShareEvent can rebuild the operation with
            // ShareOperation.valueOf.
            this.type = shareEvent.getType().name();
            this.name = shareEvent.getShareID();
            this.users = convertToString( shareEvent.getAddedGUIDs() );
            this.groups = convertToString( shareEvent.getRemovedGUIDs() );
        }
        else
        {
            // Fallback expects eventData to be a DriveEntry; any other object fails the cast with
            // a ClassCastException.
            DriveEntry entry = (DriveEntry)eventData;
            this.eID = entry.getID();
            this.pID = entry.getMetaData( MetaData.PARENT_ID );
            this.f = entry.hasFeature( Folder.class );
        }
    }

    /**
     * Appends each GUID followed by a comma, e.g. {a, b} gives "a,b," and an empty set gives "".
     */
    private String convertToString( Set<GUID> guids )
    {
        String str = "";
        for( GUID guid : guids )
        {
            str += guid.toString() + ",";
        }
        return str;
    }

    /**
     * Input must be non-null, as it is split directly; getShareEvent relies on the SHARE branch
     * having set users and groups.
     */
    private HashSet<GUID> convertToSet( String str )
    {
        String strs[] = str.split( "," );
        HashSet<GUID> set = new HashSet<GUID>();
        for( String userID : strs )
        {
            // Skips empty parts, so "" (from an empty set) yields an empty set.
            if( userID == null || userID.isEmpty() )
            {
                continue;
            }
            set.add( GUID.valueOf( userID ) );
        }
        return set;
    }

    /**
     * empty constructor for JSON parsing
     */
    @SuppressWarnings("unused")
    private PersistenceCloudEvent()
    {
    }

    public GUID getPersistenceID()
    {
        return perID;
    }

    public EventType<?> getEventType()
    {
        return EventType.getTypeForKey( type );
    }

    public String getEntryID()
    {
        return eID;
    }

    public String getName()
    {
        return name;
    }

    public @Nullable String getParentID()
    {
        return pID;
    }

    public boolean isFolder()
    {
        return f;
    }

    @SuppressWarnings("unchecked")
    public <T> MetaKey<T> getMetakey()
    {
        // Resolves the stored key through MetaKeyRegistry; returns null when no metakey was
        // recorded, which holds for every type except MODIFIED.
        return metakey == null ? null : (MetaKey<T>)MetaKeyRegistry.getMetaKey( metakey );
    }

    /**
     * Get this event as RemoveEvent
     * 
     * @return the RemoveEvent
     */
    public EventType.RemoveEvent getRemoveEvent()
    {
        return new EventType.RemoveEvent( getEntryID(), getParentID(), getName() );
    }

    /**
     * Get this event as MetaDataChange Event
     * 
     * @return the MetaDataChange
     */
    public EventType.MetaDataChange getMetaDataChangeEvent()
    {
        return new EventType.MetaDataChange( getEntryID(), getMetakey() );
    }

    /**
     * Get this event as MoveEvent
     * 
     * @return the MoveEvent
     */
    public EventType.MoveEvent getMoveEvent()
    {
        return new EventType.MoveEvent( getEntryID(),
                                        pID,
                                        npID,
                                        ohID == null ? null : GUID.valueOf( ohID ),
                                        nhID == null ? null : GUID.valueOf( nhID ) );
    }

    /**
     * Get this event as ShareEvent
     * 
     * @return the ShareEvent or null if the entry does not exist
     */
    public EventType.@Nullable ShareEvent getShareEvent()
    {
        HashSet<GUID> userGuids = convertToSet( users );
        HashSet<GUID> groupsGuids = convertToSet( groups );
        // Looks the entry up in the current drive at read time, so a share event for an entry
        // removed since then yields null.
        DriveEntry entry = DriveHolder.getDrive().resolve( eID );
        if( entry != null )
        {
            return new EventType.ShareEvent( entry, EventType.ShareEvent.ShareOperation.valueOf( type ), name, userGuids, groupsGuids, null );
        }
        return null;
    }

    @Override
    public @Nonnull String toString()
    {
        return "PersistenceCloudEvent{" + "persistenceID=" + perID + ", eventType='" + type + '\''
               + ", entryID='" + eID + '\'' + ", entryName='" + name + '\'' + ", metakey='" + metakey + "\'}";

    }
}
