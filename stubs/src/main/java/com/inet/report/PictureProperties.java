// Stand-in for the host platform: report engine type PictureProperties; only the members the report part calls.
package com.inet.report;

/**
 * Report engine PictureProperties (stand-in).
 */
public class PictureProperties
{
}
