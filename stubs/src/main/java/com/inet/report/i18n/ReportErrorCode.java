// Stand-in for the host platform: the report engine's error codes (number = ordinal + 1000; message = name and arguments).
package com.inet.report.i18n;

import java.util.Arrays;

/**
 * Error codes of the report engine.
 */
public enum ReportErrorCode
{
    wrapException, Unknown_export_format, Unknown_viewer_format, NoExportFile, NoDataFile, TableNotFound, negativeParam, ImgToLarge,
    ImgWrtNotFound, PromptIsUsed, FormulaIsUsed, FormulaNotBRR, CrosstabCellLimit, CrosstabDataFailed, PM_CannotLoadDriver,
    PM_InvalidDrvUrl, PM_LoginTimeout, PM_PropertyError;

    /**
     * Returns the error code number.
     * @return the number
     */
    public int getErrorCodeNumber()
    {
        return 1000 + ordinal();
    }

    /**
     * Returns the message for the arguments.
     * @param args the arguments
     * @return the message
     */
    public String getMessage( Object... args )
    {
        return args == null || args.length == 0 ? name() : name() + " " + Arrays.toString( args );
    }
}
