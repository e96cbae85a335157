// Stand-in for the host platform: the report engine's export of the report's database data (not part of this program).
package com.inet.report;

/**
 * The database data of a report.
 */
public class DatabaseReportData
{
    /**
     * The document that holds the database data of a report.
     */
    public static class ReportDataDocument implements RendererDocument<Engine>
    {
        private final Engine engine;

        /**
         * @param engine the report
         */
        public ReportDataDocument( Engine engine )
        {
            this.engine = engine;
        }

        /** @return the report */
        public Engine getEngine()
        {
            return engine;
        }
    }
}
