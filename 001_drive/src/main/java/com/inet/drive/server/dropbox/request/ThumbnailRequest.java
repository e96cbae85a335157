/*
 * Thumbnail argument for the Dropbox-API-Arg header: a path-tagged resource with JPEG format,
 * bestfit mode and a size name.
 */
package com.inet.drive.server.dropbox.request;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 *  request for getting a thumbnail from dropbox
 */
public class ThumbnailRequest implements ApiRequest
{
	@Override
	public String getAPIURL(){
		return "2/files/get_thumbnail_v2";
	}

	private final HashMap<String, String> resource;
	private final String size;
	private final String format;
	private final String mode;

	public ThumbnailRequest(@Nonnull String id, @Nonnull String size){
		format = "jpeg";
		mode = "bestfit";
		resource = new HashMap<>();
		resource.put(".tag", "path");
		// Values that already start with id: or a slash are kept, while a bare id abc becomes
		// id:abc.
		if(!id.startsWith("id:") && !id.startsWith("/")){
			id = "id:" + id;
		}
		resource.put("path", id);

		this.size = size;
	}

}
