/*
 * Body for listing one folder level; FolderListing follows up with ListFolderContinue while
 * has_more is set.
 */
package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * request for getting the folder contents
 */
@JsonData
public class ListFolder extends DropboxPathRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/list_folder";
	}

	private boolean include_deleted = false;
	private boolean include_has_explicit_shared_members = false;
	@Deprecated
	private boolean include_media_info = false;
	/**
	 * Mounted folders and non-downloadable files are included, but recursion stays off, so only
	 * direct children are listed.
	 */
	private boolean include_mounted_folders = true;
	private boolean include_non_downloadable_files = true;
	private boolean recursive = false;

	public ListFolder(String id)
	{
		setPath(id);
	}
}
