// Stand-in for the host platform: access to the groups of the stand-in users store (read from the users file, see
// com.inet.usersandgroups.UserStore); changes are written back and reported to the registered UserGroupEventListeners.
package com.inet.usersandgroups.api.groups;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UserStore;

/**
 * Reads and changes groups.
 */
public class UserGroupManager
{
    private static final UserGroupManager INSTANCE = new UserGroupManager();

    /**
     * @return the manager
     */
    public static UserGroupManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return all groups, including the built-in ones
     */
    public Set<UserGroupInfo> getAllGroups()
    {
        Set<UserGroupInfo> result = new LinkedHashSet<>();
        for( UserStore.GroupRecord g : UserStore.get().groups() ) {
            result.add( new UserGroupInfo( g ) );
        }
        return result;
    }

    /**
     * @param id the group id
     * @return the group or null
     */
    public UserGroupInfo getGroup( GUID id )
    {
        if( id == null ) {
            return null;
        }
        UserStore.GroupRecord g = UserStore.get().group( id );
        return g == null ? null : new UserGroupInfo( g );
    }

    /**
     * @param key name and type of the group
     * @return the group or null
     */
    public UserGroupInfo getGroup( UserGroupKey key )
    {
        return key == null ? null : getGroup( key.getName(), key.getType() );
    }

    /**
     * @param name the group name
     * @param type the group type (the stand-in has one type only)
     * @return the group or null
     */
    public UserGroupInfo getGroup( String name, String type )
    {
        UserStore.GroupRecord g = UserStore.get().groupByName( name );
        return g == null ? null : new UserGroupInfo( g );
    }

    /**
     * @param userID the user
     * @return the groups of the user, empty for an unknown user
     */
    public Set<UserGroupInfo> getGroupsForUser( GUID userID )
    {
        Set<UserGroupInfo> result = new LinkedHashSet<>();
        UserStore.UserRecord u = userID == null ? null : UserStore.get().user( userID );
        if( u != null ) {
            for( UserStore.GroupRecord g : UserStore.get().groupsOf( u ) ) {
                result.add( new UserGroupInfo( g ) );
            }
        }
        return result;
    }

    /**
     * Adds and removes system permissions of a group.
     * @param groupID the group
     * @param add permissions to add
     * @param remove permissions to remove
     */
    public void updateGroupPermissions( GUID groupID, Set<Permission> add, Set<Permission> remove )
    {
        UserStore.GroupRecord g = UserStore.get().group( groupID );
        if( g == null ) {
            throw new IllegalArgumentException( "Unknown group: " + groupID );
        }
        for( Permission p : remove ) {
            g.permissions.remove( p.getName() );
        }
        for( Permission p : add ) {
            g.permissions.add( p.getName() );
        }
        UserGroupInfo info = new UserGroupInfo( UserStore.get().putGroup( g ) );
        fire( l -> l.groupDataUpdated( info ) );
    }

    /**
     * Creates a group and reports it to the listeners.
     * @param name the unique name
     * @param displayName the display name or null for the name
     * @param permissions the permission keys of the group
     * @return the new group
     */
    public UserGroupInfo createGroup( String name, String displayName, Set<String> permissions )
    {
        if( UserStore.get().groupByName( name ) != null ) {
            throw new IllegalArgumentException( "Group exists: " + name );
        }
        UserStore.GroupRecord g = UserStore.newGroup( name );
        if( displayName != null ) {
            g.displayName = displayName;
        }
        g.permissions.addAll( permissions );
        UserGroupInfo info = new UserGroupInfo( UserStore.get().putGroup( g ) );
        fire( l -> l.groupCreated( info ) );
        return info;
    }

    /**
     * Adds users to or removes them from a group and reports it to the listeners.
     * @param groupID the group
     * @param addUserIDs users to add
     * @param removeUserIDs users to remove
     */
    public void updateMembers( GUID groupID, Set<GUID> addUserIDs, Set<GUID> removeUserIDs )
    {
        UserStore.GroupRecord g = UserStore.get().group( groupID );
        if( g == null ) {
            throw new IllegalArgumentException( "Unknown group: " + groupID );
        }
        Map<GUID, Set<MembershipType>> added = new LinkedHashMap<>();
        Map<GUID, Set<MembershipType>> removed = new LinkedHashMap<>();
        for( GUID id : removeUserIDs ) {
            UserStore.UserRecord u = UserStore.get().user( id );
            if( u != null && ( g.members.remove( u.name ) | u.groups.remove( g.name ) ) ) {
                UserStore.get().putUser( u );
                removed.put( id, Collections.singleton( MembershipType.Member ) );
            }
        }
        for( GUID id : addUserIDs ) {
            UserStore.UserRecord u = UserStore.get().user( id );
            if( u != null && g.members.add( u.name ) ) {
                added.put( id, Collections.singleton( MembershipType.Member ) );
            }
        }
        UserGroupInfo info = new UserGroupInfo( UserStore.get().putGroup( g ) );
        fire( l -> l.groupMembersUpdated( info, added, removed ) );
    }

    /**
     * Deletes a group (not a built-in one) and reports it to the listeners.
     * @param groupID the group
     * @return true if it was deleted
     */
    public boolean deleteGroup( GUID groupID )
    {
        UserStore.GroupRecord g = UserStore.get().removeGroup( groupID );
        if( g == null ) {
            return false;
        }
        UserGroupInfo info = new UserGroupInfo( g );
        fire( l -> l.groupDeleted( info ) );
        return true;
    }

    private static void fire( Consumer<UserGroupEventListener> event )
    {
        List<UserGroupEventListener> listeners = ServerPluginManager.getInstance().get( UserGroupEventListener.class );
        for( UserGroupEventListener listener : listeners ) {
            event.accept( listener );
        }
    }
}
