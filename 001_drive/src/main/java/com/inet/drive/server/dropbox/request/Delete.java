package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * request for deleting a file or folder
 */
@JsonData
public class Delete extends DropboxPathRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/delete_v2";
	}

	/**
	 * Accepts a bare ID or a path starting with "/".
	 */
	public Delete(String id){
		setPath(id);
	}
}
