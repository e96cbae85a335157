// Stand-in for the host platform: report engine type FieldReferenceNode; only the members the report part calls.
package com.inet.report.formula.ast;

/**
 * Report engine FieldReferenceNode (stand-in).
 */
public class FieldReferenceNode
{
}
