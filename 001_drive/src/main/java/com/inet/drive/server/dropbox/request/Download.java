/*
 * Download argument whose path gains an id: prefix when it is a bare id.
 */
package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * request for downloading a file
 */
@JsonData
public class Download
{
	private String path = "";

	public Download(String path)
	{
		if(!path.isBlank() && !path.startsWith("/")){
			path = "id:" + path;
		}
		this.path = path;
	}
}
