/*
 * Prepares an asynchronous report export. The requested format, the client's locale and the
 * client's time zone are added to the report properties, and an engine for those properties is put
 * in the cache, or its cache timeout is renewed if one is already there. The response returns the
 * report name, the renderer's engine export format and the relevant parameters. Report errors are
 * turned into client messages.
 */
package com.inet.report.exportwebui;

import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.api.data.ExportReportResponse;
import com.inet.report.exportwebui.data.ExportReportHandlerRequest;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.util.ReportKeyUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Service method that prepares a report export in the cache.
 *
 */
public class ExportActionMethod extends ExportReportHandlerBase<ExportReportHandlerRequest> {

	@Override
	public ExportReportResponse invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
			ExportReportHandlerRequest data ) throws IOException {
		// A request without data gets a client message instead of an export.
		if( data == null ) {
			throw new ClientMessageException( "Only async formats are currently supported by the export handler." );
		}

		String format = data.getFormat();
		Properties reportData = data.getReportData();
		// The report properties are changed in place, before the cache key is built, so the
		// format, locale and time zone are among the properties the key is created from.
		reportData.put( "export_fmt", format );

		// there is an own parameter for the locale segment
		reportData.put( "locale", ClientLocale.getThreadLocale().toString() );

		// the time zone of the client
		reportData.put( "timezone", ClientTimezone.getTimeZone().getID() );

		RendererFactory rendererFactory = RendererFactoryManager.getInstance().getDocumentRenderer( format );

		try {
			// This runs before the key is created, so the key and the loaded engine both see the
			// decoded properties.
			ReportKeyFactory.decodeProps( reportData );

			Cache cache = Cache.getCache();
			Objects.requireNonNull( cache );
			ReportCacheKey key = cache.createKey( reportData, Cache.getPropertiesChecker(), request );
			// An engine that already exists under the key is reused and only its timeout is
			// renewed. Otherwise a new engine is loaded from the same properties and stored under
			// the key.
			if( !cache.exists( key ) ) {
				cache.addEngine( RDC.loadEngine( reportData ), key );
			} else {
				cache.resetCacheTimeout( key );
			}
			String engineExportFormat = rendererFactory.getEngineExportFormat( format );
			String reportName = reportData.getProperty( "report" );
			String relevantParams = ReportKeyUtils.getRelevantParams( reportData, false, false );

			return new ExportReportResponse( reportName, engineExportFormat, relevantParams );
		} catch( ReportException ex ) {
			throw new ClientMessageException( ex.getMessage() );
		}
	}

	@Override
	public String getMethodName() {
		return "reportexportaction";
	}

}
