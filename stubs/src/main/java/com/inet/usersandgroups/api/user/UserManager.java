// Stand-in for the host platform: access to the user accounts of the stand-in users store (read from the users file,
// see com.inet.usersandgroups.UserStore) and to the user of the current thread (see UserAccountScope); changes are
// written back and reported to the registered UserEventListeners.
package com.inet.usersandgroups.api.user;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.UserField;

/**
 * Reads and changes user accounts.
 */
public class UserManager
{
    /** Id of the built-in privileged account, which holds every right (background work of the server). */
    public static final GUID PRIVILEGED_ACCOUNT_ID = GUID.valueOf( "privilegedaccount" );

    /** Id of the built-in recovery account (an administrator used in recovery mode). */
    public static final GUID RECOVERY_ACCOUNT_ID = GUID.valueOf( "recoveryaccount" );

    private static final UserManager INSTANCE = new UserManager();

    private UserManager()
    {
    }

    /**
     * @return the manager
     */
    public static UserManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * The manager that also knows the recovery account; the stand-in has one manager for both.
     * @return the manager
     */
    public static UserManager getRecoveryEnabledInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the id of the user of the current thread, or null if none
     */
    public GUID getCurrentUserAccountID()
    {
        return UserAccountScope.current();
    }

    /**
     * @return the account of the user of the current thread, or null if none or unknown
     */
    public UserAccount getCurrentUserAccount()
    {
        GUID id = getCurrentUserAccountID();
        return id == null ? null : getUserAccount( id );
    }

    /**
     * @param id the account id
     * @return the account or null if unknown
     */
    public UserAccount getUserAccount( GUID id )
    {
        if( id == null ) {
            return null;
        }
        if( id.equals( PRIVILEGED_ACCOUNT_ID ) || id.equals( RECOVERY_ACCOUNT_ID ) ) {
            boolean privileged = id.equals( PRIVILEGED_ACCOUNT_ID );
            UserStore.UserRecord r = UserStore.newUser( privileged ? "privilegedaccount" : "recoveryaccount" );
            r.id = id;
            r.displayName = privileged ? "Privileged Account" : "Recovery Account";
            r.type = UserAccountType.Administrator.name();
            return new UserAccount( r, true );
        }
        UserStore.UserRecord r = UserStore.get().user( id );
        return r == null ? null : new UserAccount( r );
    }

    /**
     * @param name the login name
     * @return the account or null if unknown
     */
    public UserAccount getUserAccountByName( String name )
    {
        UserStore.UserRecord r = UserStore.get().userByName( name );
        return r == null ? null : new UserAccount( r );
    }

    /**
     * Checks a login.
     * @param name the login name
     * @param password the password
     * @return the account or null if the name is unknown or the password wrong
     */
    public UserAccount checkLogin( String name, String password )
    {
        UserStore.UserRecord r = UserStore.get().userByName( name );
        return r != null && r.password.equals( password == null ? "" : password ) ? new UserAccount( r ) : null;
    }

    /**
     * @return the ids of all user accounts of the store
     */
    public Iterator<GUID> getIteratorOverUserAccountIDs()
    {
        List<GUID> ids = new ArrayList<>();
        for( UserStore.UserRecord r : UserStore.get().users() ) {
            ids.add( r.id );
        }
        return ids.iterator();
    }

    /**
     * Stores user field values.
     * @param id the account
     * @param data the values
     */
    public void updateUserData( GUID id, MutableUserData data )
    {
        UserStore.UserRecord r = UserStore.get().user( id );
        if( r == null ) {
            return; // the built-in accounts and unknown users have no stored data
        }
        UserAccount before = new UserAccount( r );
        UserStore.UserRecord changed = r.copyForChange();
        for( Map.Entry<UserField<?>, Object> e : data.getValues().entrySet() ) {
            @SuppressWarnings( "unchecked" )
            UserField<Object> field = (UserField<Object>)e.getKey();
            String text = field.toText( e.getValue() );
            if( text == null ) {
                changed.fields.remove( field.getKey() );
            } else {
                changed.fields.put( field.getKey(), text );
            }
        }
        UserAccount after = new UserAccount( UserStore.get().putUser( changed ) );
        fire( l -> l.userAccountUpdated( before, after ) );
    }

