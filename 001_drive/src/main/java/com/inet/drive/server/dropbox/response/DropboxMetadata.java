package com.inet.drive.server.dropbox.response;

import com.inet.drive.DrivePlugin;
import com.inet.drive.server.dropbox.request.GetMetaData;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Json;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Wraps the raw JSON map of one Dropbox entry; the getters return "" or 0 for missing keys.
 */
public class DropboxMetadata
{
	@SuppressWarnings("rawtypes")
	private HashMap data;
	private String parentID = null;
	/**
	 * Time this object was created; loadMetadata does not update it.
	 */
	private long syncTime = System.currentTimeMillis();

	private String id;
	private com.inet.drive.server.dropbox.DropboxEntry client;

	/**
	 * generates an entry object. The Data must available
	 * 
	 * @param data of the entry
	 * @param parentID of the entry
	 */
	@SuppressWarnings("rawtypes")
	public DropboxMetadata(HashMap data, String parentID){
		this.data = data;
		this.parentID = parentID;
		// Cached without the "id:" prefix.
		id = getID();
	}
	
	/**
	 * create an object from id and load its metadata
	 * 
	 * @param id of the entry
	 * @param client the dropboxEntryClient
	 */
	public DropboxMetadata(String id, com.inet.drive.server.dropbox.DropboxEntry client){
		this.id = id;
		this.client = client;
		loadMetadata();
	}
	
	/**
	 * Load the metadata
	 */
	@SuppressWarnings("rawtypes")
	public void loadMetadata() {
		// The root, a blank ID or "/", is built locally without a request. Its "id:" value strips
		// to an empty ID.
		if(client != null && (id.isBlank() || id.equals("/"))) {
			data = new HashMap<>();
			data.put("id","id:");
			data.put(".tag","folder");
			data.put("path_display","/");
		}
		else {
			byte[] res = client.executeJson(new GetMetaData(id));
			data = new Json().fromJson(new String(res, StandardCharsets.UTF_8),HashMap.class);
		}
	}
	
	public long getSyncTime() {
		return syncTime;
	}
	
	public String getParentID(){
		return parentID;
	}
	
	/**
	 * returns the id of the entry without the "id:" prefix
	 * @return the id or an empty string
	 */
	public String getID(){
		if(data.get("id") == null)
			return "";
		// Removes every "id:" occurrence, not only a leading one, e.g. "id:abc" becomes "abc".
		return data.get("id").toString().replace("id:", "");
	}
	
	/**
	 * returns if the entry is a file
	 * @return if entry is a file
	 */
	public boolean isFile(){
		// Only an exact tag value matches; any other tag is neither file nor folder.
		return "file".equals(data.get(".tag"));
	}
	
	/**
	 * returns if the entry is a folder
	 * @return if entry is a folder
	 */
	public boolean isFolder(){
		return "folder".equals(data.get(".tag"));
	}
	
	/**
	 * returns the display path of the entry
	 * @return the path or an empty string
	 */
	public String getPath(){
		Object path = data.get("path_display");
		if(path == null)
			return "";
		return path.toString();
	}
	
	/**
	 * returns the name of the entry
	 * @return the name or an empty string
	 */
	public String getName(){
		Object name = data.get("name");
		if(name == null)
			return "";
		return name.toString();
	}
	
	/**
	 * returns the server modification time of the entry
	 * @return the time in milliseconds or 0 if not available
	 */
	public long getLastModified(){
		try{
			Object date = data.get("server_modified");
			if(date == null)
				return 0;
			// A new formatter per call, since SimpleDateFormat keeps state and is not thread-safe.
			// Accepts whole-second UTC times with a trailing Z and no fraction.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(date.toString()).getTime();
		}
		catch(ParseException e){
			// Unparseable times are logged at debug level and treated as 0.
			DrivePlugin.LOGGER.debug("Dropbox time could not be parsed " + data.get("server_modified").toString());
			return 0;
		}
	}
	
	/**
	 * returns the size of the entry
	 * @return the size or 0 if not available
	 */
	public long getSize(){
		if(data.get("size") == null)
			return 0;
		// A non-numeric size throws NumberFormatException.
		return Long.parseLong(data.get("size").toString());
	}
	
	/**
	 * creates an dropbox entry from a response from dropbox
	 * @param stream of tha request
	 * @param client the dropbox entry
	 * @param isFile if is a file
	 * @return the dropbox entry
	 */
	@SuppressWarnings("unchecked")
	public static DropboxMetadata parseEntry(InputStream stream, com.inet.drive.server.dropbox.DropboxEntry client, boolean isFile){
	  byte[] body;
    try
    {
      // Reads the stream to the end but does not close it; the caller owns the stream.
      body = stream.readAllBytes();
    } catch (IOException e)
    {
      // The read failure goes to ErrorCode.throwAny, so this method declares no checked exception.
      throw ErrorCode.throwAny(e);
    }
	String txt = new String(body, StandardCharsets.UTF_8);
    HashMap<String, Object> data = new Json().fromJson(txt,HashMap.class);
    // The tag comes from isFile and replaces any tag in the response, so isFile and isFolder
    // follow the caller's flag.
    data.put(".tag", isFile ? "file" : "folder");
    return new DropboxMetadata(data, client.getID());
	}
}
