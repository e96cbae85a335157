// Stand-in for the host platform: report engine type CrossTab; only the members the report part calls.
package com.inet.report;

/**
 * Report engine CrossTab (stand-in).
 */
public class CrossTab
{
}