    /**
     * Adds and removes system permissions of a user.
     * @param id the account
     * @param add permissions to add
     * @param remove permissions to remove
     */
    public void updateUserPermissions( GUID id, Collection<Permission> add, Collection<Permission> remove )
    {
        UserStore.UserRecord r = UserStore.get().user( id );
        if( r == null ) {
            throw new IllegalArgumentException( "Unknown user: " + id );
        }
        UserAccount before = new UserAccount( r );
        UserStore.UserRecord changed = r.copyForChange();
        for( Permission p : remove ) {
            changed.permissions.remove( p.getName() );
        }
        for( Permission p : add ) {
            changed.permissions.add( p.getName() );
        }
        UserAccount after = new UserAccount( UserStore.get().putUser( changed ) );
        fire( l -> l.userAccountUpdated( before, after ) );
    }

    /**
     * Creates a user account and reports it to the listeners.
     * @param name the unique login name
     * @param password the password
     * @param displayName the display name or null for the name
     * @param type the account type
     * @param permissions the permission keys of the user
     * @param groups the names of the user's groups
     * @return the new account
     */
    public UserAccount createUserAccount( String name, String password, String displayName, UserAccountType type, Collection<String> permissions, Collection<String> groups )
    {
        if( UserStore.get().userByName( name ) != null ) {
            throw new IllegalArgumentException( "User exists: " + name );
        }
        UserStore.UserRecord r = UserStore.newUser( name );
        r.password = password == null ? "" : password;
        if( displayName != null ) {
            r.displayName = displayName;
        }
        r.type = type == null ? UserAccountType.Standard.name() : type.name();
        r.permissions.addAll( permissions );
        r.groups.addAll( groups );
        UserAccount account = new UserAccount( UserStore.get().putUser( r ) );
        fire( l -> l.userAccountCreated( account ) );
        return account;
    }

    /**
     * Deletes a user account and reports it to the listeners (before and after the deletion).
     * @param id the account
     * @return true if it was deleted
     */
    public boolean deleteUserAccount( GUID id )
    {
        UserAccount account = getUserAccount( id );
        if( account == null || account.getRecord().id.equals( PRIVILEGED_ACCOUNT_ID ) || account.getRecord().id.equals( RECOVERY_ACCOUNT_ID ) ) {
            return false;
        }
        fire( l -> l.userAccountBeforeDeleted( account ) );
        if( UserStore.get().removeUser( id ) == null ) {
            return false;
        }
        fire( l -> l.userAccountDeleted( account ) );
        return true;
    }

    /**
     * A search index over the user accounts of the store with the tags "useraccountid", "loginname", "displayname"
     * and "email". It is built from the current accounts when it is first searched.
     * @return the index
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        try {
            IndexSearchEngine<GUID> engine = new IndexSearchEngine<>( "users", "", false, GUID.class, false );
            engine.setPrimaryTag( new SearchTag( "useraccountid", SearchDataType.ID, false, new GuidTokenizer(), 0 ) );
            engine.addTag( new SearchTag( "loginname", SearchDataType.ID, false, new GuidTokenizer(), 10 ) );
            engine.addTag( new SearchTag( "displayname", TextSearchTokenizer.DEFAULT, 10, null ) );
            engine.addTag( new SearchTag( "email", SearchDataType.ID, false, new GuidTokenizer(), 5 ) );
            engine.setData( new AbstractSearchDataCache<GUID>()
            {
                @Override
                public Map<String, Object> getCacheEntry( Object id )
                {
                    UserStore.UserRecord r = UserStore.get().user( (GUID)id );
                    if( r == null ) {
                        return null;
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put( "useraccountid", r.id.toString() );
                    data.put( "loginname", r.name );
                    data.put( "displayname", r.displayName );
                    data.put( "email", r.email );
                    return data;
                }

                @Override
                public Iterator<GUID> iterator()
                {
                    return getIteratorOverUserAccountIDs();
                }
            } );
            return engine;
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }

    private static void fire( Consumer<UserEventListener> event )
    {
        List<UserEventListener> listeners = ServerPluginManager.getInstance().get( UserEventListener.class );
        for( UserEventListener listener : listeners ) {
            event.accept( listener );
        }
    }
}
