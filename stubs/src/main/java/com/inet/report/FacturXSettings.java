// Stand-in for the host platform: report engine type FacturXSettings; only the members the report part calls.
package com.inet.report;

/**
 * Report engine FacturXSettings (stand-in).
 */
public class FacturXSettings
{
}
