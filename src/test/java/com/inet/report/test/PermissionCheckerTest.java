/*
 * Turns the repository setting on in the global configuration and then, as admin, checks which
 * file URLs a report at file:/r/a/x.rpt may read. A resource in a folder below the report's folder
 * must pass in both URL spellings, while a path that climbs out with ".." into a sibling folder
 * must raise AccessDeniedException. The finally block clears the setting again, because it is
 * global and other tests would see it otherwise.
 */
package com.inet.report.test;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.drive.TestHost;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionChecker;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Access of a report to file resources while the repository is enabled.
 */
public class PermissionCheckerTest
{
    @Test
    public void fileResourceMustStayInTheReportFolder() throws Exception
    {
        // The check only applies while the repository is enabled, so the test switches it on
        // first.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.REPOSITORY_ENABLED.getKey(), "true" );
        // Closing the scope ends the admin identity before the finally block resets the setting.
        try( UserAccountScope scope = TestHost.as( "admin" ) )
        {
            URL report = new URL( "file:/r/a/x.rpt" );
            PermissionChecker.checkAccessPermission( new URL( "file:/r/a/img/p.png" ), report );
            // The triple-slash form has an empty authority and names the same path, so it must
            // pass too.
            PermissionChecker.checkAccessPermission( new URL( "file:///r/a/img/p.png" ), report );
            // /r/a/../b/p.png resolves to /r/b/p.png, outside /r/a, so the ".." must not let the
            // check through.
            assertThrows( AccessDeniedException.class, () -> PermissionChecker.checkAccessPermission( new URL( "file:/r/a/../b/p.png" ), report ) );
        }
        finally
        {
            // Runs even when an assertion fails, putting the setting back to null.
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.REPOSITORY_ENABLED.getKey(), null );
        }
    }
}
