// Stand-in for the host platform: the document that the report engine renders for one export format
// (the engine's page layout is not part of this program).
package com.inet.report;

/**
 * A rendered document of the report engine.
 * @param <T> the type of the document's own data
 */
public interface RendererDocument<T>
{
}
