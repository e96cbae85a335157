// Stand-in for the host platform: report engine type ClippingListener; only the members the report part calls.
package com.inet.report.event;

/**
 * Report engine ClippingListener (stand-in).
 */
public class ClippingListener
{
}
