// Stand-in for the host platform: the unique key of a setup step.
package com.inet.setupwizard.api;

/**
 * Key of a setup step.
 * @param key the key text
 */
public record StepKey( String key )
{
}
