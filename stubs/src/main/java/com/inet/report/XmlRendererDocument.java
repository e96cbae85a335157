// Stand-in for the host platform: the report engine's xml document of a report (the engine's xml output is not part of this program).
package com.inet.report;

/**
 * The xml document of a report.
 */
public class XmlRendererDocument implements RendererDocument<Engine>
{
    private final Engine engine;

    /**
     * @param engine the report
     */
    public XmlRendererDocument( Engine engine )
    {
        this.engine = engine;
    }

    /** @return the report */
    public Engine getEngine()
    {
        return engine;
    }
}
