package com.inet.drive.server.google;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * The response for a list query
 */
@JsonData
class GoogleFilesListResponse {

	private ArrayList<GoogleResourceResponse> files;
	/**
	 * Present only while more pages remain; pass it to the next list call to continue from there.
	 */
	private String nextPageToken;

	/**
	 * @return the content of the files list
	 */
	
	List<GoogleResourceResponse> getFiles() {
		return files;
	}

	/**
	 * @return the token if we need more list calls to get all files
	 */
	String getNextPageToken() {
		return nextPageToken;
	}
}
