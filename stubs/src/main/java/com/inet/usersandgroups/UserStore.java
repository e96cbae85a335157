// Stand-in for the host platform: the users, groups and their permissions of the stand-in host, kept in a plain
// properties file (setting drive.users.file, default <data dir>/users.properties), read on first use and re-read
// when the file changes on disk; changes made at run time are written back to it.
package com.inet.usersandgroups;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.inet.config.HostSettings;
import com.inet.id.GUID;

/**
 * The users and groups file. Format: java.util.Properties (ISO-8859-1, other characters as backslash-u escapes);
 * lists are comma separated; user and group names must not contain a dot; ids are up to 25 characters of [0-9a-z]:
 *
 * <pre>
 * user.&lt;name&gt;.id=&lt;guid&gt;                  id of the user account (generated and written back when missing)
 * user.&lt;name&gt;.password=&lt;text&gt;             login password (plain text, stand-in only)
 * user.&lt;name&gt;.displayname=&lt;text&gt;          display name (default: the name)
 * user.&lt;name&gt;.email=&lt;text&gt;                e-mail address (optional)
 * user.&lt;name&gt;.type=Standard|Guest|Administrator|Temp   account type (default Standard)
 * user.&lt;name&gt;.groups=&lt;group&gt;,...          names of the groups the user belongs to
 * user.&lt;name&gt;.permissions=drive,...        system permissions of the user ("administration" = all)
 * user.&lt;name&gt;.field.&lt;key&gt;=&lt;text&gt;        stored user field values (UserField key), written by the program
 *
 * group.&lt;name&gt;.id=&lt;guid&gt;                 id of the group (generated and written back when missing)
 * group.&lt;name&gt;.displayname=&lt;text&gt;         display name (default: the name)
 * group.&lt;name&gt;.members=&lt;user&gt;,...         names of the member users (in addition to user.*.groups)
 * group.&lt;name&gt;.permissions=drive,...       system permissions of every member
 * group.&lt;name&gt;.parent=&lt;group&gt;             name of the parent group (optional)
 * </pre>
 *
 * Two groups always exist: "administrators" (id {@link UsersAndGroups#GROUPID_ADMIN}; its members, and users of type
 * Administrator, are administrators)
 * and "allusers" (id {@link UsersAndGroups#GROUPID_ALLUSERS}; every user is a member). Their permissions, members and
 * display names may be set in the file like any other group. A missing file means: no users and no groups besides
 * the two built-in ones. The built-in accounts UserManager.PRIVILEGED_ACCOUNT_ID ("privilegedaccount", all rights) and
 * RECOVERY_ACCOUNT_ID ("recoveryaccount") are not in the file. Temporary users (anonymous visitors of shared links)
 * are kept in memory only. The file is written back sorted; comments in it are not kept.
 */
public final class UserStore
{
    /** Name of the built-in administrators group. */
    public static final String ADMIN_GROUP_NAME = "administrators";

    /** Name of the built-in all users group. */
    public static final String ALLUSERS_GROUP_NAME = "allusers";

    /**
     * One user of the file.
     */
    public static final class UserRecord
    {
        public final String name;

        public GUID id;

        public String password = "";

        public String displayName;

        public String email = "";

        public String type = "Standard";

        public final Set<String> groups = new LinkedHashSet<>();

        public final Set<String> permissions = new LinkedHashSet<>();

        public final Map<String, String> fields = new LinkedHashMap<>();

        UserRecord( String name )
        {
            this.name = name;
            this.displayName = name;
        }

        /**
         * @return a copy to change and store with putUser
         */
        public UserRecord copyForChange()
        {
            return copy();
        }

        UserRecord copy()
        {
            UserRecord r = new UserRecord( name );
            r.id = id;
            r.password = password;
            r.displayName = displayName;
            r.email = email;
            r.type = type;
            r.groups.addAll( groups );
            r.permissions.addAll( permissions );
            r.fields.putAll( fields );
            return r;
        }
    }

    /**
     * One group of the file.
     */
    public static final class GroupRecord
    {
        public final String name;

        public GUID id;

        public String displayName;

        public String parent = "";

        public final Set<String> members = new LinkedHashSet<>();

        public final Set<String> permissions = new LinkedHashSet<>();

        GroupRecord( String name )
        {
            this.name = name;
            this.displayName = name;
        }

        GroupRecord copy()
        {
            GroupRecord r = new GroupRecord( name );
            r.id = id;
            r.displayName = displayName;
            r.parent = parent;
            r.members.addAll( members );
            r.permissions.addAll( permissions );
            return r;
        }
    }

    private static final UserStore INSTANCE = new UserStore();

