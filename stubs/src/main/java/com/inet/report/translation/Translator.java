// Stand-in for the host platform: lists the translatable label texts of a report.
package com.inet.report.translation;

import java.util.ArrayList;
import java.util.List;

import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Lists the label texts of a report.
 */
public class Translator
{
    private final Engine engine;

    /**
     * @param engine the report
     */
    public Translator( Engine engine )
    {
        this.engine = engine;
    }

    /**
     * @param withFormulas whether texts from formulas are included (the stand-in has none)
     * @return the label texts
     * @throws ReportException never in the stand-in
     */
    public List<String> listLabels( boolean withFormulas ) throws ReportException
    {
        return new ArrayList<>( engine.getLabels() );
    }
}
