// Stand-in for the host platform: report engine type Fields; only the members the report part calls.
package com.inet.report;

/**
 * Report engine Fields (stand-in).
 */
public class Fields
{
}
