/*
 * Answers GET requests for an entry's metadata. It resolves the request's path tokens to a drive
 * path, looks up the entry and builds DriveMetaResponseData from it. An unresolvable path or a
 * missing entry gives 404 with a null result. Any exception while building the data is printed and
 * gives 403.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webapi.DriveRootsRequestHandler;
import com.inet.drive.webapi.data.DriveMetaResponseData;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class MetaHandler extends RequestHandler.WithCurrentPathToken<Void, DriveMetaResponseData, String>
{

	public MetaHandler( String... args )
	{
		super( args );
	}

	public MetaHandler()
	{
		// Names its single token "path"; MetaRouteHandler registers an instance of this as its
		// generic handler.
		super( "path" );
	}

	@Override
	public String typeFor( String args )
	{
		return args;
	}

	@Override
	public String getHelpPageKey()
	{
		return "webapi.drive.meta.id";
	}

	@Override
	public DriveMetaResponseData handle( HttpServletRequest req, HttpServletResponse res,
										 @Nullable Void instance, @Nullable String pathCaseSensitive, List<String> currentPath,
										 boolean fake )
			throws IOException
	{
		List<String> paths = DriveRootsRequestHandler.getPathTokens( req, pathCaseSensitive, currentPath );
		String path;
		try
		{
			path = DriveRootsRequestHandler.resolvePath( res, paths );
		}
		catch( FileNotFoundException e )
		{
			res.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return null;
		}
		Drive drive = Drive.getInstance();
		DriveEntry entry = drive.resolve( path );
		if( entry == null )
		{
			res.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return null;
		}
		try
		{
			// The fake flag is not consulted, so dry runs build the same data.
			return DriveMetaResponseData.from( entry, req );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			res.setStatus( HttpServletResponse.SC_FORBIDDEN );
		}
		return null;
	}

	@Override
	public boolean isMethodAllowedForData( HttpServletRequest req )
	{
		// Exact upper-case match, so only GET requests carry data here.
		return "GET".equals( req.getMethod() );
	}
}
