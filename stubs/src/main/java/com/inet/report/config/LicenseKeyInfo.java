// Stand-in for the host platform: report engine type LicenseKeyInfo; only the members the report part calls.
package com.inet.report.config;

/**
 * Report engine LicenseKeyInfo (stand-in).
 */
public class LicenseKeyInfo
{
}
