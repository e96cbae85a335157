// Stand-in for the host platform: checks request properties before a report is rendered (the stand-in has no rules; callers pass it on).
package com.inet.report;

/**
 * Checker of request properties.
 */
public interface PropertiesChecker
{
}
