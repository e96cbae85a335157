package com.inet.drive.server.dropbox.request;

import com.inet.annotations.JsonData;

/**
 * Request for moving a file or folder
 */
@JsonData
public class Move implements ApiRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/move_v2";
	}

	private String from_path;
	private String to_path;

	/**
	 * Both paths are used as given, with no "id:" prefix added.
	 */
	public Move(String from, String to)
	{
		from_path = from;
		to_path = to; // new Path, not just a new name
		// One trailing slash is removed from the source only, e.g. "/a/b/" becomes "/a/b".
		if(from_path.endsWith("/")){
			from_path = from_path.substring(0, from_path.length() -1);
		}
	}

	@Override
	public String toString() {
		return "Move{" +
				"from_path='" + from_path + '\'' +
				", to_path='" + to_path + '\'' +
				'}';
	}
}
