package com.inet.report.permissions;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Class that checks permissions for report locations and report execution.
 * To control permissions and restrictions in code, you can register PluginPermissionCheckers at
 * {@link ServerPluginManager}.
 */
@InternalApi
public class PermissionChecker {

    /**
     * The permission for executing all reports (.rpt and .dataview locations) from the server side.
     */
    public static final Permission PERMISSION_EXECUTE_ALL_REPORTS;
    static {
        // prepare the permission category
        Permission.createCategory( "reports", 5000,
                                   "com.inet.report.plugins.structure.i18n.ConfigStructure",
                                   PermissionChecker.class );
        // declare the execute all reports permission
        PERMISSION_EXECUTE_ALL_REPORTS = SystemPermissionManager.add( "reporting", "reports", null,
                                                                      5200, false, ReportingServerPlugin.class );
    }
    /**
     * Created after the static block, so the "reports" category and PERMISSION_EXECUTE_ALL_REPORTS
     * already exist once any caller can reach the instance.
     */
    private static PermissionChecker instance = new PermissionChecker();

    private static final ConfigValue<Boolean> systemPermissionEnabled =
                                                                      new ConfigValue<Boolean>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    private static final ConfigValue<Boolean> repositoryEnabled =
                                                                new ConfigValue<Boolean>( ConfigKey.REPOSITORY_ENABLED );

    /**
     * Looked up once, when the class is initialised. ReportingServerPlugin.init triggers that
     * initialisation by calling getInstance().
     */
    private static final List<PluginPermissionChecker> pluginPermissionCheckers =
                                                                                ServerPluginManager.getInstance()
                                                                                                   .get( PluginPermissionChecker.class );

    private PermissionChecker() {
    }

    /**
     * Return the instance of the PermissionChecker
     *
     * @return instance
     */
    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * Check if a user can access the report location
     *
     * @param reportLocation location of the report
     * @throws AccessDeniedException
     */
    public static void checkReportLocation( @Nonnull URL reportLocation ) throws AccessDeniedException {
        getInstance().checkReportLocationPermission( reportLocation );
    }

    /**
     * Check if a user can access the report location
     *
     * @param reportLocation location of the report
     * @throws AccessDeniedException
     */
    public void checkReportLocationPermission( @Nonnull URL reportLocation ) throws AccessDeniedException {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // admin always can read
        if( user != null && user.getAccountType() == UserAccountType.Administrator ) {
            return;
        }
        URLPermissionChecker.checkReportLocation( reportLocation );
    }

    /**
     * Check if a user can execute the report location
     *
     * @param reportLocation location of the report
     * @throws AccessDeniedException
     */
    public static void checkExecuteRight( @Nonnull URL reportLocation ) throws AccessDeniedException {
        getInstance().checkExecutePermission( reportLocation );
    }

