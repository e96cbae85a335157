package com.inet.report.plugins.drive;

import com.inet.classloader.I18nMessages;

/**
 * The messages of the report part's drive integration.
 */
public class DriveMessages
{
    /** The messages of the bundle com.inet.report.plugins.drive.i18n.DriveLabels. */
    public static final I18nMessages MSG = RptFileTypeHandler.MSG;
}
