package com.inet.report.exportwebui.data;

import com.inet.annotations.JsonData;

/**
 * A request to get the available export formats for a report
 *
 */
@JsonData
public class ExportRequestData
{
    private String report;

    /**
     * Instances cannot be created with new from other classes.
     */
    private ExportRequestData()
    {
    }

    public String getReport()
    {
        return report;
    }
}
