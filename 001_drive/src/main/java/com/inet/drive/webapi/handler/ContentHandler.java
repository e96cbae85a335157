/*
 * Handles the drive web API content endpoint. It turns the request's path tokens into a drive
 * path, resolves the entry, then branches on the HTTP method. DELETE removes the entry. GET
 * streams a file or zips a folder. PUT creates a folder or writes the body into one file. POST
 * uploads multipart parts into a folder. When fake is set, each branch runs its existence,
 * conflict and EDITOR permission checks (partly through validateParentPath) and returns before
 * writing drive data. Failures return DriveConflictResponseData with a 403 or 404 status, set
 * directly or through conflictResponse; success returns null.
 */
package com.inet.drive.webapi.handler;

import com.inet.drive.api.DataEntry;
import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveIDUtils;
import com.inet.drive.api.DriveIOException;
import com.inet.drive.api.DriveOperationConflictException;
import com.inet.drive.api.DriveOperationConflictException.CONFLICT;
import com.inet.drive.api.DriveUtils;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.Folder;
import com.inet.drive.webapi.DriveRootsRequestHandler;
import com.inet.drive.webapi.data.DriveConflictResponseData;
import com.inet.drive.webgui.server.DriveHolder;
import com.inet.drive.webgui.server.handler.DownloadMethod;
import com.inet.drive.webgui.server.model.fields.NameField;
import com.inet.drive.webgui.server.utils.PathResolver;
import com.inet.drive.webgui.server.utils.DriveEntryUtils;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

/**
 * Takes a Void instance and returns conflict data only on failure; a null return means the request
 * succeeded or was a passed dry run.
 */
public class ContentHandler extends RequestHandler.WithCurrentPathToken<Void, DriveConflictResponseData, String>
{

	/**
	 * Passes the token names to the superclass; ContentRouteHandler uses this with "content".
	 */
	public ContentHandler( String... args )
	{
		super( args );
	}

	/**
	 * Names its single token "path"; ContentRouteHandler registers an instance of this as its
	 * generic handler.
	 */
	public ContentHandler()
	{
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
		return "webapi.drive.content.id";
	}

