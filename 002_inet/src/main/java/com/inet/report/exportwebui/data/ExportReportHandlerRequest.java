/*
 * Default export request whose export settings are carried as a Properties object and handed out
 * by getReportData.
 */
package com.inet.report.exportwebui.data;

import com.inet.annotations.JsonData;
import com.inet.report.exportwebui.api.data.ExportReportRequest;

import java.util.Properties;

/**
 * Default export settings.
 *
 */
@JsonData
public class ExportReportHandlerRequest extends ExportReportRequest<Properties>
{

    private Properties reportData;

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getReportData()
    {
        // Returns the stored reference as is, so it may be null.
        return reportData;
    }

}
