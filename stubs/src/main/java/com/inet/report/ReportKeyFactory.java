// Stand-in for the host platform: decodes request properties that the client sends encoded (the stand-in's clients send them plain).
package com.inet.report;

import java.util.Properties;

/**
 * Decoding of request properties.
 */
public class ReportKeyFactory
{
    /**
     * Decodes the properties in place; the stand-in knows no encoding and leaves them as they are.
     * @param props the properties
     */
    public static void decodeProps( Properties props )
    {
        // plain properties
    }
}