    /**
     * Check if a user can execute the report location
     *
     * @param reportLocation location of the report
     * @throws AccessDeniedException
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "file used for checkings")
    public void checkExecutePermission( @Nonnull URL reportLocation ) throws AccessDeniedException {
        // This is null when nobody is logged in. Only an Administrator account skips every check
        // below.
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // admin always can read
        if( user != null && user.getAccountType() == UserAccountType.Administrator ) {
            return;
        }
        String urlString = reportLocation.toString();
        // Only the bare string "file:" matches. A URL such as "file:/x/a.rpt" goes on to the
        // location check.
        if( "file:".equals( urlString ) ) { // no filter is applied to "file:" requests
            return;
        }
        // Throws if the location itself is refused. The steps below can only add a refusal; they
        // never lift this one.
        checkReportLocationPermission( reportLocation );

        // check if system permissions are enabled
        if( !systemPermissionEnabled.get() ) {
            return;
        }

        // check of plugin based permission handler
        for( PluginPermissionChecker pluginPermissionChecker : pluginPermissionCheckers ) {
            if( pluginPermissionChecker.checkExecutePermission( reportLocation ) ) {
                return;
            }
        }

        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Checking global permissions..." );
        }
        // The global permission only covers report files. The suffix is compared
        // case-insensitively, so "Sales.RPT" passes but "sales.rpt.bak" falls through to folder
        // permissions.
        if( SystemPermissionChecker.checkAccess( PERMISSION_EXECUTE_ALL_REPORTS ) ) {
            String urlToLower = urlString.toLowerCase();
            if( urlToLower.endsWith( ".rpt" ) || urlToLower.endsWith( ".dataview" ) ) {
                return; // file can be accessed
            }
        }
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Checking folder permissions..." );
        }
        // A failing lookup is only logged. It leaves permission null, which ends in a denial
        // below.
        PermissionUrlObject permission = null;
        try {
            permission = FilePermissions.getPermission( reportLocation );
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
        if( permission != null && permission.checkAccess( 1 ) ) {
            return; // file can be accessed
        }
        if( BaseUtils.isParanoid() ) {
            BaseUtils.paranoid( "Access denied!" );
        }
        // Anonymous callers get UserNotLoggedIn; logged-in users get the same code whether the
        // file is missing or forbidden.
        throw new AccessDeniedException( user == null ? BaseErrorCode.UserNotLoggedIn
                                                      : BaseErrorCode.AccessDeniedOrFileNotExists, reportLocation );
    }

    /**
     * Check if a access to an URL is allowed.
     *
     * @param baseUrl url to check if allowed
     * @param reportLocation location of the report
     * @throws ReportException
     */
    public static void checkAccessPermission( @Nonnull URL baseUrl, URL reportLocation ) throws ReportException {
        // accept all data requests
        if( "data".equals( baseUrl.getProtocol() ) ) {
            return;
        }
        // Data URLs return before this, so they skip the location check.
        checkReportLocation( baseUrl );
        // With the repository enabled, a file resource must lie below the report's own folder. The
        // comparison ignores case. Example: for report "file:/r/a/x.rpt" the folder is
        // "/r/a/", so "file:/r/a/img/p.png" passes and "file:/r/b/p.png" is refused.
        if( repositoryEnabled.get() && "file".equals( baseUrl.getProtocol() ) ) {
            // A file base URL with no report, or with a non-file report, cannot be placed in a
            // folder and is refused.
            if( reportLocation == null || !"file".equals( reportLocation.getProtocol() ) ) {
                throw new AccessDeniedException( BaseErrorCode.IllegalPath, baseUrl );
            }
            String reportLocString = normalizeFileUrl( reportLocation );
            String reportUrl = reportLocString.substring( 0, reportLocString.lastIndexOf( '/' ) + 1 ).toLowerCase();
            if( !normalizeFileUrl( baseUrl ).toLowerCase().startsWith( reportUrl ) ) {
                throw new AccessDeniedException( BaseErrorCode.IllegalPath, baseUrl );
            }
        }
    }

    /**
     * Returns the decoded path of a file URL with "." and ".." segments resolved, prefixed by its authority if any.
     *
     * @param url the file URL
     * @return the normalized path
     * @throws AccessDeniedException if the path cannot be decoded
     */
    private static String normalizeFileUrl( URL url ) throws AccessDeniedException {
        String path = url.getPath().replace( File.separatorChar, '/' );
        try {
            path = URLDecoder.decode( path.replace( "+", "%2B" ), "UTF-8" );
            path = new URI( null, null, path.startsWith( "/" ) ? path : "/" + path, null ).normalize().getPath();
        } catch( UnsupportedEncodingException | URISyntaxException | IllegalArgumentException e ) {
            throw new AccessDeniedException( BaseErrorCode.IllegalPath, url );
        }
        String authority = url.getAuthority();
        return ( authority == null || authority.isEmpty() ? "" : "//" + authority ) + path;
    }
}
