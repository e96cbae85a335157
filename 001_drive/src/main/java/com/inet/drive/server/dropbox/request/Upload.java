/*
 * Upload argument with the target path and write mode; autorename, mute and strict_conflict stay
 * false.
 */
package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * Request for upload a file
 */
@JsonData
public class Upload extends DropboxPathRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/upload";
	}

	private boolean autorename = false;
	private boolean mute = false;
	private boolean strict_conflict = false;
	private String mode = "add";

	/**
	 * mode "add", "overwrite", and "update:123456"
	 *
	 * @param mode sets the upload mode
	 */
	public void setMode(String mode) {
		// add and overwrite match in any case and are stored in lower case; any value starting
		// with update, such as Update:123456, is kept whole in lower case; null or anything else
		// throws IllegalArgumentException.
		if ("add".equalsIgnoreCase(mode))
			this.mode = "add";
		else if ("overwrite".equalsIgnoreCase(mode))
			this.mode = "overwrite";
		else if (mode != null && mode.toLowerCase().startsWith("update"))
			this.mode = mode.toLowerCase();
		else
			throw new IllegalArgumentException("Upload Mode didn't exist " + mode);
	}

	public String getMode() {
		return mode;
	}

	/**
	 * The mode stays add unless setMode is called.
	 */
	public Upload(String path){
		setPath(path);
	}
}
