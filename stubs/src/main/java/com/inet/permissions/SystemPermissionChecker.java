// Stand-in for the host platform: checks the system permissions of the current user (see UserManager and the users
// file): the privileged account holds every permission; administrators (administrators group, account type
// Administrator or the "administration" permission) too.
package com.inet.permissions;

import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Permission checks for the current user.
 */
public class SystemPermissionChecker
{
    /**
     * Whether the current user holds at least one of the permissions.
     * @param permissions the permissions
     * @return false if the current user holds none of them or there is no current user
     */
    public static boolean checkAccess( Permission... permissions )
    {
        return hasAnyPermission( UserManager.getInstance().getCurrentUserAccountID(), permissions );
    }

    /**
     * Whether the current user holds the permission on this (single-tenant) host.
     * @param permission the permission
     * @return true if the current user holds it
     */
    public static boolean checkHostingAccess( Permission permission )
    {
        return hasAnyPermission( UserManager.getInstance().getCurrentUserAccountID(), permission );
    }

    /**
     * @return whether the current user is an administrator (or the privileged account)
     */
    public static boolean isAdministrator()
    {
        return isAdministrator( UserManager.getInstance().getCurrentUserAccountID() );
    }

    /**
     * @param userID the user
     * @return whether the user is an administrator (or the privileged or recovery account)
     */
    public static boolean isAdministrator( GUID userID )
    {
        if( userID == null ) {
            return false;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( userID );
        return account != null && account.getAccountType() == UserAccountType.Administrator;
    }

    /**
     * Whether the user holds at least one of the permissions.
     * @param userID the user, null gives false
     * @param permissions the permissions
     * @return true if the user holds one of them, or is an administrator
     */
    public static boolean hasAnyPermission( GUID userID, Permission... permissions )
    {
        if( userID == null ) {
            return false;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( userID );
        if( account == null ) {
            return false;
        }
        if( account.getAccountType() == UserAccountType.Administrator ) {
            return true;
        }
        Set<Permission> held = account.getPermissions();
        for( Permission p : permissions ) {
            if( p != null && held.contains( p ) ) {
                return true;
            }
            if( p == Permission.CONFIGURATION && held.contains( Permission.ADMINISTRATION ) ) {
                return true;
            }
        }
        return false;
    }
}
