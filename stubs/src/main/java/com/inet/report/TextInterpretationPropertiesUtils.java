// Stand-in for the host platform: report engine type TextInterpretationPropertiesUtils; only the members the report part calls.
package com.inet.report;

/**
 * Report engine TextInterpretationPropertiesUtils (stand-in).
 */
public class TextInterpretationPropertiesUtils
{
}
