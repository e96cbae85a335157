package com.inet.report.exportwebui;

import com.inet.annotations.JsonData;

import java.util.Properties;

/**
 * Data needed to export the report for backend {@link SaveExportOnServerMethod}.
 *
 */
@JsonData
public class SaveExportOnServerRequest {

	private Properties parameters;

	private String saveTarget;

	private SaveExportOnServerRequest() {
	}

	/**
	 * @return the report data
	 */
	public Properties getParameters() {
		return parameters;
	}

	/**
	 * @return the target to save on server. Not all targets will work. An answer with an error text is returnd if the
	 *         target is not supported.
	 */
	public String getSaveTarget() {
		return saveTarget;
	}

}
