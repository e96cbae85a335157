// Stand-in for the host platform: the report engine's json document of a report (the engine's json output is not part of this program).
package com.inet.report;

/**
 * The json document of a report.
 */
public class JsonRendererDocument implements RendererDocument<Engine>
{
    private final Engine engine;

    /**
     * @param engine the report
     */
    public JsonRendererDocument( Engine engine )
    {
        this.engine = engine;
    }

    /** @return the report */
    public Engine getEngine()
    {
        return engine;
    }
}