	@Override
	public DriveConflictResponseData handle( HttpServletRequest req, HttpServletResponse res, @Nullable Void instance,
											 @Nullable String pathCaseSensitive, List<String> currentPath, boolean fake ) throws IOException
	{
		// resolvePath may throw FileNotFoundException, which becomes a 404 whose conflict carries
		// no path, only the exception message.
		List<String> paths = DriveRootsRequestHandler.getPathTokens( req, pathCaseSensitive, currentPath );
		String path;
		try
		{
			path = DriveRootsRequestHandler.resolvePath( res, paths );
		}
		catch( FileNotFoundException e )
		{
			res.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return DriveRootsRequestHandler.sourceNotFoundConflict( null, e.getMessage() );
		}
		Drive drive = DriveHolder.getDrive();
		// The entry may be null here; DELETE and GET treat that as 404, while PUT and POST may
		// create the entry unless the path is an ID.
		DriveEntry entry = drive.resolve( path );
		String method = req.getMethod();
		if( "delete".equalsIgnoreCase( method ) )
		{
			if( entry == null )
			{
				res.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return DriveRootsRequestHandler.sourceNotFoundConflict( path, path );
			}
			try
			{
				// A dry run checks only EDITOR permission, so conflicts that delete itself would
				// raise are not reported.
				if( fake )
				{
					if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
					{
						res.setStatus( HttpServletResponse.SC_FORBIDDEN );
						return DriveRootsRequestHandler.writeProtectedConflict( path, path );
					}
					return null;
				}
				entry.delete( null );
			}
			catch( DriveOperationConflictException e )
			{
				// Reports the entry's own path, which differs from the requested one when the
				// request used an ID.
				return conflictResponse( res, e, entry.getPath() );
			}
		}
		else if( "get".equalsIgnoreCase( method ) )
		{
			if( entry == null )
			{
				res.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return DriveRootsRequestHandler.sourceNotFoundConflict( path, path );
			}
			// Files are checked before folders; an entry with neither feature ends in the 404
			// below.
			if( entry.hasFeature( Content.class ) )
			{
				if( fake )
				{
					return null;
				}
				Content content = entry.getFeature( Content.class );
				long lastModified = entry.getLastModified();
				String mimeType = MimeTypes.getMimeType( entry.getName() );
				try (InputStream in = content.getInputStream())
				{
					// Only a non-null stream is served; a null stream returns null with no body
					// written.
					if( in != null )
					{
						res.setContentLengthLong( content.getSize() );
						String name = entry.getName();
						ServletUtils.setContentDisposition( res, name, false );
						AngularContentService.serveStaticContent( req, res, in, lastModified, mimeType, false );
					}
					return null;
				}
				catch( IOException | DriveIOException e )
				{
					res.setStatus( HttpServletResponse.SC_NOT_FOUND );
					return DriveRootsRequestHandler.sourceNotFoundConflict( path, path );
				}
			}

			if( entry.hasFeature( Folder.class ) )
			{
				if( fake )
				{
					return null;
				}
				// The folder is zipped as a single entry and named from its display name plus
				// ".zip".
				DownloadMethod.writeZip( res, Arrays.asList( entry ),
													new NameField().getDisplayName2( entry ) + ".zip" );
				return null;
			}
			res.setStatus( HttpServletResponse.SC_NOT_FOUND );
			return DriveRootsRequestHandler.sourceNotFoundConflict( path, path );
		}
		else if( "put".equalsIgnoreCase( method ) )
		{
			// A new entry cannot be created from an ID, so an ID path must already exist; name
			// paths may point to missing entries.
			if( DriveIDUtils.isID( path ) && entry == null )
			{
				res.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return DriveRootsRequestHandler.sourceNotFoundConflict( path, path );
			}
			// A trailing slash on a name path means "create folder". Reading one byte is enough to
			// reject a non-empty body with 403 invalidName.
			if( !DriveIDUtils.isID( path ) && req.getPathInfo().endsWith( "/" ) )
			{
				try (InputStream in = req.getInputStream())
				{
					if( in.read() >= 0 )
					{
						res.setStatus( HttpServletResponse.SC_FORBIDDEN );
						return DriveRootsRequestHandler.createConflict( path, path, CONFLICT.invalidName, null );
					}
				}
				if( fake )
				{
					// The dry run checks that each existing parent is a folder the user may edit.
					DriveConflictResponseData data = validateParentPath( path, entry );
					if( data != null )
					{
						res.setStatus( HttpServletResponse.SC_FORBIDDEN );
					}
					return data;
				}
				DriveUtils.getOrCreateFolder( drive.resolve( "/" ), path );
				return null;
			}
			else
			{
				// An existing file is overwritten; an existing folder or any other entry without
				// Content is rejected as already existing.
				if( entry != null )
				{
					if( entry.hasFeature( Content.class ) )
					{
						if( fake )
						{
							if( !DriveHolder.getDrive().getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
							{
								res.setStatus( HttpServletResponse.SC_FORBIDDEN );
								return DriveRootsRequestHandler.writeProtectedConflict( path, path );
							}
							return null;
						}
						writeContent( req, entry );
					}
					else
					{
						res.setStatus( HttpServletResponse.SC_FORBIDDEN );
						return DriveRootsRequestHandler.alreadyExistsConflict( path, path );
					}
				}
				else
				{

					// The path conflict check runs before the fake return, so dry runs report the
					// same conflicts as real requests.
					DriveOperationConflictException conflict = new PathResolver( drive.resolve( "" ), null,
																						 null ).checkPathConflict(
							path );
					if( conflict != null )
					{
						return conflictResponse( res, conflict, path );
					}

					if( fake )
					{
						return null;
					}

					try
					{
						// Splits at the last slash, e.g. "docs/a/b.txt" gives fpath "docs/a" and
						// name "b.txt"; "b.txt" gives fpath "" and name "b.txt".
						int lastIndexOf = path.lastIndexOf( '/' );
						String fpath = lastIndexOf >= 0 ? path.substring( 0, lastIndexOf ) : "";
						String name = lastIndexOf >= 0 ? path.substring( lastIndexOf + 1 ) : path;
						try (InputStream in = req.getInputStream())
						{

							// The request body is handed over as the new entry's data; the stream
							// is closed by the surrounding try once the child is created.
							DriveUtils.getOrCreateChild( DriveHolder.getDrive(), fpath, new DataEntry( name, in ) );
						}
					}
					catch( DriveOperationConflictException ce )
					{
						return conflictResponse( res, ce, path );
					}
				}
			}
		}
		// This is a plain if, not else-if: the earlier branches that fall through carry another
		// method and skip it, reaching the final null.
		if( "post".equalsIgnoreCase( method ) )
		{
			// POST targets a folder, so an existing file is a conflict, and a missing ID cannot be
			// created.
			if( entry != null && entry.hasFeature( Content.class ) )
			{
				res.setStatus( HttpServletResponse.SC_FORBIDDEN );
				return DriveRootsRequestHandler.alreadyExistsConflict( path, path );
			}
			if( entry == null && DriveIDUtils.isID( path ) )
			{
				res.setStatus( HttpServletResponse.SC_NOT_FOUND );
				return DriveRootsRequestHandler.sourceNotFoundConflict( path, path );
			}
			// With a missing entry, the dry run stops after the parent check. With an existing
			// entry it continues into the per-part checks below, which skip all writes.
			if( fake )
			{
				DriveConflictResponseData data = validateParentPath( path, entry );
				if( data != null )
				{
					res.setStatus( HttpServletResponse.SC_FORBIDDEN );
				}
				if( entry == null )
				{
					return data;
				}
			}
			// create folder structure if not exists
			if( entry == null )
			{
				try
				{
					// The missing target folder is created from the root; its conflicts are
					// reported against the requested path.
					entry = DriveUtils.getOrCreateFolder( drive.resolve( "/" ), path );
				}
				catch( DriveOperationConflictException e1 )
				{
					return conflictResponse( res, e1, path );
				}
			}
			Folder feature = entry.getFeature( Folder.class );
			// Files were rejected above, so this catches entries that are neither file nor folder.
			if( feature == null )
			{
				res.setStatus( HttpServletResponse.SC_FORBIDDEN );
				return DriveRootsRequestHandler.writeProtectedConflict( path, path );
			}
			// add all uploaded files
			Collection<Part> parts;
			try
			{
				parts = req.getParts();
			}
			catch( ServletException e )
			{
				// ServletException is wrapped because handle may only throw IOException.
				throw new IOException( e );
			}
			// Conflicts are collected per part, so one failing part does not stop the remaining
			// uploads.
			DriveConflictResponseData conflictData = new DriveConflictResponseData();
			for( Part p : parts )
			{
				try
				{
					// Uses the submitted file name, falling back to the form field name when that
					// is empty.
					String fileName = p.getSubmittedFileName();
					if( StringFunctions.isEmpty( fileName ) )
					{
						fileName = p.getName();
					}
					DriveEntry child = DriveEntryUtils.findChild( feature, fileName );
					if( fake )
					{
						// A child the user cannot see is looked up again with privileges; if it
						// exists there, the upload would clash with a hidden entry and is reported
						// as alreadyExists.
						if( child == null )
						{
							try (UserAccountScope scope = UserAccountScope.createPrivileged())
							{
								child = DriveEntryUtils.findChild( feature, fileName );
								if( child != null )
								{
									throw DriveOperationConflictException.createSingleConflictException( false,
																									   new DriveOperationConflictException.SingleEntryConflict(
																											   child.getID(),
																											   DriveOperationConflictException.CONFLICT.alreadyExists ) );
								}
							}

						}
						else
						{
							// An existing visible file passes the dry run because the real upload
							// overwrites it; only a folder of that name conflicts.
							if( child.hasFeature( Folder.class ) )
							{
								throw DriveOperationConflictException.createSingleConflictException( false,
																								   new DriveOperationConflictException.SingleEntryConflict(
																										   child.getID(),
																										   DriveOperationConflictException.CONFLICT.alreadyExistsFolder ) );
							}
						}
						continue;
					}
					if( child != null && child.hasFeature( Folder.class ) )
					{
						throw DriveOperationConflictException.createSingleConflictException( false,
																						   new DriveOperationConflictException.SingleEntryConflict(
																								   child.getID(),
																								   DriveOperationConflictException.CONFLICT.alreadyExistsFolder ) );
					}
					// A new name creates a child from the part's stream; an existing file has the
					// part copied into its output stream.
					if( child == null )
					{
						try (InputStream in = p.getInputStream())
						{
							feature.createChild( new DataEntry( fileName, in ) );
						}
					}
					else
					{
						try (InputStream in = p.getInputStream();
							 OutputStream out = child.getFeature( Content.class ).getOutputStream())
						{

							IOFunctions.copyData( in, out );
						}
					}
				}
				catch( DriveOperationConflictException e )
				{
					List<DriveOperationConflictException.SingleEntryConflict> conflicts = e.getConflicts();
					for( DriveOperationConflictException.SingleEntryConflict c : conflicts )
					{
						// A single conflict is tied to the requested path; when one exception
						// carries several, none gets a path.
						conflictData.add( c, conflicts.size() <= 1 ? path : null );
					}
				}
			}
			// A single conflict anywhere makes the whole response 403, even if other parts were
			// already written.
			if( conflictData.hasData() )
			{
				res.setStatus( HttpServletResponse.SC_FORBIDDEN );
				return conflictData;
			}
		}
		return null;
	}

	/**
	 * With an existing entry, only EDITOR permission on it is checked. Otherwise the path is
	 * walked segment by segment from the root. For "/a/b/c" with folder "/a" and no "/a/b", EDITOR
	 * is checked on the ID of "/a" with testPath "/a/". "/a/b" is then resolved with privileges:
	 * if found, it exists but is hidden, giving protectedChild. A non-folder segment gives a
	 * format conflict. If every segment resolves, the last one needs EDITOR. An empty path returns
	 * null.
	 */
	private DriveConflictResponseData validateParentPath( @Nonnull String path, @Nullable DriveEntry entry )
	{
		Drive driveRoot = DriveHolder.getDrive();
		if( entry != null )
		{
			if( !driveRoot.getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
			{
				return DriveRootsRequestHandler.writeProtectedConflict( entry.getID(), entry.getPath() );
			}
			return null;
		}
		String[] parts = DriveUtils.splitPath( path );
		StringBuilder currentPath = new StringBuilder( "" );
		// A missing first segment is checked against this starting ID with testPath "/".
		String lastID = "RootID";
		String testPath = "";
		for( String name : parts )
		{
			// testPath holds the parent path with a trailing slash, e.g. "/a/" before "/a/b" is
			// resolved.
			testPath = currentPath.toString() + "/";
			currentPath.append( '/' ).append( name );
			entry = driveRoot.resolve( currentPath.toString() );
			if( entry == null )
			{
				if( !driveRoot.getPermissionChecker().hasPermission( lastID, false, "EDITOR" ) )
				{
					return DriveRootsRequestHandler.writeProtectedConflict( lastID, testPath );
				}
				DriveEntry hiddenEntry;
				try (UserAccountScope scope = UserAccountScope.createPrivileged())
				{
					hiddenEntry = driveRoot.resolve( currentPath.toString() );
				}
				if( hiddenEntry != null )
				{
					return DriveRootsRequestHandler.createConflict( hiddenEntry.getID(), currentPath.toString(), CONFLICT.protectedChild, null );
				}
				return null;
			}
			if( !entry.hasFeature( Folder.class ) )
			{
				return DriveRootsRequestHandler.createConflict( entry.getID(), currentPath.toString(), CONFLICT.format, null );
			}
			lastID = entry.getID();
		}
		if( entry == null )
		{
			return null;
		}
		if( !driveRoot.getPermissionChecker().hasPermission( entry.getID(), false, "EDITOR" ) )
		{
			return DriveRootsRequestHandler.writeProtectedConflict( entry.getID(), currentPath.toString() );
		}
		return null;
	}

	/**
	 * Ties a single conflict to the given path; several conflicts are added without a path. Always
	 * sets 403.
	 */
	private DriveConflictResponseData conflictResponse( @Nonnull HttpServletResponse res,
														@Nonnull DriveOperationConflictException e, @Nullable String path )
			throws IOException
	{
		DriveConflictResponseData conflictResponseData = new DriveConflictResponseData();
		List<DriveOperationConflictException.SingleEntryConflict> conflicts = e.getConflicts();
		if( conflicts.size() == 1 )
		{
			conflictResponseData.add( conflicts.get( 0 ), path );
		}
		else
		{
			for( DriveOperationConflictException.SingleEntryConflict conflict : conflicts )
			{
				conflictResponseData.add( conflict, null );
			}
		}
		res.setStatus( HttpServletResponse.SC_FORBIDDEN );
		return conflictResponseData;
	}

	/**
	 * Overwrites an existing file with the raw request body; both streams are closed by the try.
	 */
	private void writeContent( HttpServletRequest req, @Nonnull DriveEntry entry )
			throws IOException, DriveOperationConflictException
	{
		try (InputStream in = req.getInputStream();
			 OutputStream out = entry.getFeature( Content.class ).getOutputStream())
		{

			IOFunctions.copyData( in, out );
		}
	}

	/**
	 * Matches the method names in upper case exactly, while handle compares case-insensitively.
	 */
	@Override
	public boolean isMethodAllowedForData( HttpServletRequest req )
	{
		return "GET".equals( req.getMethod() ) || "POST".equals( req.getMethod() ) || "PUT".equals(
				req.getMethod() ) || "DELETE".equals( req.getMethod() );
	}
}
