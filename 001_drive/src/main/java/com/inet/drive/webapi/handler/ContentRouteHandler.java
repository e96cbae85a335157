/*
 * Handles the "content" route by registering a plain ContentHandler, named by a "path" token, as
 * its generic handler, with its own help key.
 */
package com.inet.drive.webapi.handler;

public class ContentRouteHandler extends ContentHandler
{

	/**
	 * Create a new handler.
	 */
	public ContentRouteHandler()
	{
		super( "content" );
		setGenericRequestHandler( new ContentHandler() );
	}

	@Override
	public String getHelpPageKey()
	{
		return "webapi.drive.content";
	}

}
