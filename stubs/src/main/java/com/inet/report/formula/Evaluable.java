// Stand-in for the host platform: the report engine's evaluable formula data (a parsed formula or a node of it).
package com.inet.report.formula;

/**
 * Something of a formula that can be evaluated: the parsed formula or one of its nodes.
 */
public interface Evaluable
{
}
