// Stand-in for the host platform: report engine type Decoder2; only the members the report part calls.
package com.inet.report.encode;

/**
 * Report engine Decoder2 (stand-in).
 */
public class Decoder2
{
}
