// Stand-in for the host platform: the report engine's csv document of a report (the engine's csv output is not part of this program).
package com.inet.report;

/**
 * The csv document of a report.
 */
public class CsvRendererDocument implements RendererDocument<Engine>
{
    private final Engine engine;

    /**
     * @param engine the report
     */
    public CsvRendererDocument( Engine engine )
    {
        this.engine = engine;
    }

    /** @return the report */
    public Engine getEngine()
    {
        return engine;
    }
}
