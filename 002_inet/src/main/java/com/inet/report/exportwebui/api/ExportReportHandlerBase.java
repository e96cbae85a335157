/*
 * Builds the list of export formats a web client can offer for a report, and is the base for
 * service methods that take an ExportReportRequest and answer with an ExportReportResponse. The
 * no-argument collectExportFormats gathers every non-viewer format from the document renderer
 * factories and groups it by category. It sorts the categories by their natural order and the
 * formats by display name for the client locale, putting an empty-key header entry before each
 * category. The overload taking a report path runs two permission checks and loads the report
 * engine to read the printing flag and the enabled format keys. It then cuts that shared list down
 * to those keys.
 */
package com.inet.report.exportwebui.api;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.utils.MimeTypes;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.exportwebui.api.data.ExportReportRequest;
import com.inet.report.exportwebui.api.data.ExportReportResponse;
import com.inet.report.exportwebui.data.ExportFormatDescription;
import com.inet.report.exportwebui.data.ExportResponseData;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.RendererFormatCategory;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for export handler. All handler, that export reports should provide the engine with the initFormat that
 * is defined in the form response. There should be no need to overwrite any method besides the constructor.
 */
@InternalApi
public abstract class ExportReportHandlerBase<T extends ExportReportRequest<?>> extends ServiceMethod<T, ExportReportResponse>
{
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Get the export information (initFormat+printing) for a given report.
     *
     * @param reportPath The report path.
     * @return Export information for the report or <code>null</code> if no information could be provided for it.
     */
    @Nullable
    public static ExportResponseData collectExportFormats( @Nullable String reportPath )
    {
        if( reportPath == null )
        {
            return null;
        }

        // The full list is built before any permission check, and the code below edits this fresh
        // list in place.
        List<ExportFormatDescription> automaticFormat = collectExportFormats();

        try
        {
            // The report location passes both permission checks before the engine is loaded; a
            // ReportException from either check or from loading goes to the catch below.
            URL url = URLPermissionChecker.checkReportLocation( reportPath );
            PermissionChecker.checkReportLocation( url );

            final Properties props = new Properties();
            props.put( "report", url.toExternalForm() );
            final ReportProperties repProps = RDC.loadEngine( props ).getReportProperties();
            boolean printingEnabled = repProps.isPrintingEnabled();
            final String[] enabledFormats = repProps.getEnabledFormats();
            List<String> enabledForReport = new ArrayList<>();
            // A null or empty list of enabled formats keeps every collected format. Category header
            // entries, whose key is empty, stay as long as their category keeps a format.
            if( enabledFormats != null && enabledFormats.length > 0 )
            {
                enabledForReport.addAll( Arrays.asList( enabledFormats ) );
                // The first pass drops only real formats whose key is not enabled; header entries
                // (empty key) are kept here and pruned by the loop below.
                automaticFormat.removeIf( format -> !format.getKey().isEmpty() && !enabledForReport.contains( format.getKey() ) );
                // The loop walks backwards so removing index i never shifts entries not yet
                // visited; a header goes when it is last or directly followed by another header.
                // Example: [H1, pdf, H2, xls] with only pdf enabled becomes [H1, pdf, H2]; at i=2
                // H2 is last and is removed, leaving [H1, pdf].
                for( int i = automaticFormat.size() - 1; i >= 0; i-- )
                {
                    if( automaticFormat.get( i ).getKey().isEmpty() && (i + 1 == automaticFormat.size() || automaticFormat.get( i + 1 ).getKey().isEmpty()) )
                    {
                        automaticFormat.remove( i );
                    }
                }
            }
            return new ExportResponseData( printingEnabled, automaticFormat );
        }
        catch( ReportException e )
        {
            // A failed check or engine load yields null for the whole report, not a partial list.
            return null;
        }
    }

    /**
     * Each call builds and returns a new mutable list, which the path-based overload then filters
     * in place.
     */
    @Nonnull
    public static List<ExportFormatDescription> collectExportFormats()
    {
        /* Collect all document RendererFactories, skipping viewers */
        Map<RendererFormatCategory, List<ExportFormatDescription>> ungroupedExportFormats = new HashMap<>();

        for( Map.Entry<String, RendererFactory> entry : RendererFactoryManager.getInstance().getDocumentRenderer() )
        {
            RendererFactory rendererFactory = entry.getValue();
            List<String> supportedFormats = rendererFactory.getSupportedFormats();

            for( String format : supportedFormats )
            {
                String engineFormat = rendererFactory.getInitFormat( format );
                String displayName = rendererFactory.getDisplayName( format );

                // Formats lacking an init format or display name, or marked as viewers, are
                // skipped, so a factory may add nothing.
                if( engineFormat == null || displayName == null || rendererFactory.isViewer( format ) )
                {
                    continue;
                }

                // Category lists are created only when a format passes the filter, so every header
                // emitted below is followed by at least one format.
                List<ExportFormatDescription> catList = ungroupedExportFormats.computeIfAbsent( rendererFactory.getCategoryName(), cat -> new ArrayList<>() );

                Set<String> fileFilters = MimeTypes.getFileFilters( rendererFactory.getMimeType( format ) );
                ExportFormatDescription formatDescription = new ExportFormatDescription(engineFormat, displayName, true, fileFilters);
                // The same format reported by several factories is added once, judged by the
                // description's equals.
                if( !catList.contains( formatDescription ) )
                {
                    catList.add( formatDescription );
                }
            }
        }

        /* Sort each category and merge into one list */
        Collator collator = Collator.getInstance( ClientLocale.getThreadLocale() );
        Comparator<LocalizedKey> comparator = new Comparator<LocalizedKey>()
        {

            @Override
            public int compare( LocalizedKey o1, LocalizedKey o2 )
            {
                // Display names are ordered with the collator for the thread's client locale, not
                // by raw character order.
                return collator.compare( o1.getDisplayName(), o2.getDisplayName() );
            }
        };

        List<ExportFormatDescription> exportFormats = new ArrayList<>();
        List<RendererFormatCategory> categories = new ArrayList<>( ungroupedExportFormats.keySet() );
        // Sorting makes the category order independent of HashMap iteration order.
        categories.sort( Comparator.naturalOrder() );
        for( RendererFormatCategory category : categories )
        {
            List<ExportFormatDescription> formatDescriptionList = ungroupedExportFormats.get( category );
            // The list is never null here, since every key came from the map's own key set.
            Objects.requireNonNull( formatDescriptionList ).sort( comparator );
            exportFormats.add( new ExportFormatDescription( "", category.getDisplayName(), true, Collections.emptySet() ) );
            exportFormats.addAll( formatDescriptionList );
        }
        return exportFormats;
    }

}
