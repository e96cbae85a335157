/*
 * Adds a context-menu action for drive entries that hold a zipped HTML report, and makes it the
 * default action only when the entry's metadata marks the HTML as valid.
 */
package com.inet.report.plugins.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.feature.Content;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;

import java.util.regex.Pattern;

/**
 * Menu extension that is shown for html reports.
 *
 */
public class HtmlZipContextMenuExtension extends AbstractContextMenuExtension {

    /**
     * Search for *.htm or *.html and *.zip in the file name.
     */
    public static final Pattern htmlZipPattern = Pattern.compile("^(.*?)\\.html?.*?\\.zip$");

    /**
     * Create a new instance.
     */
    public HtmlZipContextMenuExtension() {
        super("handler.reports.html.zip", "handler.reports.html.zip", 199);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContextMenuExtension.AddType addForEntry(DriveEntry entry) {
        // The pattern needs ".htm" or ".html" somewhere before a final ".zip", so "sales.html.zip"
        // matches while "sales.zip" does not; entries without content are skipped.
        if (entry.hasFeature(Content.class) && htmlZipPattern.matcher(entry.getName()).matches()) {
            if (Boolean.valueOf(entry.getMetaData(HtmlZipFileTypeHandler.reportValidHtmlKey))) {
                return ContextMenuExtension.AddType.defaultAction;
            } else {
                return ContextMenuExtension.AddType.none;
            }
        }
        return ContextMenuExtension.AddType.none;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addForMultiSelection(DriveEntry entry) {
        // In a multi-selection every entry qualifies, without the name or metadata checks.
        return true;
    }

}
