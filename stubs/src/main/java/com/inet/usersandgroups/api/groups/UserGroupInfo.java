// Stand-in for the host platform: a snapshot of one group of the stand-in users store.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UserStore;

/**
 * Read-only data of a group at the time it was read.
 */
public class UserGroupInfo
{
    private final UserStore.GroupRecord record;

    /**
     * Wraps a group record of the store.
     * @param record the record
     */
    public UserGroupInfo( UserStore.GroupRecord record )
    {
        this.record = record;
    }

    /**
     * @return the id of the group
     */
    public GUID getID()
    {
        return record.id;
    }

    /**
     * @return the name of the group
     */
    public String getName()
    {
        return record.name;
    }

    /**
     * @return the type of the group
     */
    public GroupType getType()
    {
        return new GroupType( UserGroupKey.TYPE_SYSTEM );
    }

    /**
     * @return the key (name and type) of the group
     */
    public UserGroupKey getKey()
    {
        return new UserGroupKey( record.name, getType().getName() );
    }

    /**
     * @return the display name of the group
     */
    public String getDisplayName()
    {
        return record.displayName;
    }

    /**
     * @return the parent group or null
     */
    public UserGroupInfo getParent()
    {
        if( record.parent.isEmpty() ) {
            return null;
        }
        UserStore.GroupRecord parent = UserStore.get().groupByName( record.parent );
        return parent == null ? null : new UserGroupInfo( parent );
    }

    /**
     * @return the id of the parent group or null
     */
    public GUID getParentID()
    {
        UserGroupInfo parent = getParent();
        return parent == null ? null : parent.getID();
    }

    /**
     * @return whether the group is active (always true in the stand-in)
     */
    public boolean isActive()
    {
        return true;
    }

    /**
     * @return the system permissions of the group
     */
    public Set<Permission> getPermissions()
    {
        Set<Permission> result = new LinkedHashSet<>();
        for( String p : record.permissions ) {
            result.add( Permission.valueOfExistingOrCreate( p ) );
        }
        return Collections.unmodifiableSet( result );
    }

    /**
     * @return the system permissions of the group including inactive ones (the stand-in has no inactive ones)
     */
    public Set<Permission> getPermissionsIncludingInactive()
    {
        return getPermissions();
    }

    /**
     * @return the ids of the members of the group
     */
    public Set<GUID> getMemberIDs()
    {
        Set<GUID> result = new LinkedHashSet<>();
        for( UserStore.UserRecord u : UserStore.get().users() ) {
            if( UserStore.get().isMember( u, record ) ) {
                result.add( u.id );
            }
        }
        return result;
    }

    /**
     * @return the record of the store
     */
    public UserStore.GroupRecord getRecord()
    {
        return record;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof UserGroupInfo && ((UserGroupInfo)obj).record.id.equals( record.id );
    }

    @Override
    public int hashCode()
    {
        return record.id.hashCode();
    }

    @Override
    public String toString()
    {
        return record.displayName;
    }
}
