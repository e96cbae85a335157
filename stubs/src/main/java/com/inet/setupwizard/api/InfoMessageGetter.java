// Stand-in for the host platform: supplies a localized message when the setup wizard shows it.
package com.inet.setupwizard.api;

/**
 * Creates a message in the locale of the caller.
 */
@FunctionalInterface
public interface InfoMessageGetter
{
    /**
     * @return the message
     */
    String getMessage();
}
