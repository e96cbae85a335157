// Stand-in for the host platform: report engine type DatasetSerializer; only the members the report part calls.
package com.inet.report;

/**
 * Report engine DatasetSerializer (stand-in).
 */
public class DatasetSerializer
{
}
