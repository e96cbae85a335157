/*
 * Metadata lookup body for one file or folder, addressed by path or bare id.
 */
package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * request for getting metadata of a file or folder
 */
@JsonData
public class GetMetaData extends DropboxPathRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/get_metadata";
	}

	/**
	 * Serialized beside the path, with all three options off.
	 */
	private boolean include_deleted = false;
	private boolean include_has_explicit_shared_members= false;
	private boolean include_media_info = false;

	public GetMetaData(String id)
	{
		setPath(id);
	}

	/**
	 * Prints only the resolved path, so id abc shows as path='id:abc'.
	 */
	@Override
	public String toString() {
		return "GetMetaData{" +
				"path='" + path + '\'' +
				'}';
	}

}
