// Stand-in for the host platform: sign-in helpers: temporary users for anonymous visitors (remembered in the HTTP
// session, attribute com.inet.plugin.HostRequestFilter.SESSION_USER), guest and application request checks.
package com.inet.authentication.base;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.HostRequestFilter;
import com.inet.usersandgroups.UserStore;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Sign-in helpers.
 */
public class LoginManager
{
    /**
     * Signs in a temporary user (kept in memory only) with one permission for the session of the request.
     * @param req the request
     * @param res the response
     * @param loginID a unique name for the temporary user (e.g. the session id)
     * @param displayName its display name
     * @param permission the permission it gets
     * @return the id of the temporary user
     */
    public static GUID loginTempUser( HttpServletRequest req, HttpServletResponse res, String loginID, String displayName, Permission permission )
    {
        UserStore.UserRecord user = UserStore.newUser( "temp:" + loginID );
        user.displayName = displayName;
        user.type = UserAccountType.Temp.name();
        if( permission != null ) {
            user.permissions.add( permission.getName() );
        }
        GUID id = UserStore.get().putTempUser( user ).id;
        req.getSession( true ).setAttribute( HostRequestFilter.SESSION_USER, id );
        return id;
    }

    /**
     * @return whether the user of the current thread is a guest account
     */
    public static boolean isGuestAccount()
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return account != null && account.getAccountType() == UserAccountType.Guest;
    }

    /**
     * Whether a request comes from the web application itself (the browser UI) rather than from a plain link or an API
     * client: the stand-in host treats requests with the header "X-Requested-With" as application requests.
     * @param req the request
     * @return true for application requests
     */
    public static boolean isApplicationRequest( HttpServletRequest req )
    {
        return req.getHeader( "X-Requested-With" ) != null;
    }
}
