package com.inet.report.exportwebui.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A DTO-class transferring the export formats and the printing permission.
 */
@JsonData
public class ExportResponseData
{

    /**
     * The flag indicating whether the printing is allowed for this user account.
     * The additional permissions can be applied.
     */
    private boolean isPrintingAllowed;

    /**
     * The list of export formats, which are allowed to this user.
     */
    private List<ExportFormatDescription> enabledFormats;

    public ExportResponseData( boolean isPrintingAllowed, List<ExportFormatDescription> enabledFormats )
    {
        this.isPrintingAllowed = isPrintingAllowed;
        // The list is kept as given, not copied, so later changes to it show in this object.
        this.enabledFormats = enabledFormats;
    }
}
