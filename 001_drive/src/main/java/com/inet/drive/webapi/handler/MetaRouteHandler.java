/*
 * Handles the "meta" route by registering a plain MetaHandler, named by a "path" token, as its
 * generic handler, with its own help key.
 */
package com.inet.drive.webapi.handler;

public class MetaRouteHandler extends MetaHandler
{

	/**
	 * Create a new handler.
	 */
	public MetaRouteHandler()
	{
		super( "meta" );
		setGenericRequestHandler( new MetaHandler() );
	}

	@Override
	public String getHelpPageKey()
	{
		return "webapi.drive.meta";
	}

}
