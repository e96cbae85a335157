// Stand-in for the host platform: the report engine's svg document of a report (the engine's svg output is not part of this program).
package com.inet.report;

/**
 * The svg document of a report.
 */
public class SvgRendererDocument implements RendererDocument<Engine>
{
    private final Engine engine;

    /**
     * @param engine the report
     */
    public SvgRendererDocument( Engine engine )
    {
        this.engine = engine;
    }

    /** @return the report */
    public Engine getEngine()
    {
        return engine;
    }
}
