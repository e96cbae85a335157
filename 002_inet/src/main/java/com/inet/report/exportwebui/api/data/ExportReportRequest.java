package com.inet.report.exportwebui.api.data;

import com.inet.annotations.JsonData;

/**
 * The base export report. Handler with uncommon export settings, like
 * selected pages, should create subclasses of this class. This classes to contain all the information required by the
 * export service.
 *
 * @param <T> The JSON type of the export settings.
 */
@JsonData
public abstract class ExportReportRequest<T>
{

    /**
     * The init format key the report should be exported with.
     */
    private String format;

    /**
     * Fields have no setters here; they are only read through the getters below.
     */
    private String saveTarget;

    private String filename;

    /**
     * @return the chosen export initFormat
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * @return A data object, that contains all necessary information about the current
     *         export. Can return {@code null}.
     */
    public abstract T getReportData();

    /**
     * @return the save target chosen by the user. Can return {@code null}.
     */
    public String getSaveTarget()
    {
        return saveTarget;
    }

    /**
     * @return the target file name chosen by the user
     */
    public String getTargetFileName()
    {
        // Can return null when no file name was given.
        return filename;
    }

}
