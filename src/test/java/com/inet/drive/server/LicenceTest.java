/*
 * Resolves the root as alice, then fires a licence change with a default-constructed LicenseInfo
 * through LicenseManager. After that, the same resolve must throw AccessForbiddenException.
 */
package com.inet.drive.server;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.inet.authentication.AccessForbiddenException;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseManager;
import com.inet.drive.TestHost;
import com.inet.drive.api.Drive;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The drive refuses its work after the host's licence changes to one without the drive.
 */
public class LicenceTest
{
    @Test
    public void resolveRefusesAfterLicenceChange()
    {
        try( UserAccountScope scope = TestHost.as( "alice" ) )
        {
            assertNotNull( Drive.getInstance().resolve( "/" ) );
            // The change takes effect before the very next call, since the assertion below runs
            // with no wait.
            LicenseManager.getInstance().fireLicenseChanged( new LicenseInfo() );
            assertThrows( AccessForbiddenException.class, () -> Drive.getInstance().resolve( "/" ) );
        }
    }
}
