// Stand-in for the host platform: the report engine's data document of a report (the engine's data output is not part of this program).
package com.inet.report;

/**
 * The data document of a report.
 */
public class DataRendererDocument implements RendererDocument<Engine>
{
    private final Engine engine;

    /**
     * @param engine the report
     */
    public DataRendererDocument( Engine engine )
    {
        this.engine = engine;
    }

    /** @return the report */
    public Engine getEngine()
    {
        return engine;
    }
}
