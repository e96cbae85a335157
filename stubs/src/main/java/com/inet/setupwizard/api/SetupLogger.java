// Stand-in for the host platform: the logger of the setup wizard.
package com.inet.setupwizard.api;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * The setup wizard's logger.
 */
public class SetupLogger
{
    /**
     * The logger.
     */
    public static final Logger LOGGER = LogManager.getLogger( "SetupWizard" );
}
