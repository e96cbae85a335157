package com.inet.report.exportwebui.api.data;

import com.inet.annotations.JsonData;

/**
 * Base class for export responses. Handler with uncommon export settings, like
 * selected pages, should create subclasses of this class.
 */
@JsonData
public class ExportReportResponse
{

    /**
     * Values are set only by the constructor and have no getters in this class.
     */
    private String reportKey;

    private String engineFormat;

    private String parameter;

    /**
     * The default response format. The reportKey defines the current report that
     * should be opened or reopened with the engineFormat. The engineFormat defines the initFormat that should be used for the initial creation of
     * documents, the reopen will already have the information of the initFormat.
     * 
     * @param reportKey
     *            the report that should be created or opened, not a safePath
     * @param engineFormat
     *            the initFormat the report should be created with
     * @param parameter
     *            generic string parameter, should be provided as parameter by the openService call
     */
    public ExportReportResponse( String reportKey, String engineFormat, String parameter )
    {
        // All three values are stored as given; null is not rejected.
        this.reportKey = reportKey;
        this.engineFormat = engineFormat;
        this.parameter = parameter;
    }

}
