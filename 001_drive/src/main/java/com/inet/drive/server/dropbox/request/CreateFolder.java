/*
 * Body for creating a folder at a path or bare id; autorename stays false.
 */
package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 *  request for creating a folder
 */
@JsonData
public class CreateFolder extends DropboxPathRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/create_folder_v2";
	}

	private boolean autorename = false;

	public CreateFolder(String path)
	{
		setPath(path);
	}
}
