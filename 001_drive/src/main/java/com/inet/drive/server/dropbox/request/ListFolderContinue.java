package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * request for getting the further folder contents with a cursor
 */
@JsonData
public class ListFolderContinue implements ApiRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/list_folder/continue";
	}

	private String cursor = "";

	/**
	 * The cursor comes from the previous listing page that reported has_more.
	 */
	public ListFolderContinue(String cursor)
	{
		this.cursor = cursor;
	}
}