    private final Map<String, UserRecord> users = new LinkedHashMap<>();

    private final Map<String, GroupRecord> groups = new LinkedHashMap<>();

    /** Temporary users (e.g. anonymous visitors of shared links), kept in memory only. */
    private final Map<GUID, UserRecord> tempUsers = new LinkedHashMap<>();

    private Path loadedFile;

    private long loadedStamp = Long.MIN_VALUE;

    private UserStore()
    {
    }

    /**
     * Returns the store.
     * @return the store
     */
    public static UserStore get()
    {
        return INSTANCE;
    }

    /**
     * Returns the path of the users file from the settings.
     * @return the path
     */
    public static Path file()
    {
        String def = HostSettings.dataDir().resolve( "users.properties" ).toString();
        return Paths.get( HostSettings.get( "drive.users.file", def ) ).toAbsolutePath().normalize();
    }

    /**
     * Loads the file if it is new or changed since the last read.
     */
    private void refresh()
    {
        Path path = file();
        long stamp;
        try {
            stamp = Files.exists( path ) ? Files.getLastModifiedTime( path ).toMillis() ^ Files.size( path ) : -1;
        } catch( IOException e ) {
            stamp = -1;
        }
        if( path.equals( loadedFile ) && stamp == loadedStamp ) {
            return;
        }
        users.clear();
        groups.clear();
        Properties props = new Properties();
        if( Files.exists( path ) ) {
            try( InputStream in = Files.newInputStream( path ) ) {
                props.load( in );
            } catch( IOException e ) {
                throw new UncheckedIOException( "Cannot read users file " + path, e );
            }
        }
        boolean generated = false;
        for( String key : new TreeSet<>( props.stringPropertyNames() ) ) {
            String value = props.getProperty( key ).trim();
            if( key.startsWith( "user." ) ) {
                int dot = key.indexOf( '.', 5 );
                if( dot < 0 ) {
                    continue;
                }
                UserRecord u = users.computeIfAbsent( key.substring( 5, dot ), UserRecord::new );
                String attr = key.substring( dot + 1 );
                switch( attr ) {
                    case "id":
                        u.id = value.isEmpty() ? null : id( key, value );
                        break;
                    case "password":
                        u.password = value;
                        break;
                    case "displayname":
                        u.displayName = value;
                        break;
                    case "email":
                        u.email = value;
                        break;
                    case "type":
                        u.type = value;
                        break;
                    case "groups":
                        u.groups.addAll( list( value ) );
                        break;
                    case "permissions":
                        u.permissions.addAll( list( value ) );
                        break;
                    default:
                        if( attr.startsWith( "field." ) ) {
                            u.fields.put( attr.substring( 6 ), props.getProperty( key ) );
                        }
                }
            } else if( key.startsWith( "group." ) ) {
                int dot = key.indexOf( '.', 6 );
                if( dot < 0 ) {
                    continue;
                }
                GroupRecord g = groups.computeIfAbsent( key.substring( 6, dot ), GroupRecord::new );
                switch( key.substring( dot + 1 ) ) {
                    case "id":
                        g.id = value.isEmpty() ? null : id( key, value );
                        break;
                    case "displayname":
                        g.displayName = value;
                        break;
                    case "parent":
                        g.parent = value;
                        break;
                    case "members":
                        g.members.addAll( list( value ) );
                        break;
                    case "permissions":
                        g.permissions.addAll( list( value ) );
                        break;
                    default:
                }
            }
        }
        GroupRecord admin = groups.computeIfAbsent( ADMIN_GROUP_NAME, GroupRecord::new );
        admin.id = UsersAndGroups.GROUPID_ADMIN;
        if( admin.displayName.equals( ADMIN_GROUP_NAME ) ) {
            admin.displayName = "Administrators";
        }
        GroupRecord all = groups.computeIfAbsent( ALLUSERS_GROUP_NAME, GroupRecord::new );
        all.id = UsersAndGroups.GROUPID_ALLUSERS;
        if( all.displayName.equals( ALLUSERS_GROUP_NAME ) ) {
            all.displayName = "All Users";
        }
        for( UserRecord u : users.values() ) {
            if( u.id == null ) {
                u.id = GUID.generateNew();
                generated = true;
            }
        }
        for( GroupRecord g : groups.values() ) {
            if( g.id == null ) {
                g.id = GUID.generateNew();
                generated = true;
            }
        }
        loadedFile = path;
        loadedStamp = stamp;
        if( generated && Files.exists( path ) ) {
            try {
                save();
            } catch( UncheckedIOException e ) {
                // a read-only file: the generated ids stay in memory until the file changes
            }
        }
    }

