// Stand-in for the host platform: engine helper that finds the report (Engine) a data source belongs to.
package com.inet.report;

import javax.annotation.Nonnull;

import com.inet.report.i18n.ReportErrorCode;

/**
 * Engine helpers around subreports and data sources.
 */
public class SubreportEnd
{
    /**
     * Returns the report that a data source belongs to.
     * @param ds the data source
     * @return the report
     * @throws ReportException if the data source belongs to no report
     */
    @Nonnull
    public static Engine getEngine( @Nonnull Datasource ds ) throws ReportException
    {
        Engine engine = ds.getEngine();
        if( engine == null )
        {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoDataFile, ds.getDataSourceConfigurationName() );
        }
        return engine;
    }
}
