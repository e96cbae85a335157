package com.inet.report.exportwebui;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.exportwebui.api.ExportReportHandlerBase;
import com.inet.report.exportwebui.data.ExportRequestData;
import com.inet.report.exportwebui.data.ExportResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * API Method to collect available export formats for the provided report data
 *
 */
public class ExportFormatsMethod extends ServiceMethod<ExportRequestData, ExportResponseData> {

	/**
	 * Returns a list of availables document formats and export formats for the provides report data.
	 *
	 * @param request HttpRequest object
	 * @param response HttpResponse object
	 * @param data Request data to export the report
	 * @return Returns the available formats of the exported report
	 * @throws IOException if something went wrong with identifying the formats
	 */
	@Override
	public ExportResponseData invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, ExportRequestData data ) throws IOException {
		return ExportReportHandlerBase.collectExportFormats( data.getReport() );
	}

	@Override
	public String getMethodName() {
		return "reportexportformats";
	}

	@Override
	public short getMethodType() {
		return 1;
	}
}