    private static GUID id( String key, String value )
    {
        GUID id = GUID.valueOf( value );
        if( id == null ) {
            throw new IllegalArgumentException( "Invalid id in users file: " + key + "=" + value + " (up to 25 characters of [0-9a-z])" );
        }
        return id;
    }

    private static List<String> list( String value )
    {
        List<String> result = new ArrayList<>();
        for( String part : value.split( "," ) ) {
            if( !part.trim().isEmpty() ) {
                result.add( part.trim() );
            }
        }
        return result;
    }

    /**
     * Writes the current users and groups to the file.
     */
    private void save()
    {
        Properties props = new Properties();
        for( UserRecord u : users.values() ) {
            String p = "user." + u.name + ".";
            props.setProperty( p + "id", u.id.toString() );
            props.setProperty( p + "password", u.password );
            props.setProperty( p + "displayname", u.displayName );
            if( !u.email.isEmpty() ) {
                props.setProperty( p + "email", u.email );
            }
            props.setProperty( p + "type", u.type );
            props.setProperty( p + "groups", String.join( ",", u.groups ) );
            props.setProperty( p + "permissions", String.join( ",", u.permissions ) );
            for( Map.Entry<String, String> f : u.fields.entrySet() ) {
                props.setProperty( p + "field." + f.getKey(), f.getValue() );
            }
        }
        for( GroupRecord g : groups.values() ) {
            String p = "group." + g.name + ".";
            props.setProperty( p + "id", g.id.toString() );
            props.setProperty( p + "displayname", g.displayName );
            if( !g.parent.isEmpty() ) {
                props.setProperty( p + "parent", g.parent );
            }
            props.setProperty( p + "members", String.join( ",", g.members ) );
            props.setProperty( p + "permissions", String.join( ",", g.permissions ) );
        }
        Path path = file();
        try {
            if( path.getParent() != null ) {
                Files.createDirectories( path.getParent() );
            }
            StringWriter text = new StringWriter();
            props.store( text, null );
            List<String> lines = new ArrayList<>();
            for( String line : text.toString().split( "\\R" ) ) {
                if( !line.startsWith( "#" ) && !line.isEmpty() ) {
                    lines.add( line );
                }
            }
            Collections.sort( lines );
            lines.add( 0, "# Users and groups of the stand-in host (format: see com.inet.usersandgroups.UserStore)" );
            Files.write( path, lines, StandardCharsets.ISO_8859_1 );
            loadedFile = path;
            loadedStamp = Files.getLastModifiedTime( path ).toMillis() ^ Files.size( path );
        } catch( IOException e ) {
            throw new UncheckedIOException( "Cannot write users file " + path, e );
        }
    }

    /**
     * Returns a copy of the user with the given id.
     * @param id the id
     * @return the copy or null
     */
    public synchronized UserRecord user( GUID id )
    {
        refresh();
        for( UserRecord u : users.values() ) {
            if( u.id.equals( id ) ) {
                return u.copy();
            }
        }
        UserRecord temp = tempUsers.get( id );
        return temp == null ? null : temp.copy();
    }

    /**
     * Returns a copy of the user with the given login name.
     * @param name the name
     * @return the copy or null
     */
    public synchronized UserRecord userByName( String name )
    {
        refresh();
        UserRecord u = users.get( name );
        return u == null ? null : u.copy();
    }

    /**
     * Returns copies of all users.
     * @return the users
     */
    public synchronized List<UserRecord> users()
    {
        refresh();
        List<UserRecord> result = new ArrayList<>();
        for( UserRecord u : users.values() ) {
            result.add( u.copy() );
        }
        return result;
    }

    /**
     * Returns a copy of the group with the given id.
     * @param id the id
     * @return the copy or null
     */
    public synchronized GroupRecord group( GUID id )
    {
        refresh();
        for( GroupRecord g : groups.values() ) {
            if( g.id.equals( id ) ) {
                return g.copy();
            }
        }
        return null;
    }

    /**
     * Returns a copy of the group with the given name.
     * @param name the name
     * @return the copy or null
     */
    public synchronized GroupRecord groupByName( String name )
    {
        refresh();
        GroupRecord g = groups.get( name );
        return g == null ? null : g.copy();
    }

    /**
     * Returns copies of all groups.
     * @return the groups
     */
    public synchronized List<GroupRecord> groups()
    {
        refresh();
        List<GroupRecord> result = new ArrayList<>();
        for( GroupRecord g : groups.values() ) {
            result.add( g.copy() );
        }
        return result;
    }

