// Stand-in for the host platform: the report engine's xls document of a report (the engine's xls output is not part of this program).
package com.inet.report;

/**
 * The xls document of a report.
 */
public class XlsRendererDocument implements RendererDocument<Engine>
{
    private final Engine engine;

    /**
     * @param engine the report
     */
    public XlsRendererDocument( Engine engine )
    {
        this.engine = engine;
    }

    /** @return the report */
    public Engine getEngine()
    {
        return engine;
    }
}
