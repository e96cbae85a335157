// Stand-in for the host platform: a snapshot of one user account of the stand-in users store (or of the built-in
// privileged and recovery accounts).
package com.inet.usersandgroups.api.user;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.UserField;

/**
 * Read-only data of a user account at the time it was read.
 */
public class UserAccount
{
    private final UserStore.UserRecord record;

    private final boolean builtIn;

    /**
     * Wraps a user record of the store.
     * @param record the record
     */
    public UserAccount( UserStore.UserRecord record )
    {
        this( record, false );
    }

    UserAccount( UserStore.UserRecord record, boolean builtIn )
    {
        this.record = record;
        this.builtIn = builtIn;
    }

    /**
     * @return the id of the account
     */
    public GUID getID()
    {
        return record.id;
    }

    /**
     * @return the login name
     */
    public String getName()
    {
        return record.name;
    }

    /**
     * @return the display name
     */
    public String getDisplayName()
    {
        return record.displayName;
    }

    /**
     * @return the e-mail address, may be empty
     */
    public String getEmail()
    {
        return record.email;
    }

    /**
     * @return whether the account is active (always true in the stand-in)
     */
    public boolean isActive()
    {
        return true;
    }

    /**
     * The type of the account. A standard account whose user is an administrator (member of the administrators group
     * or holder of the "administration" permission) reports Administrator.
     * @return the type
     */
    public UserAccountType getAccountType()
    {
        UserAccountType type = UserAccountType.parse( record.type );
        if( type == UserAccountType.Standard && !builtIn && isAdministrator( record ) ) {
            return UserAccountType.Administrator;
        }
        return type;
    }

    /**
     * The system permissions of the user, including those of the user's groups; administrators hold all registered
     * permissions.
     * @return the permissions
     */
    public Set<Permission> getPermissions()
    {
        Set<Permission> result = new LinkedHashSet<>();
        if( builtIn || getAccountType() == UserAccountType.Administrator ) {
            result.addAll( Permission.values() );
        }
        if( !builtIn ) {
            for( String p : UserStore.get().effectivePermissions( record ) ) {
                result.add( Permission.valueOfExistingOrCreate( p ) );
            }
        }
        return Collections.unmodifiableSet( result );
    }

    /**
     * The permissions including inactive ones; the stand-in has no inactive permissions.
     * @return the permissions
     */
    public Set<Permission> getPermissionsIncludingInactive()
    {
        return getPermissions();
    }

    /**
     * Returns a stored field value.
     * @param field the field
     * @param <T> the type
     * @return the value or null
     */
    public <T> T getValue( UserField<T> field )
    {
        return field.fromText( record.fields.get( field.getKey() ) );
    }

    /**
     * @return the record of the store
     */
    UserStore.UserRecord getRecord()
    {
        return record;
    }

    /**
     * Whether the user of the record is an administrator.
     * @param record the user
     * @return true for members of the administrators group and holders of "administration"
     */
    static boolean isAdministrator( UserStore.UserRecord record )
    {
        if( UserAccountType.parse( record.type ) == UserAccountType.Administrator ) {
            return true;
        }
        if( UserStore.get().effectivePermissions( record ).contains( Permission.ADMINISTRATION.getName() ) ) {
            return true;
        }
        UserStore.GroupRecord admin = UserStore.get().groupByName( UserStore.ADMIN_GROUP_NAME );
        return admin != null && UserStore.get().isMember( record, admin );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof UserAccount && ((UserAccount)obj).record.id.equals( record.id );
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