    /**
     * Returns whether the user is a member of the group (directly, through user.*.groups, or as every user of
     * "allusers"; members of a child group are members of the parent).
     * @param user the user
     * @param group the group
     * @return true if member
     */
    public synchronized boolean isMember( UserRecord user, GroupRecord group )
    {
        refresh();
        return isMember( user, group, 0 );
    }

    private boolean isMember( UserRecord user, GroupRecord group, int depth )
    {
        if( group.name.equals( ALLUSERS_GROUP_NAME ) ) {
            return true;
        }
        if( group.name.equals( ADMIN_GROUP_NAME ) && "Administrator".equalsIgnoreCase( user.type ) ) {
            return true;
        }
        if( group.members.contains( user.name ) || user.groups.contains( group.name ) ) {
            return true;
        }
        if( depth > 20 ) {
            return false;
        }
        for( GroupRecord child : groups.values() ) {
            if( group.name.equals( child.parent ) && isMember( user, child, depth + 1 ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns copies of the groups the user belongs to.
     * @param user the user
     * @return the groups
     */
    public synchronized List<GroupRecord> groupsOf( UserRecord user )
    {
        refresh();
        List<GroupRecord> result = new ArrayList<>();
        for( GroupRecord g : groups.values() ) {
            if( isMember( user, g, 0 ) ) {
                result.add( g.copy() );
            }
        }
        return result;
    }

    /**
     * Returns the names of the permissions a user holds: own ones and those of all groups of the user.
     * @param user the user
     * @return the permission keys
     */
    public synchronized Set<String> effectivePermissions( UserRecord user )
    {
        Set<String> result = new LinkedHashSet<>( user.permissions );
        for( GroupRecord g : groupsOf( user ) ) {
            result.addAll( g.permissions );
        }
        return Collections.unmodifiableSet( result );
    }

    /**
     * Adds or replaces a user and writes the file.
     * @param user the user; a missing id is generated
     * @return a copy of the stored user
     */
    public synchronized UserRecord putUser( UserRecord user )
    {
        refresh();
        UserRecord stored = user.copy();
        if( stored.id != null && tempUsers.containsKey( stored.id ) ) {
            tempUsers.put( stored.id, stored );
            return stored.copy();
        }
        if( stored.id == null ) {
            stored.id = GUID.generateNew();
        }
        users.put( stored.name, stored );
        save();
        return stored.copy();
    }

    /**
     * Adds a temporary user that is kept in memory only (not written to the file).
     * @param user the user; a missing id is generated
     * @return a copy of the stored user
     */
    public synchronized UserRecord putTempUser( UserRecord user )
    {
        UserRecord stored = user.copy();
        if( stored.id == null ) {
            stored.id = GUID.generateNew();
        }
        tempUsers.put( stored.id, stored );
        return stored.copy();
    }

    /**
     * Removes a user and writes the file.
     * @param id the id of the user
     * @return the removed user or null
     */
    public synchronized UserRecord removeUser( GUID id )
    {
        refresh();
        for( UserRecord u : users.values() ) {
            if( u.id.equals( id ) ) {
                users.remove( u.name );
                for( GroupRecord g : groups.values() ) {
                    g.members.remove( u.name );
                }
                save();
                return u;
            }
        }
        return null;
    }

    /**
     * Adds or replaces a group and writes the file.
     * @param group the group; a missing id is generated
     * @return a copy of the stored group
     */
    public synchronized GroupRecord putGroup( GroupRecord group )
    {
        refresh();
        GroupRecord stored = group.copy();
        if( stored.id == null ) {
            stored.id = GUID.generateNew();
        }
        groups.put( stored.name, stored );
        save();
        return stored.copy();
    }

    /**
     * Removes a group (not a built-in one) and writes the file.
     * @param id the id of the group
     * @return the removed group or null
     */
    public synchronized GroupRecord removeGroup( GUID id )
    {
        refresh();
        for( GroupRecord g : groups.values() ) {
            if( g.id.equals( id ) && !g.name.equals( ADMIN_GROUP_NAME ) && !g.name.equals( ALLUSERS_GROUP_NAME ) ) {
                groups.remove( g.name );
                for( UserRecord u : users.values() ) {
                    u.groups.remove( g.name );
                }
                save();
                return g;
            }
        }
        return null;
    }

    /**
     * Creates a new user record (not stored until {@link #putUser(UserRecord)}).
     * @param name the login name
     * @return the record
     */
    public static UserRecord newUser( String name )
    {
        return new UserRecord( name );
    }

    /**
     * Creates a new group record (not stored until {@link #putGroup(GroupRecord)}).
     * @param name the name
     * @return the record
     */
    public static GroupRecord newGroup( String name )
    {
        return new GroupRecord( name );
    }
}
